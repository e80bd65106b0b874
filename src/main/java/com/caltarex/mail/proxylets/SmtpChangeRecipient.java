/*
 * Rewrites the address of every RCPT TO command to one configured address. That address is read
 * from the "smtpChangeRecipientPxl.recipient" parameter at init and again on each configEvent. The
 * SMTP accept admits only RCPT TO, and doRequest changes the address object inside the command
 * parameters, so later handlers see the new address. The message-level accept returns 0 and the
 * two data callbacks only log, so message content is left as is.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.smtp.SmtpAddress;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.StreamedSmtpRequestProxylet;

/**
 * 
 * SmtpChangeRecipient: In charge of replacing every mail recipient
 * with the one read from the configuration.
 */
public class SmtpChangeRecipient implements StreamedSmtpRequestProxylet, ProxyletConfigListener
{
	private ProxyletContext _proxyletContext;
	private ProxyletConfig _proxyletConfig;

	/**
	 * Holds the address that replaces each RCPT TO address; set by readProperties at init and on
	 * each configEvent.
	 */
	private String _newRecipientEmail;
	
	// Proxylet methods

	public void destroy()
	{
		_proxyletContext.debug("SmtpChangeRecipient:destroy()");
		try
		{
			_proxyletConfig.deregisterProxyletConfigListener(this);
		}
		catch (Exception e)
		{
			_proxyletContext.debug("SmtpChangeRecipient:destroy:cannot deregisterProxyletConfigListener", e);
		}
	}

	public String getProxyletInfo()
	{
		return "SmtpChangeRecipient Proxylet - (c) Examplesoft 2003";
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
		try {
			// When the parameter is not set, the address becomes "foo".
			_newRecipientEmail = proxyletConfig.getStringParameter("smtpChangeRecipientPxl.recipient", "foo");
			_proxyletContext.debug("SmtpChangeRecipient:readProperties:recipient=" + _newRecipientEmail);
		} catch (Exception e) {
			_proxyletContext.debug("SmtpChangeRecipient:readProperties:cannot get config parameters", e);
		}

	}

	// MailRequestProxylet methods

	/**
	 * A message arrives
	 */
	public int accept(MailRequest mr)
	{
		_proxyletContext.debug("SmtpChangeRecipient:accept(MailHeader) returns IGNORE");
		// Nothing in the message content is changed by this proxylet; all its work happens in
		// doRequest.
		return 0;
	}

	public int doDataHeaders(MailHeader mh)
	{
		_proxyletContext.debug("SmtpChangeRecipient:doDataHeaders(MailHeader) returns NEXT_PROXYLET");
		return 10001;
	}
	public int doDataBody(MailBody mb, boolean last, int bytes)
	{
		_proxyletContext.debug("SmtpChangeRecipient:doDataBody(MailBody) returns NEXT_PROXYLET");
		return 10001;
	}
	
	/**
	 * An SMTP command arrives
	 */
	public int accept(SmtpRequest sr)
	{
		// Only RCPT TO returns 3; doRequest casts the parameters to SmtpRcptTo and so relies on
		// being called only for commands accepted here.
		if (sr.getCommandCode() == SmtpRequest.CommandCode.RCPT_TO)
		{
			_proxyletContext.debug("SmtpChangeRecipient:accept(SmtpRequest) returns ACCEPT");
			return 3;
		}
		else
		{
			_proxyletContext.debug("SmtpChangeRecipient:accept(SmtpRequest) returns IGNORE");
			return 0;
		}
		
	}

	public int doRequest(SmtpRequest smtpRequest)
	{
		_proxyletContext.debug("SmtpChangeRecipient:doRequest(SmtpRequest)");
		SmtpRcptTo smtpRcptTo;
		smtpRcptTo = (SmtpRcptTo) smtpRequest.getCommandParameters();
		SmtpAddress smtpAddress = smtpRcptTo.getSmtpAddress();
		// The original address is read only for the debug log.
		String email = smtpAddress.getEmailAddress();
		_proxyletContext.debug("SmtpChangeRecipient:doRequest(SmtpRequest):email="+email);

		// The address object is changed in place, so every accepted RCPT TO ends up with the same
		// address; e.g. RCPT TO a and RCPT TO b both carry the configured one afterwards.
		smtpAddress.setEmailAddress(_newRecipientEmail);
		_proxyletContext.debug("SmtpChangeRecipient:doRequest(SmtpRequest):returns new email=" + _newRecipientEmail);
		// No reply is set here; the rewritten command is returned with 10001.
		return 10001;
	}
	
	public void configEvent(ProxyletConfigEvent pce) throws ProxyletException
	{
		if (_proxyletContext.isDebugEnabled())
			_proxyletContext.debug("SmtpChangeRecipient:configEvent");
		// Re-reading on each configuration event means later RCPT TO commands get the new address,
		// while ones already rewritten keep the old one.
		readProperties(pce.getProxyletConfig());
	}
}
