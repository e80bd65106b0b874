/*
 * Response proxylet that accepts every SMTP response and rewrites some of them in doResponse. A
 * 220 reply with no command code behind it gets a replacement first line. A reply whose request
 * has ABSORB_RCPTO set to "Y" becomes code 250 with a fixed first line. For EHLO replies it also
 * logs the ENHANCEDSTATUSCODES entry of the transaction's "%EHLO" map. init stores the config and
 * context and then registers as a config listener; destroy deregisters and only logs a failure.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;
import com.caltarex.proxylet.mail.smtp.SmtpResponseProxylet;
import com.caltarex.proxylet.mail.smtp.SmtpTransaction;

import java.util.HashMap;

/**
* Receives a smtp response, rewrites the 220 greeting and, when the request
* is marked with ABSORB_RCPTO, replaces the response with 250 "OK reve"
*/
public class SmtpProcessServerResponse implements SmtpResponseProxylet,
                                                  ProxyletConfigListener {
  private ProxyletContext _proxyletContext;
  private ProxyletConfig _proxyletConfig;

  public void destroy() {
    _proxyletContext.debug("SmtpProcessServerResponse:destroy()");
    try {
      _proxyletConfig.deregisterProxyletConfigListener(this);
    }
    catch (Exception ex) {
      _proxyletContext.debug("SmtpProcessServerResponse:destroy:cannot deregisterProxyletConfigListener",
                             ex);
    }
  }

  public String getProxyletInfo() {
    return "SmtpProcessServerResponse Proxylet - (c) Examplesoft 2003";
  }

  public void init(ProxyletConfig proxyletConfig) {
    _proxyletConfig = proxyletConfig;
    _proxyletContext = proxyletConfig.getProxyletContext();
    readProperties(proxyletConfig);
    proxyletConfig.registerProxyletConfigListener(this);
  }

  private void readProperties(ProxyletConfig proxyletConfig) {
    // no properties
  }

  public int accept(SmtpResponse response) {
    _proxyletContext
        .debug("SmtpProcessServerResponse:accept(SmtpResponse) returns ACCEPT");
    return 3;
  }

  public int doResponse(SmtpResponse response) {
    _proxyletContext
        .debug("SmtpProcessServerResponse:doResponse(SmtpResponse)");
    // The command code is read from the transaction, and a null code, tested below, marks a reply
    // that has no command behind it.
    SmtpTransaction trans = (SmtpTransaction)response.getTransaction();
    SmtpRequest.CommandCode reqCode = trans.getCommandCode();
    if (reqCode == SmtpRequest.CommandCode.EHLO){
      // get the EHLO answer
      HashMap ehloAnswer = (HashMap)trans.getAttribute("%EHLO");
      // log the ENHANCEDSTATUSCODES mechanism
      _proxyletContext.debug("SmtpProcessServerResponse:doResponse:Enhanced="+ehloAnswer.get("ENHANCEDSTATUSCODES"));
    }
    String respCode = response.getCode();
    _proxyletContext.debug("SmtpProcessServerResponse:doResponse:reqCode="+reqCode+",respCode="+respCode);
    // The greeting case is checked first and returns before the absorb test, so a 220 reply with
    // no command is never turned into 250. equals needs the code to be exactly the three digits
    // "220".
    if ((reqCode == null) &&
        (respCode.equals("220"))){
	response.setLine("incognito.com ESMTP",0);
	_proxyletContext.debug("SmtpProcessServerResponse:doResponse(SmtpResponse):220 incognito");
      return 10001;
    }
    // Unlike the line-only rewrite in the other response proxylet, this branch replaces both code
    // and line, so a rejection such as 550 to a RCPT TO reaches the client as 250.
    if (response.getSmtpRequest() != null) {
      String absorb = (String)response.getSmtpRequest().getAttribute("ABSORB_RCPTO");
      if (absorb != null && absorb.equals("Y")) {
        response.setCode("250");
        response.setLine("OK reve",0);
        _proxyletContext
            .debug("SmtpProcessServerResponse:doResponse(SmtpResponse):ABSORB_RCPTO returns");
        return 10001;
      }
    }
    _proxyletContext
        .debug("SmtpProcessServerResponse:doResponse(SmtpResponse):returns default");
    return 10001;
  }

  public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
    if (_proxyletContext.isDebugEnabled())
      _proxyletContext.debug("SmtpProcessServerResponse:configEvent");

    readProperties(event.getProxyletConfig());
  }
}
