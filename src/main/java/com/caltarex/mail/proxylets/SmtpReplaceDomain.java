/*
 * Buffered request proxylet that replaces the domain of each RCPT TO address with the
 * "addDomain.domain" parameter and keeps the local part. accept(SmtpRequest) admits only RCPT_TO
 * commands for doRequest. accept(MailRequest) returns 0, which its debug line calls IGNORE. When
 * doData is called, it replaces the first header recipient with a fixed address and user name and
 * stores the array back as TO recipients. The domain is read at init and again on every config
 * event.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.MailAddress;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.smtp.BufferedSmtpRequestProxylet;
import com.caltarex.proxylet.mail.smtp.SmtpAddress;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;

/*
 * Replaces the domain of the original email recipients with the
 * configured domain
 */
public class SmtpReplaceDomain implements BufferedSmtpRequestProxylet,
                                                   ProxyletConfigListener {
  private ProxyletConfig _proxyletConfig;

  private ProxyletContext _proxyletContext;

  /**
   * Replacement domain, written by readProperties and read by doRequest; a reload that throws is
   * only logged and leaves the previous value.
   */
  private String _domain;

  public void destroy() {
    _proxyletContext.debug("SmtpReplaceDomain:destroy()");
    try {
      _proxyletConfig.deregisterProxyletConfigListener(this);
    }
    catch (Exception e) {
      _proxyletContext.debug("SmtpReplaceDomain:destroy:cannot deregisterProxyletConfigListener", e);
    }
  }

  public String getProxyletInfo() {
    return "SmtpReplaceDomain Proxylet - (c) Examplesoft 2003";
  }

  public void init(ProxyletConfig proxyletConfig) {
    _proxyletConfig = proxyletConfig;
    // The context must be set before readProperties, which logs through it.
    _proxyletContext = proxyletConfig.getProxyletContext();
    readProperties(proxyletConfig);
    proxyletConfig.registerProxyletConfigListener(this);
  }

  private void readProperties(ProxyletConfig proxyletConfig) {
    try {
      _domain = proxyletConfig.getStringParameter("addDomain.domain",
                                                  "examplesoft.example");
      _proxyletContext.debug("SmtpReplaceDomain:readProperties:domain="
          + _domain);
    }
    catch (Exception e) {
      _proxyletContext
          .debug(
              "SmtpReplaceDomain:readProperties:cannot get config parameters",
              e);
    }
  }

  public int accept(MailRequest mailRequest) {
    _proxyletContext
        .debug("SmtpReplaceDomain:accept(MailHeader) returns IGNORE");
    return 0;
  }

  public int doData(MailMessage mailMessage) {
    _proxyletContext.debug("SmtpReplaceDomain:doData(MailMessage)");
    MailHeader headers = mailMessage.getHeaders();
    // The array must hold at least one entry, or the index-0 access throws; the whole array is
    // then stored back under TO.
    MailAddress [] recipients = headers.getRecipients();
    recipients[0].setEmailAddress("pouf@pouf.com");
    recipients[0].setUserName("pouf2");
    headers.setRecipients(MailMessage.RecipientType.TO, recipients);
    _proxyletContext
        .debug("SmtpReplaceDomain:doData(MailMessage) returns NEXT_PROXYLET");
    return 10001;
  }

  public int accept(SmtpRequest request) {
    // doRequest casts the command parameters to SmtpRcptTo, which relies on this filter admitting
    // only RCPT_TO.
    if (request.getCommandCode() ==
        SmtpRequest.CommandCode.RCPT_TO) {
      _proxyletContext.debug("SmtpReplaceDomain:accept(SmtpRequest) returns ACCEPT");
      return 3;
    }
    _proxyletContext.debug("SmtpReplaceDomain:accept(SmtpRequest) returns IGNORE");
    return 0;
  }

  public int doRequest(SmtpRequest request) {
    _proxyletContext.debug("SmtpReplaceDomain:doRequest(SmtpRequest)");
    SmtpRcptTo rcpt = (SmtpRcptTo)request.getCommandParameters();
    SmtpAddress smtpAddress = rcpt.getSmtpAddress();
    String email = smtpAddress.getEmailAddress();
    _proxyletContext.debug("SmtpReplaceDomain:doRequest(SmtpRequest):email="+email);
    int delim = email.indexOf("@");
    // An address without '@' keeps its local part and gets the domain.
    String newEmail = (delim == -1 ? email+"@" : email.substring(0,delim+1))+_domain;
    // The address object taken from the request's parameters is changed in place.
    smtpAddress.setEmailAddress(newEmail);
    _proxyletContext.debug("SmtpReplaceDomain:doRequest(SmtpRequest):returns new email="+newEmail);
    return 10001;
  }

  public void configEvent( ProxyletConfigEvent event )
    throws ProxyletException
  {
    if( _proxyletContext.isDebugEnabled() )
      _proxyletContext.debug( "MailAgent:configEvent" );

    readProperties( event.getProxyletConfig() );
  }
}
