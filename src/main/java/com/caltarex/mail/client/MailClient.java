/*
 * Implements the SMTP client interface by handing every call to one SendMail instance, created in
 * either constructor. An instance built with a component id must pass a license check when it is
 * constructed, and each send then reports a request for that id before mailing. The no-argument
 * constructor leaves the id null, so none of its sends touch the license manager.
 */
package com.caltarex.mail.client;

import alcatel.tess.hometop.gateways.proxylet.service.client.PxletClientLicenseMgr;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.mail.smtp.SendMail;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.smtp.SmtpClient;
import com.caltarex.proxylet.mail.smtp.SmtpException;

public class MailClient implements SmtpClient
{

	public MailClient() 
	{
		_sendMail = new SendMail();
	}

	/**
	 * A null id is rejected, and a NoValidLicenseException is rethrown as a plain Exception with
	 * only its message, so no SendMail delegate is created for an unlicensed id.
	 */
	public MailClient(String componantId) throws Exception
	{
		if (componantId==null) {
	           throw new Exception("Error, componantId cannot be null in MailClient constructor");
		}
		this.componantId = componantId;
		
        // license check for this component
		try {
			PxletClientLicenseMgr.maySendRequest(this.componantId);
			
		} catch (NoValidLicenseException e) {
			throw new Exception(e.getMessage());
		}
		
		_sendMail = new SendMail();
	}

	private SendMail _sendMail;
    private String componantId;


	private ProxyletContext _prxCtx = null;

	public void setContext (ProxyletContext prxCtx) {
		_prxCtx = prxCtx;
		_sendMail.setContext (_prxCtx);

	}

	public void send(MailMessage msg) throws SmtpException 
	{
		// Component ID
		if (this.componantId!=null) {
			// Reached only when the object was built with a component id; this call comes before
			// the mail is handed to SendMail.
			PxletClientLicenseMgr.sendRequest(componantId);
		}	

		_sendMail.send(msg);
	}

	public void addRecipient(String dest) throws SmtpException 
	{
		_sendMail.addRecipient(dest);
	}

	public void setOriginator(String ori) throws SmtpException 
	{
		_sendMail.setOriginator(ori);
	}

	public void setServer(String server, int port) 
	{
		_sendMail.setPort(port);
		_sendMail.setHost(server);
	}

	public void setServer(String server) 
	{
		// 25 is the standard SMTP port.
		setServer(server, 25);
	}

	public void setClientDomainName(String name) 
	{
		_sendMail.setDomain(name);
	}
	
	
}
