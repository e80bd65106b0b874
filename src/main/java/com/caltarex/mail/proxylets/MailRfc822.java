/*
 * Edits each complete message in doData, after accept has registered the instance as an event
 * listener on the request and returned 7. For a multipart message it changes the From user name of
 * a message embedded at part 1. Otherwise it rewrites a text/plain first part and appends a new
 * text part. For a single-part message it fills a missing From and an empty To list from the SMTP
 * envelope stored as transaction attributes, then replaces the body text. The listener registered
 * in accept is removed in doData's finally block, so the two calls work as a pair.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.mail.BufferedMailRequestProxylet;
import com.caltarex.proxylet.mail.MailAddress;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailFactory;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailMultipart;
import com.caltarex.proxylet.mail.MailPart;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.smtp.SmtpMailFrom;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;

import java.util.ArrayList;

/**
 *
 * MAIL : A simple proxylet which handles RFC822 multiparts
 *
 */
public class MailRfc822 implements BufferedMailRequestProxylet, ProxyletConfigListener,
		ProxyletEventListener
{
	/**
	 * Set only by init and read by every other method, so init must run first.
	 */
	private ProxyletContext _proxyletContext;
	private ProxyletConfig _proxyletConfig;

	//
	// Proxylet methods
	//

	public void destroy()
	{
		_proxyletContext.debug("MailRfc822:destroy()");
		try
		{
			// Only the config listener is removed here; the request event listener is removed at
			// the end of doData.
			_proxyletConfig.deregisterProxyletConfigListener(this);
		}
		catch (Exception e)
		{
			_proxyletContext.debug("MailRfc822:destroy:cannot deregisterProxyletConfigListener", e);
		}
	}

	public String getProxyletInfo()
	{
		return "MailRfc822 Proxylet - (c) Examplesoft 2003";
	}

	public void init(ProxyletConfig pc)
	{
		_proxyletConfig = pc;
		_proxyletContext = pc.getProxyletContext();
		readProperties(pc);
		pc.registerProxyletConfigListener(this);
	}

	private void readProperties(ProxyletConfig proxyletConfig)
	{

	}

	//
	// MailRequestProxylet methods
	//

	/*
	 * A message arrives
	 */
	public int accept(MailRequest rq)
	{
		_proxyletContext.debug("MailRfc822:accept(MailHeader) returns ACCEPT_MAY_BLOCK");
		// This registration is matched by the deregistration in doData's finally block, so each
		// handled message drops the listener again.
		rq.registerProxyletEventListener(this);
		// Unlike the other proxylets here, 7 rather than 3 is returned; the debug line logs it as
		// ACCEPT_MAY_BLOCK.
		return 7;
	}

	// A présent qu'on sait qu'on possède le message en entier, on peut asser à l'action.

	public int doData(MailMessage mesg)
	{
		_proxyletContext.debug("MailRfc822:doData(MailMessage)");

		try
		{
			MailHeader mh = mesg.getHeaders();

			if (mh.isMultipart())
			{
				MailMultipart mm = null;
				MailMessage rfc822;

				MailBody mb = mesg.getBody();
				mm = mb.getMultipart();
				// Only the part at index 1, when there is one, is checked for an embedded message. A
				// null from getMail() means it is not one.
				rfc822 = (mm.getNumberOfParts() > 1) ? mm.getPart(1).getMail() : null;
				if (rfc822 != null)
				{
					_proxyletContext.debug("MailRfc822:doData(MailMessage):inner rfc822 found");
					MailHeader rfc822mh = rfc822.getHeaders();
					MailAddress ma = rfc822mh.getFrom();
					// The inner From address, if any, is changed, then set back so the inner header
					// carries the change.
					if (ma != null)
					{
						ma.setUserName("Hihi2");
						rfc822mh.setFrom(ma);
					}
				}
				else
				{
					// This branch runs both when there is a single part and when part 1 holds no
					// embedded message; part 0 must exist.
					MailPart mp = mm.getPart(0);

					String mimeType = mp.getMimeType();
					_proxyletContext.debug("MailRfc822:doData(MailMessage):setContent on Part:"
							+ mimeType);
					// startsWith also matches a type carrying parameters, e.g. "text/plain;
					// charset=us-ascii".
					if (mimeType.startsWith("text/plain"))
					{
						mp.setContent("Part changed by MailRfc882 proxylet".getBytes());
					}
					_proxyletContext.debug("MailRfc822:doData(MailMessage):addPart");
					// Add Part
					MailPart mp1 = MailFactory.newMailPart("text/plain; charset=us-ascii");
					mp1.setContent("Part added by MailRfc882 proxylet".getBytes());
					mm.addPart(mp1);
				}

			}
			else
			{
				MailAddress from = mh.getFrom();
				// A missing From header is filled from the envelope sender stored in the
				// transaction attribute "%MAIL"; when that attribute is absent the header stays
				// without From.
				if (from == null)
				{
					SmtpMailFrom mf = (SmtpMailFrom) mesg.getTransaction().getAttribute("%MAIL");
					if (mf != null)
					{
						from = MailFactory.newMailAddress("ProxyHacking", mf.getReversePath());
						_proxyletContext.debug("MailRfc822:doData(MailMessage):set from:"
								+ mf.getReversePath());
						mh.setFrom(from);
					}
				}
				MailAddress[] to = mh.getRecipients(MailMessage.RecipientType.TO);

				// An empty To list is filled from the envelope recipients stored in the
				// transaction attribute "%RCPT".
				if (to.length == 0)
				{
					ArrayList rcpts = (ArrayList) mesg.getTransaction().getAttribute("%RCPT");
					if (rcpts != null)
					{
						// Only the first envelope recipient is used, even when the transaction
						// holds several, so the list must not be empty.
						SmtpRcptTo rcpt = (SmtpRcptTo) rcpts.get(0);
						to = new MailAddress[1];
						to[0] = MailFactory.newMailAddress("ProxyHacking", rcpt.getForwardPath());
						_proxyletContext.debug("MailRfc822:doData(MailMessage):Set to:"
								+ rcpt.getForwardPath());
						mh.setRecipients(MailMessage.RecipientType.TO, to);
					}

				}

				MailBody mb = mesg.getBody();
				// The body text is replaced on every non-multipart message, whether or not the
				// headers above were changed.
				mb.setText("surcharge");
			}
		}
		finally
		{
			// Every path, an exception too, removes the request listener before returning.
			mesg.getMailRequest().deregisterProxyletEventListener(this);
		}
		// 10001 is returned after the finally block on every path that does not throw.
		return 10001;
	}

	public void configEvent(ProxyletConfigEvent pce) throws ProxyletException
	{
		if (_proxyletContext.isDebugEnabled())
			_proxyletContext.debug("MailAgent:configEvent");
		readProperties(pce.getProxyletConfig());
	}

	public void proxyletEvent(ProxyletEvent pe)
	{
		// The event is only logged; nothing else reacts to it.
		if (_proxyletContext.isDebugEnabled())
			_proxyletContext.debug("MailAgent:proxyletEvent++++++++=");
	}
}
