/*
 * Acts as the SMTP server toward the client and relays each complete message to one fixed host.
 * doRequest writes the reply for every SMTP command itself: 354 for DATA and 250 for every other
 * command. Once the whole message is buffered, doData reads the envelope sender and recipients
 * from the transaction attributes "%MAIL" and "%RCPT". It sends the message through a fresh
 * SmtpClient and writes 250 or 550 into the response stored as "%RESPONSE". Both accept methods
 * return 3 for every request.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.smtp.BufferedSmtpRequestProxylet;
import com.caltarex.proxylet.mail.smtp.SmtpClient;
import com.caltarex.proxylet.mail.smtp.SmtpFactory;
import com.caltarex.proxylet.mail.smtp.SmtpMailFrom;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;

import java.util.ArrayList;

/**
 * 
 * PseudoMTA: A simple proxylet answering the SMTP commands itself and
 *           forwarding the complete message to a fixed SMTP server.
 */
public class PseudoMTA implements BufferedSmtpRequestProxylet, ProxyletConfigListener
{
	private ProxyletContext _proxyletContext;
	private ProxyletConfig _proxyletConfig;

	// Proxylet methods

	public void destroy()
	{
		_proxyletContext.debug("PseudoMTA:destroy()");
		try
		{
			_proxyletConfig.deregisterProxyletConfigListener(this);
		}
		catch (Exception e)
		{
			_proxyletContext.debug("PseudoMTA:destroy:cannot deregisterProxyletConfigListener", e);
		}
	}

	public String getProxyletInfo()
	{
		return "PseudoMTA Proxylet - (c) Examplesoft 2004";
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

	// MailRequestProxylet methods

	/**
	 * A message arrives
	 */
	public int accept(MailRequest mr)
	{
		_proxyletContext.debug("PseudoMTA:accept(MailHeader) returns ACCEPT");
		return 3;
	}

	/**
	 * A complete message is here
	 */
	public int doData(MailMessage mm)
	{
		// A new client is created for each message, so no client state carries over between
		// messages.
		SmtpClient sc = SmtpFactory.newSmtpClient();
		sc.setContext(_proxyletContext);
		_proxyletContext.debug("PseudoMTA:doData()");

		// Every message goes to this one fixed host, whatever the envelope recipients are.
		sc.setServer("mta.example");

		// Fetched before the try so that both the success and the failure branch write their code
		// into this same response object.
		SmtpResponse sr = (SmtpResponse) (mm.getTransaction().getAttribute("%RESPONSE"));

		try
		{
			_proxyletContext.debug("PseudoMTA:doData:sending mail ...");
			
			{
				// We must remember the rcpto and send the mails right
				SmtpMailFrom smtpMailFrom = (SmtpMailFrom) (mm.getTransaction().getAttribute("%MAIL"));
				try {
					// Any exception while reading the sender, such as a missing "%MAIL" attribute,
					// leaves the client without an originator instead of failing the send.
					String emailAddress = smtpMailFrom.getSmtpAddress().getEmailAddress();
					_proxyletContext.debug("PseudoMTA:doData:originator=" + emailAddress);
					sc.setOriginator(emailAddress);
				} catch (Exception ignored) {
					// the mail is sent without originator
				}
			}
			{
				ArrayList rcptList;
				SmtpRcptTo smtpRcptTo;
				int i;
				rcptList = (ArrayList) (mm.getTransaction().getAttribute("%RCPT"));
				if (null != rcptList)
				{
					// The loop walks from the last entry to the first, so recipients are added in
					// the reverse of their RCPT TO order; e.g. RCPT a then b adds b, then a. With
					// a null list none are added.
					for (i = rcptList.size()-1; i >=0; i--)
					{
						smtpRcptTo = (SmtpRcptTo)rcptList.get(i);
						String emailAddress = smtpRcptTo.getSmtpAddress().getEmailAddress();
						_proxyletContext.debug("PseudoMTA:doData:recipient=" + emailAddress);
						sc.addRecipient(emailAddress);
					}
				}
			}
			// Any exception from the recipient loop or from send lands in the catch and yields
			// 550.
			sc.send(mm);
			sr.setCode("250");
			sr.setLine("OK transmis", 0);
		}
		catch (Exception e)
		{
			sr.setCode("550");
			sr.setLine("Plouf!", 0);
			_proxyletContext.debug("PseudoMTA:doData:send failure=" + e);
		}
		// The same code is returned on success and on failure; the outcome is carried only by the
		// response set above.
		return 10004;
	}

	/**
	 * An SMTP command arrives
	 */
	public int accept(SmtpRequest sr)
	{
		_proxyletContext.debug("PseudoMTA:accept(SmtpRequest) returns ACCEPT");
		return 3;

	}

	public int doRequest(SmtpRequest smtpRequest)
	{
		_proxyletContext.debug("PseudoMTA:doRequest(SmtpRequest)");

		SmtpRequest.CommandCode cc = smtpRequest.getCommandCode();
		// The command code is compared by reference with the CommandCode constants.
		if (cc == SmtpRequest.CommandCode.EHLO)
		{
			SmtpResponse smtpResponse = smtpRequest.getSmtpResponse();
			smtpResponse.setCode("250");
			smtpResponse.setLine("OPTION1", 0);
			smtpResponse.setLine("OK fume", 1);
			return 10004;
		}
		else if (cc == SmtpRequest.CommandCode.DATA)
		{
			SmtpResponse smtpResponse = smtpRequest.getSmtpResponse();
			smtpResponse.setCode("354");
			smtpResponse.setLine("envoie la sauce", 0);
			// DATA alone returns 10003 instead of 10004, after setting the 354 reply that asks the
			// client for the message content.
			return 10003;
		}
		else
		{
			// Every other command, MAIL FROM and RCPT TO included, gets a 250 reply without any
			// check.
			SmtpResponse smtpResponse = smtpRequest.getSmtpResponse();
			smtpResponse.setCode("250");
			smtpResponse.setLine("mystifie", 0);
			return 10004;
		}
	}

	public void configEvent(ProxyletConfigEvent pce) throws ProxyletException
	{
		if (_proxyletContext.isDebugEnabled())
			_proxyletContext.debug("PseudoMTA:configEvent");
		// readProperties reads nothing, so a configuration change has no effect here.
		readProperties(pce.getProxyletConfig());
	}
}
