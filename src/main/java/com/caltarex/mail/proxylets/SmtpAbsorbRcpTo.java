package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.smtp.SmtpMailFrom;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;
import com.caltarex.proxylet.mail.smtp.StreamedSmtpRequestProxylet;

/**
 * 
 * SmtpAbsorbRcpTo. In charge of selecting a specific mail recipient and deny it
 * in an absorptive way. It also checks incoming properly recipients and
 * responds with an error for wrongly specified ones.
 * 
 */
public class SmtpAbsorbRcpTo implements StreamedSmtpRequestProxylet, ProxyletConfigListener {
	private ProxyletContext _proxyletContext;
	private ProxyletConfig _proxyletConfig;

	/**
	 * This value is compared with equals, so only an exact, case-sensitive match counts. It
	 * defaults to "foo".
	 */
	private String _refusedEmail;

	// Proxylet methods

	public void destroy() {
		_proxyletContext.debug("SmtpAbsorbRcpTo:destroy()");
		try {
			_proxyletConfig.deregisterProxyletConfigListener(this);
		} catch (Exception e) {
			_proxyletContext.debug("SmtpAbsorbRcpTo:destroy:cannot deregisterProxyletConfigListener", e);
		}
	}

	public String getProxyletInfo() {
		return "SmtpAbsorbRcpTo Proxylet - (c) Examplesoft 2004";
	}

	public void init(ProxyletConfig pc) {
		_proxyletConfig = pc;
		_proxyletContext = pc.getProxyletContext();
		readProperties(pc);
		pc.registerProxyletConfigListener(this);
	}

	private void readProperties(ProxyletConfig proxyletConfig) {
		try {
			// If reading throws, the previous value is kept. Before the first successful read it
			// is null, and equals(null) is false, so nothing is refused.
			_refusedEmail = proxyletConfig.getStringParameter("smtpAbortRcpTo.recipient", "foo");
			_proxyletContext.debug("SmtpAbsorbRcpTo:readProperties:recipient=" + _refusedEmail);
		} catch (Exception e) {
			_proxyletContext.debug("SmtpAbsorbRcpTo:readProperties:cannot get config parameters", e);
		}

	}

	// MailRequestProxylet methods

	/**
	 * A message arrives
	 */
	public int accept(MailRequest mr) {
		_proxyletContext.debug("SmtpAbsorbRcpTo:accept(MailHeader) returns IGNORE");
		// 0 is logged as IGNORE. The data hooks below only pass the message on.
		return 0;
	}

	public int doDataHeaders(MailHeader mh) {
		_proxyletContext.debug("SmtpAbsorbRcpTo:doDataHeaders(MailHeader) returns NEXT_PROXYLET");
		return 10001;
	}

	public int doDataBody(MailBody mb, boolean last, int bytes) {
		_proxyletContext.debug("SmtpAbsorbRcpTo:doDataBody(MailBody) returns NEXT_PROXYLET");
		return 10001;
	}

	/**
	 * An SMTP command arrives
	 */
	public int accept(SmtpRequest sr) {
		// Only RCPT TO and MAIL FROM are accepted. doRequest therefore treats every non-MAIL FROM
		// request as RCPT TO.
		if (sr.getCommandCode() == SmtpRequest.CommandCode.RCPT_TO
				|| sr.getCommandCode() == SmtpRequest.CommandCode.MAIL_FROM) {
			_proxyletContext.debug("SmtpAbsorbRcpTo:accept(SmtpRequest) returns ACCEPT");
			return 3;
		} else {
			_proxyletContext.debug("SmtpAbsorbRcpTo:accept(SmtpRequest) returns IGNORE");
			return 0;
		}
	}

	public int doRequest(SmtpRequest smtpRequest) {
		_proxyletContext.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest)");

		if (smtpRequest.getCommandCode() == SmtpRequest.CommandCode.MAIL_FROM) {
			// We check the Sender email in the MailFrom parameter
			_proxyletContext.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest):MAIL_FROM");
			SmtpMailFrom smtpMailFrom = (SmtpMailFrom) smtpRequest.getCommandParameters();
			String email = smtpMailFrom.getSmtpAddress().getEmailAddress();
			// The null reverse path "<>" of a delivery status notification passes. Another sender
			// without '@', or one equal to the refused address, returns 10005, logged as abort.
			if (email != null && email.length() > 0
					&& ((email.indexOf("@") == -1) || (email.equals(_refusedEmail)))) {
				_proxyletContext.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest):abort");
				return 10005;
			}
			return 10001;
		}
		// The cast holds only because accept admits just these two commands.
		SmtpRcptTo smtpRcptTo;
		smtpRcptTo = (SmtpRcptTo) smtpRequest.getCommandParameters();
		String email = smtpRcptTo.getSmtpAddress().getEmailAddress();

		_proxyletContext.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest):email=" + email);
		// Must we absorb?
		if (email.equals(_refusedEmail)) {
			// To do so, we add an attribute for the rest of the proxylet chain
			smtpRequest.setAttribute("ABSORB_RCPTO", "Y");
			// The absorb test runs before the syntax test. A refused address without '@' is
			// absorbed, not answered with 550.
			_proxyletContext
					.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest):returns RESPOND_FIRST_PROXYLET");
			// The marker attribute "ABSORB_RCPTO"="Y" stays on the request for later proxylets.
			return 10003;
		}
		_proxyletContext.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest):returns NEXT_PROXYLET");
		// Let's check that the email is correct
		if (email.indexOf("@") == -1) {
			// We modify the reply
			_proxyletContext.debug("SmtpAbsorbRcpTo:doRequest(SmtpRequest):returns RESPOND_LAST_PROXYLET");
			// Only recipients lacking '@' get this reply. Anything else passes to the next
			// proxylet unchanged.
			SmtpResponse smtpResponse = smtpRequest.getSmtpResponse();
			smtpResponse.setCode("550");
			smtpResponse.setLine("bad syntax checked by SmtpAbsorbRcpTo proxylet", 0);
			return 10004;
		}
		return 10001;
	}

	public void configEvent(ProxyletConfigEvent pce) throws ProxyletException {
		if (_proxyletContext.isDebugEnabled()) _proxyletContext.debug("SmtpAbsorbRcpTo:configEvent");
		readProperties(pce.getProxyletConfig());
	}
}
