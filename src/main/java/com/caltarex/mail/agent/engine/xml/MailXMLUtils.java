/*
 * Shared helpers for the mail context parser: tag-name constants, the context being built, DTD
 * resolution and the translation of criterion elements into Criterion objects. parseCriterion
 * reads a named criterion, builds its value with parseCriterionValue and registers it in
 * CriterionManager under the context id and name. parseCriterionValue recurses over nested
 * elements, combines and, or and not children, and resolves criterion-ref against names registered
 * earlier. resolveEntity serves the context DTD from a configuration resource to the parser that
 * installs this object as its entity resolver.
 */
package com.caltarex.mail.agent.engine.xml;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.mail.agent.engine.MailProxyletContext;
import com.caltarex.mail.agent.engine.criterion.ClientIpCriterion;
import com.caltarex.mail.agent.engine.criterion.ContentTypeCriterion;
import com.caltarex.mail.agent.engine.criterion.RecipientCriterion;
import com.caltarex.mail.agent.engine.criterion.Rfc822HeaderCriterion;
import com.caltarex.mail.agent.engine.criterion.SenderCriterion;
import com.caltarex.proxylet.engine.criterion.CalendarCriterion;
import com.caltarex.proxylet.engine.criterion.Criterion;
import com.caltarex.proxylet.engine.criterion.CriterionException;
import com.caltarex.proxylet.engine.criterion.CriterionManager;
import com.caltarex.proxylet.engine.criterion.CriterionWrapper;
import com.caltarex.proxylet.engine.criterion.DateCriterion;
import com.caltarex.proxylet.engine.criterion.DayCriterion;
import com.caltarex.proxylet.engine.criterion.FromCriterion;
import com.caltarex.proxylet.engine.criterion.LogicalANDCriterion;
import com.caltarex.proxylet.engine.criterion.LogicalNOTCriterion;
import com.caltarex.proxylet.engine.criterion.LogicalORCriterion;
import com.caltarex.proxylet.engine.criterion.MonthCriterion;
import com.caltarex.proxylet.engine.criterion.TimeCriterion;
import com.caltarex.proxylet.engine.criterion.TrueCriterion;
import com.caltarex.proxylet.engine.criterion.UntilCriterion;
import com.caltarex.proxylet.engine.xml.XMLConfigException;
import com.caltarex.proxylet.engine.xml.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MailXMLUtils extends XMLUtils
{

	// context elements
	public final static String PUBLIC_ID_CONTEXT = "-//CALTAREX//DTD CONTEXT 1.1//EN";
	public final static String SMTP_TRANSACTION_LISTENER = "smtp-transaction-listener";
	public final static String PROXYLET_CHAIN_REQ = "proxylet-chain-req";
	public final static String PROXYLET_CHAIN_RESP = "proxylet-chain-resp";
	// criterion elements
	public final static String CRITERION_SENDER = "sender";
	public final static String CRITERION_RECIPIENT = "recipient";
	public final static String CRITERION_HDR822 = "rfc822-hdr";
	public final static String CRITERION_CONTENT_TYPE = "content-type";
	public final static String CRITERION_CLIENT_IP = "client-ip";

	/**
	 * Context being filled; MailContextParser reads it and replaces it after every parse.
	 */
	protected MailProxyletContext _context;

	/**
	 * Resource path passed to Config.getResourceAsStream when the context DTD is requested.
	 */
	private String _dtdFileName = "mailAgent/mailContext.dtd";

	/**
	 * Creates a CriterionWrapper from a parsed criterion element.
	 * @throws XMLConfigException
	 */

	protected CriterionWrapper parseCriterion(Element node, String contextId)
			throws XMLConfigException
	{

		CriterionWrapper wrapper = new CriterionWrapper();

		String tagName;
		ArrayList nodes = getChildElements(node);
		for (int i = 0; i < nodes.size(); i++) {
			Element el = (Element) nodes.get(i);
			tagName = el.getTagName();

			if ("criterion-name".equals(tagName)) {
				// Names are prefixed with the context id and a dash, so context "3" and name "vip"
				// give "3-vip". This keeps the names of different contexts apart in
				// CriterionManager.
				wrapper.setName(contextId + '-' + getString(el, true, "Missing criterion name for context: " + contextId));

			} else if ("description".equals(tagName)) {
				wrapper.setDescription(getString(el, false, null));

			} else if ("criterion-value".equals(tagName)) {
				// Only the first child of criterion-value is used, and an empty criterion-value
				// makes get(0) throw IndexOutOfBoundsException. criterion-name must come before
				// criterion-value, or the criterion is registered under whatever name the wrapper
				// holds at that point.
				Criterion criterion = (Criterion) parseCriterionValue(el, contextId).get(0);
				wrapper.setCriterion(criterion);
				//register this criterion with the criterion manager
				CriterionManager.registerCriterion(wrapper.getName(), criterion);
			}
		}
		return wrapper;
	}

	protected ArrayList parseCriterionValue(Element node, String contextId)
			throws XMLConfigException
	{

		// Gets one Criterion per child element, in document order.
		ArrayList criterion = new ArrayList();

		try {
			ArrayList nodes = getChildElements(node);
			for (int i = 0; i < nodes.size(); i++) {
				Element el = (Element) nodes.get(i);
				Criterion tmpCrit = null;
				String tagName = el.getTagName();

				if (CRITERION_SENDER.equals(tagName)) {
					String value = getString(el, true, "Missing value in criterion definition:" + tagName);
					// A value of "*" matches everything and uses the shared TrueCriterion instead
					// of a sender pattern.
					if (value.equals("*")) tmpCrit = TrueCriterion.getInstance();
					else tmpCrit = new SenderCriterion(value);

				} else if (CRITERION_RECIPIENT.equals(tagName)) {
					String value = getString(el, true, "Missing value in criterion definition:" + tagName);
					if (value.equals("*")) tmpCrit = TrueCriterion.getInstance();
					else tmpCrit = new RecipientCriterion(value);

				} else if (CRITERION_HDR822.equals(tagName)) {
					String value = getString(el, true, "Missing value in criterion definition:" + tagName);
					// getAttribute returns an empty string when the name attribute is absent.
					tmpCrit = Rfc822HeaderCriterion.getInstance(el.getAttribute("name"), value);

				} else if (CRITERION_CONTENT_TYPE.equals(tagName)) {
					String value = getString(el, true, "Missing value in criterion definition:" + tagName);
					tmpCrit = ContentTypeCriterion.getInstance(el.getAttribute("name"), value);

				} else if (CRITERION_CLIENT_IP.equals(tagName)) {
					tmpCrit = ClientIpCriterion.getInstance(getString(el, true, "Missing value in criterion definition:" + tagName));

				} else if ("and".equals(tagName)) {
					// and and or fold left over their children, so children a, b, c give
					// AND(AND(a, b), c). A single child is used as is. With no children tmpCrit
					// stays null, and that null is still added to the list.
					ArrayList tmpCritList = parseCriterionValue(el, contextId);
					for (int crit = 0; crit < tmpCritList.size(); crit++) {
						Criterion tmpCrit2 = (Criterion) tmpCritList.get(crit);
						if (crit == 0) tmpCrit = tmpCrit2;
						else tmpCrit = LogicalANDCriterion.getInstance(tmpCrit, tmpCrit2);
					}

				} else if ("or".equals(tagName)) {
					ArrayList tmpCritList = parseCriterionValue(el, contextId);
					for (int crit = 0; crit < tmpCritList.size(); crit++) {
						Criterion tmpCrit2 = (Criterion) tmpCritList.get(crit);
						if (crit == 0) tmpCrit = tmpCrit2;
						else tmpCrit = LogicalORCriterion.getInstance(tmpCrit, tmpCrit2);
					}

				} else if ("not".equals(tagName)) {
					// not uses only its first child.
					tmpCrit = LogicalNOTCriterion.getInstance(((Criterion) parseCriterionValue(el, contextId).get(0)));

				} else if ("criterion-ref".equals(tagName)) {
					String value = getString(el, true, "Missing reference value in criterion definition");
					// The reference is resolved with the same context-id prefix that
					// parseCriterion uses, so it only finds criteria of this context registered
					// earlier in the document.
					tmpCrit = CriterionManager.getCriterion(contextId + '-' + value);
					if (tmpCrit == null) {
						throw new XMLConfigException("Invalid reference value (" + value + ")");
					}
				} else if ("all".equals(tagName)) {
					tmpCrit = TrueCriterion.getInstance();

				} else if ("day".equals(tagName)) {
					tmpCrit = DayCriterion.getInstance(getString(el, true, "Missing day value in criterion definition"));

				} else if ("date".equals(tagName)) {
					tmpCrit = DateCriterion.getInstance(getString(el, true, "Missing date value in criterion definition"));

				} else if ("month".equals(tagName)) {
					tmpCrit = MonthCriterion.getInstance(getString(el, true, "Missing month value in criterion definition"));

				} else if ("time".equals(tagName)) {
					tmpCrit = TimeCriterion.getInstance(getString(el, true, "Missing time value in criterion definition"));

				} else if ("from".equals(tagName)) {
					// from and until cast their first child to CalendarCriterion. Any other kind
					// fails with a ClassCastException, which is not translated here.
					tmpCrit = FromCriterion.getInstance(((CalendarCriterion) parseCriterionValue(el, contextId).get(0)));

				} else if ("until".equals(tagName)) {
					tmpCrit = UntilCriterion.getInstance(((CalendarCriterion) parseCriterionValue(el, contextId).get(0)));

				} else {
					// Any unrecognised child tag aborts the parse.
					throw new XMLConfigException("Invalid criterion value");

				}
				criterion.add(tmpCrit);
			}

		} catch (CriterionException e) {
			// Nested calls translate their own CriterionException, so this handler only sees
			// failures raised at this level. Each listed error id maps to a message prefix, and
			// any other id passes the exception message through.
			String msg = null;
			switch (e.getErrorId()) {
				case 100:
					msg = "Invalid regular expression: " + e.getMessage();
					break;
				case 200:
					msg = "Invalid day value: " + e.getMessage();
					break;
				case 210:
					msg = "Invalid month value: " + e.getMessage();
					break;
				case 220:
					msg = "Invalid date value: " + e.getMessage();
					break;
				case 230:
					msg = "Invalid time value: " + e.getMessage();
					break;
				case 310:
					msg = "Invalid message attribute name: " + e.getMessage();
					break;
				default:
					msg = e.getMessage();
					break;
			}
			throw new XMLConfigException("Invalid criterion: " + msg);
		}
		return criterion;
	}

	public InputSource resolveEntity(String pubId, String systemId) throws SAXException, IOException
	{

		// Only the context DTD public id is resolved. Any other id, including null, throws a
		// RuntimeException that stops the parse.
		if (PUBLIC_ID_CONTEXT.equals(pubId)) {
			return new InputSource(Config.getResourceAsStream(_dtdFileName));
		}
		throw new RuntimeException("Unknown publicId: " + pubId);
	}

}
