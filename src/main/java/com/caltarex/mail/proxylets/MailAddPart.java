/*
 * Rewrites each whole message it receives. accept returns 3 for every message, and doData then
 * replaces the To and Cc recipients with one fixed address. When the header says the message is
 * not multipart, doData also turns it into multipart/mixed. It then fills the body's multipart
 * with the original text, an added quoted-printable text part and a small binary attachment. init
 * stores the config and context and registers the instance as config listener; destroy removes
 * that registration, and configEvent calls readProperties, which reads nothing.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.BufferedMailRequestProxylet;
import com.caltarex.proxylet.mail.MailAddress;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailFactory;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailMultipart;
import com.caltarex.proxylet.mail.MailPart;
import com.caltarex.proxylet.mail.MailRequest;

/**
 *
 * MAIL : A simple proxylet which replaces the recipients and adds parts to a
 * non multipart message.
 * 
 */
public class MailAddPart implements BufferedMailRequestProxylet, ProxyletConfigListener
{
	/**
	 * Set only by init; every other method dereferences them, so init must run before destroy,
	 * accept, doData or configEvent.
	 */
	private ProxyletContext _proxyletContext;
	private ProxyletConfig _proxyletConfig;

	// Proxylet methods

	public void destroy()
	{
		_proxyletContext.debug("MailAddPart:destroy()");
		try
		{
			// A failure here is only logged, so destroy always returns normally.
			_proxyletConfig.deregisterProxyletConfigListener(this);
		}
		catch (Exception e)
		{
			_proxyletContext.debug("MailAddPart:destroy:cannot deregisterProxyletConfigListener", e);
		}
	}

	public String getProxyletInfo()
	{
		return "MailAddPart Proxylet - (c) Examplesoft 2003";
	}

	public void init(ProxyletConfig pc)
	{
		_proxyletConfig = pc;
		_proxyletContext = pc.getProxyletContext();
		// Properties are read once here; later changes reach readProperties through configEvent
		// after the listener is registered on the next line.
		readProperties(pc);
		pc.registerProxyletConfigListener(this);
	}

	private void readProperties(ProxyletConfig proxyletConfig)
	{

	}

	// MailRequestProxylet methods

	/**
	 * A message arrives
	 */
	public int accept(MailRequest mail)
	{
		_proxyletContext.debug("MailAddPart:accept(MailHeader) returns ACCEPT");
		return 3;
	}



// A présent qu'on sait qu'on possède le message en entier, on peut asser à l'action.
	public int doData(MailMessage mail)
	{
		_proxyletContext.debug("MailAddPart:doData(MailMessage)");

		MailHeader mh = mail.getHeaders();
		// One single-element array holds the fixed address and is passed for both To and Cc, so
		// every original To and Cc recipient is replaced by this one address.
		MailAddress[] recipients = new MailAddress[1];
		MailAddress recip;

		recip = MailFactory.newMailAddress("Les destinataires inconnus", "unknown@recipients.example");
		recipients[0] = recip;

		mh.setRecipients(MailMessage.RecipientType.TO, recipients);
		mh.setRecipients(MailMessage.RecipientType.CC, recipients);

		_proxyletContext.debug("MailAddPart:doData(MailMessage) returns NEXT_PROXYLET");
		// Multipart messages keep their body untouched; only the recipient change above applies to
		// them.
		if (!(mh.isMultipart()))
		{
			MailBody mb = mail.getBody();
			String str, bound = "------------0FA2EE35578BB12CB3076980";
			// Update the header
			str = "multipart/mixed; boundary=\"" + bound + "\"";
			// The header switches to multipart/mixed, with the fixed boundary above, before any
			// part is built.
			mh.setContentType(str); // ca deviendra multipart/mixed;boundary

			MailPart mp = MailFactory.newMailPart("text/plain");
			// The original body text becomes the first part; getBytes() encodes it with the
			// platform default charset.
			mp.setContent(mb.getText().getBytes());
			// The first part keeps the message's transfer encoding; when the header has none, 7bit
			// is used.
			String cte = mh.getTransferEncoding();
			if (null == cte)
			{
				cte = "7bit";
			}
			mp.setTransferEncoding(cte);
				
			// Add part 1
			MailPart mp1 = MailFactory.newMailPart("text/plain");
			mp1.setContent("Part ajout=E9 par la proxylet".getBytes());
			mp1.setTransferEncoding("quoted-printable");

			// Add Part 2
			MailPart mp2 = MailFactory.newMailPart("application/octet-stream");
			byte [] content= new byte[3];
			// The attachment is three fixed bytes, sent with 8bit encoding and no charset.
			content[0] = (byte) 0xdc; content[1] = (byte) 0xdd; content[2] = (byte) 0xde;
			mp2.setContent(content);
			mp2.setTransferEncoding("8bit");
			mp2.setCharset(null);
			mp2.setContentDisposition("attachment");
			mp2.setFileName("foofilename.bar");
			mp2.setName("fooname.bar");

			// Parts are added in this order, so the original text comes first, then the added
			// text, then the attachment.
			MailMultipart mm = mb.getMultipart();
			mm.addPart(mp);
			mm.addPart(mp1);
			mm.addPart(mp2);
		}

		// The same code, 10001, is returned whether or not the body was changed.
		return 10001;
	}

	public void configEvent(ProxyletConfigEvent pce) throws ProxyletException
	{
		if (_proxyletContext.isDebugEnabled())
			_proxyletContext.debug("MailAgent:configEvent");
		readProperties(pce.getProxyletConfig());
	}
}
