/*
 * Turns a context XML string into a MailProxyletContext and hands it to a container as its default
 * context. The public parse builds a DOM with a builder whose entity resolver and error handler
 * are this object. The private parse then walks the root's children and fills the shared _context
 * field with name, description, listeners, init parameters, named criteria and the request and
 * response chains. Each chain entry is built by parseProxylet and given a mail proxylet type by
 * parseChain. Both parse methods are synchronized because _xml, _context and the env counter are
 * instance state, and reset restores that state after every attempt.
 */
package com.caltarex.mail.agent.engine.xml;

import com.caltarex.mail.agent.engine.MailProxyletChain;
import com.caltarex.mail.agent.engine.MailProxyletContainer;
import com.caltarex.mail.agent.engine.MailProxyletContext;
import com.caltarex.mail.agent.engine.MailProxyletEnv;
import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.engine.criterion.CriterionWrapper;
import com.caltarex.proxylet.engine.criterion.FalseCriterion;
import com.caltarex.proxylet.engine.xml.XMLConfigException;
import com.caltarex.proxylet.event.ProxyletContextListener;
import com.caltarex.proxylet.mail.BufferedMailRequestProxylet;
import com.caltarex.proxylet.mail.StreamedMailRequestProxylet;
import com.caltarex.proxylet.mail.smtp.BufferedSmtpRequestProxylet;
import com.caltarex.proxylet.mail.smtp.SmtpResponseProxylet;
import com.caltarex.proxylet.mail.smtp.StreamedSmtpRequestProxylet;
import com.caltarex.proxylet.mail.smtp.event.SmtpTransactionListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class MailContextParser extends MailXMLUtils
{
	/**
	 * Holds the DOM of the document being parsed; the public parse sets it, so the private parse
	 * is only valid after it.
	 */
	private Document _xml;
	private DocumentBuilder _parser;
	/**
	 * Counter for env ids, shared by both chains of one parse; reset sets it back to -1.
	 */
	private int _envNumber;

	public MailContextParser()
	{
		// reset must run before the context field is used, because it creates the
		// MailProxyletContext that every parse step writes into.
		reset();
		_parser = getDocumentBuilder();
		_parser.setEntityResolver(this);
		_parser.setErrorHandler(this);
	}

	private void reset()
	{
		_context = new MailProxyletContext();
		_xml = null;
		_envNumber = -1;
		clearInstances();
	}

	/**
	 * Parses a given context xml document.
	 * 
	 * <p>Create all Proxylet context information in memory.
	 * 
	 * <p>Note: If a false criterion is found, then the Proxylet is not added to the context.
	 * 
	 * @param container The container for the created MailProxyletContext.
	 * @param contextFile The xml document to parse.
	 * @throws XMLConfigException If any error occured during context parsing.
	 */

	public synchronized void parse(MailProxyletContainer container,
			String contextFile) throws XMLConfigException
	{

		try {
			// The whole document is held in memory as a string, so it is wrapped in a
			// StringReader.
			_xml = _parser.parse(new InputSource(new StringReader(contextFile)));
		} catch (SAXParseException e1) {
			// SAX parse errors keep their line number in the message. Anything else becomes a
			// generic XMLConfigException, including the RuntimeException that resolveEntity throws
			// for an unknown public id.
			throw new XMLConfigException("XML Exception while parsing the context file: " + e1 + " at line " + e1.getLineNumber());
		} catch (Throwable e) {
			throw new XMLConfigException("Exception while parsing the context file: " + e);
		}

		try {
			parse();

			container.setDefaultContext(_context);
		} finally {
			// Runs after the context is handed to the container, or after a failed parse: the
			// parser drops its registered instances and starts the next parse on a fresh context.
			reset();
		}
	}

	/**
	 * Needs _xml set by the public parse; it writes everything into _context and stops at the
	 * first invalid element, leaving the rest unread.
	 */
	private synchronized void parse() throws XMLConfigException
	{
		Element rootNode = _xml.getDocumentElement();

		// get the context id (must be an int > 0)
		String id = rootNode.getAttribute("id");
		// The id must parse as an int of at least 1. A missing attribute gives an empty string and
		// so a NumberFormatException. The string itself is stored, so "007" passes as 7 but is
		// kept as "007".
		try {
			if (Integer.parseInt(id) < 1)
				throw new XMLConfigException("Invalid context ID: " + id + " - Must be a number > 0");
		} catch (NumberFormatException e) {
			throw new XMLConfigException("Invalid context ID: " + id + " - Must be a number > 0");
		}
		_context.setId(id);

		// get child nodes
		ArrayList nodes = getChildElements(rootNode);
		String tagName;
		// Children are handled in document order and unknown tags are ignored. Order matters:
		// proxylets copy only the context-params seen before them, and criterion-ref can only find
		// criteria registered earlier.
		for (int j = 0; j < nodes.size(); j++) {
			Element el = (Element) nodes.get(j);
			tagName = el.getTagName();

			if ("context-name".equals(tagName)) {
				String name = getString(el, true, "No context-name specified for context: " + _context.getId());
				_context.setName(name);

			} else if ("description".equals(tagName)) {
				String descr = getString(el, false, null);
				_context.setDescription(descr);

			} else if (SMTP_TRANSACTION_LISTENER.equals(tagName)) {
				_context.addSmtpTransactionListener((SmtpTransactionListener) parseListener(el, SmtpTransactionListener.class, _context));

			} else if ("context-listener".equals(tagName)) {
				_context.registerProxyletContextListener((ProxyletContextListener) parseListener(el, ProxyletContextListener.class, _context));

			} else if ("context-param".equals(tagName)) {
				// Within one context-param, a repeated param-name or param-value keeps the last
				// one, and a missing one passes null to addInitParameter.
				String paramName = null;
				String paramValue = null;
				// get child nodes of context-param element
				ArrayList params = getChildElements(el);
				String tn;
				for (int k = 0; k < params.size(); k++) {
					Element child = (Element) params.get(k);
					tn = child.getTagName();
					if ("param-name".equals(tn)) {
						paramName = getString(child, true, "Missing param-name for context: " + _context.getId());
					}
					if ("param-value".equals(tn)) {
						paramValue = getString(child, true, "Missing param-value for context: " + _context.getId());
					}
				}
				_context.addInitParameter(paramName, paramValue);

			} else if ("context-criterion".equals(tagName)) {
				parseCriterion(el, _context.getId());

			} else if (PROXYLET_CHAIN_REQ.equals(tagName)) {
				parseChain(el, MailProxyletContext.CHAIN_REQUEST);

			} else if (PROXYLET_CHAIN_RESP.equals(tagName)) {
				parseChain(el, MailProxyletContext.CHAIN_RESPONSE);
			}
		}
	}

	/**
	 * Each child of the chain element is parsed into an env, filtered by its criterion, numbered
	 * and typed; the accepted envs replace the chain's value in document order.
	 */
	private void parseChain(Element node, int chainType) throws XMLConfigException
	{
		ArrayList chain = new ArrayList();
		MailProxyletChain mailChain = _context.getChain(chainType);

		ArrayList nodes = getChildElements(node);
		for (int i = 0; i < nodes.size(); i++) {
			MailProxyletEnv env = parseProxylet((Element) nodes.get(i));
			if (_context.isDebugEnabled()) _context.debug("MailAgent:MailContextParser:parseChain:" + env.getProxyletName());
			// Proxylets whose criterion is a FalseCriterion get no id and no type, and are left
			// out of the chain.
			if (env.getCriterion() instanceof FalseCriterion) {
				_context.log("Ignoring proxylet " + env.getProxylet().getClass().getName() + " (criterion == false)");
			} else {
				Proxylet p = env.getProxylet();
				// Post-increment: with the counter at -1 after reset, the first accepted env of a
				// parse gets id -1, the next gets 0, and so on across the request and response
				// chains.
				env.setId(_envNumber++);
				int type;
				// Request proxylets are matched in this order, so a class implementing more than
				// one of these interfaces gets the first matching type. For example, a class that
				// is both a BufferedSmtpRequestProxylet and a StreamedMailRequestProxylet becomes
				// CHAIN_BUF_SMTP_REQ. Any other class aborts the whole parse.
				if (chainType == MailProxyletContext.CHAIN_REQUEST) {
					if (p instanceof BufferedSmtpRequestProxylet) {
						if (_context.isDebugEnabled()) _context.debug("MailAgent:MailContextParser:parseChain:CHAIN_BUF_SMTP_REQ");
						type = MailProxyletEnv.CHAIN_BUF_SMTP_REQ;
					}
					else if (p instanceof StreamedSmtpRequestProxylet) {
						if (_context.isDebugEnabled()) _context.debug("MailAgent:MailContextParser:parseChain:CHAIN_STR_SMTP_REQ");
						type = MailProxyletEnv.CHAIN_STR_SMTP_REQ;
					}
					else if (p instanceof BufferedMailRequestProxylet) {
						if (_context.isDebugEnabled()) _context.debug("MailAgent:MailContextParser:parseChain:CHAIN_BUF_MAIL_REQ");
						type = MailProxyletEnv.CHAIN_BUF_MAIL_REQ;
					}
					else if (p instanceof StreamedMailRequestProxylet) {
						if (_context.isDebugEnabled()) _context.debug("MailAgent:MailContextParser:parseChain:CHAIN_STR_MAIL_REQ");
						type = MailProxyletEnv.CHAIN_STR_MAIL_REQ;
					}
					else {
						throw new XMLConfigException("Proxylet <" + env.getProxyletName() + "> is not a known instance of SMTP Request proxylet");
					}
				}
				else {
					// The response chain accepts only SmtpResponseProxylet instances.
					if (p instanceof SmtpResponseProxylet) {
						if (_context.isDebugEnabled()) _context.debug("MailAgent:MailContextParser:parseChain:CHAIN_SMTP_RSP");
						type = MailProxyletEnv.CHAIN_SMTP_RSP;
					}
					else {
						throw new XMLConfigException("Proxylet <" + env.getProxyletName() + "> is not a known instance of SMTP Response proxylet");
					}
				}
				env.setMailProxyletType(type);
				chain.add(env);
			}
		}
		// When every proxylet was filtered out, or the chain element had no children, the chain
		// keeps its current value.
		if (chain.size() > 0) mailChain.setValue(chain);
	}

	/**
	 * Builds an env from one proxylet element and binds it to the context being parsed.
	 */
	private MailProxyletEnv parseProxylet(Element node) throws XMLConfigException
	{
		MailProxyletEnv env = new MailProxyletEnv();
		env.setContext(_context);

		// Context init-params are copied first and the proxylet's own init-param entries are added
		// afterwards. Only context-params that appear before this chain in the document are
		// present.
		Enumeration names = _context.getInitParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			env.addParameter(name, _context.getInitParameter(name));
		}

		// true unless proxylet-name refers to a proxylet already instanciated
		// by a previous context; a proxylet-class is only accepted for a new proxylet
		boolean newProxylet = true;
		String tagName;
		ArrayList nodes = getChildElements(node);
		for (int i = 0; i < nodes.size(); i++) {
			Element elem = (Element) nodes.get(i);
			tagName = elem.getTagName();

			if ("proxylet-name".equals(tagName)) {
				String name = getString(elem, true, "Missing Proxylet name for context: " + _context.getId());
				env.setProxyletName(name);
				// Names are looked up among instances registered by earlier proxylet-class
				// elements, so reusing a name shares one Proxylet object.
				Object proxylet = getInstance(name);
				//check if proxylet has already been instanciated
				newProxylet = proxylet == null;
				//yes: set this proxylet on the env
				if (!newProxylet) {
					if (!(proxylet instanceof Proxylet)) {
						throw new XMLConfigException("Invalid proxylet name <" + env.getProxyletName() + "> for context: " + _context.getId());
					}
					env.setProxylet((Proxylet) proxylet);
				}

			} else if ("description".equals(tagName)) {
				env.setProxyletDescription(getString(elem, false, null));

			} else if ("proxylet-class".equals(tagName)) {
				// A proxylet-class is refused once proxylet-name has resolved to an existing
				// instance, so this check depends on proxylet-name coming first.
				if (!newProxylet) throw new XMLConfigException("Invalid proxylet name <" + env.getProxyletName() + "> for context: " + _context.getId());
				String proxyletClass = getString(elem, true, "Missing Proxylet class for context: " + _context.getId());
				try {
					// The class is loaded by name and needs a public no-argument constructor. The
					// XMLConfigException thrown here for a non-Proxylet is caught below and
					// rewrapped in the generic loading message.
					Object o = Class.forName(proxyletClass).newInstance();
					if (!(o instanceof Proxylet)) throw new XMLConfigException("Exception while loading class: " + proxyletClass + " : not an instance of Proxylet");
					env.setProxylet((Proxylet) o);
					// Registering under the proxylet name lets a later proxylet-name with the same
					// value reuse this instance.
					registerInstance(env.getProxyletName(), o);
				} catch (Throwable e) {
					throw new XMLConfigException("Exception while loading class: " + proxyletClass + " : " + e);
				}

			} else if ("init-param".equals(tagName)) {
				ArrayList params = getChildElements(elem);
				String paramName = null;
				String paramValue = null;
				for (int j = 0; j < params.size(); j++) {
					Element el = (Element) params.get(j);
					String tn = el.getTagName();
					if ("param-name".equals(tn)) {
						paramName = getString(el, true, "Missing param-name for context: " + _context.getId());
					}
					if ("param-value".equals(tn)) {
						paramValue = getString(el, true, "Missing param-value for context: " + _context.getId());
					}
				}
				env.addParameter(paramName, paramValue);

			} else if ("criterion".equals(tagName)) {
				// parseCriterion also registers the criterion under the context id plus its name,
				// so a later criterion-ref can use it.
				CriterionWrapper criterion = parseCriterion(elem, _context.getId());
				env.setCriterionWrapper(criterion);
			}
		}
		return env;
	}

}
