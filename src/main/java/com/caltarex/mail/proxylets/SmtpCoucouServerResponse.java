/*
 * Response proxylet that accepts every SMTP response. When the request behind a response has
 * attribute ABSORB_RCPTO equal to "Y", it overwrites the first line (index 0) of that response
 * with a fixed text and leaves the code as it is. init stores the config and context, then
 * registers for config events, and destroy removes that registration. No parameters are read, so
 * config events only log.
 */
package com.caltarex.mail.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;
import com.caltarex.proxylet.mail.smtp.SmtpResponseProxylet;

/**
 * Receives a smtp response, and replaces its line with "OK dream" when the
 * request is marked with ABSORB_RCPTO
 */
public class SmtpCoucouServerResponse implements SmtpResponseProxylet, ProxyletConfigListener {
  private ProxyletContext _proxyletContext;
  private ProxyletConfig _proxyletConfig;

  public void destroy() {
    _proxyletContext.debug("SmtpCoucouServerResponse:destroy()");
    try {
      _proxyletConfig.deregisterProxyletConfigListener(this);
    }
    catch (Exception ex) {
      _proxyletContext.debug("SmtpCoucouServerResponse:destroy:cannot deregisterProxyletConfigListener", ex);
    }
  }
  
  public String getProxyletInfo() {
    return "SmtpCoucouServerResponse Proxylet - (c) Examplesoft 2003";
  }
  
  public void init(ProxyletConfig proxyletConfig) {
    _proxyletConfig = proxyletConfig;
    _proxyletContext = proxyletConfig.getProxyletContext();
    readProperties(proxyletConfig);
    // Registered last, so configEvent, which dereferences _proxyletContext, can only arrive once
    // both fields are set.
    proxyletConfig.registerProxyletConfigListener(this);
  }
  
  private void readProperties(ProxyletConfig proxyletConfig) {
    // no properties
  }
  
  /**
   * Accepts unconditionally, so doResponse sees every response; the debug line labels the returned
   * 3 as ACCEPT.
   */
  public int accept(SmtpResponse response) {
	_proxyletContext.debug("SmtpCoucouServerResponse:accept(SmtpResponse) returns ACCEPT");
    return 3;
  }
  
  public int doResponse(SmtpResponse response) {
	_proxyletContext.debug("SmtpCoucouServerResponse:doResponse(SmtpResponse)");
	// Responses without an attached request pass through untouched; all three paths return the
	// same 10001, so only the line rewrite differs.
	if (response.getSmtpRequest() == null)
		return 10001;
	String absorb = (String)response.getSmtpRequest().getAttribute("ABSORB_RCPTO");
	// The comparison is exact and case-sensitive, so "y" or "Yes" leaves the line alone.
	if (absorb != null && absorb.equals("Y")) {
		response.setLine("OK dream",0);
		_proxyletContext.debug("SmtpCoucouServerResponse:doResponse(SmtpResponse):ABSORB_RCPTO returns");
		return 10001;
	}
	_proxyletContext.debug("SmtpCoucouServerResponse:doResponse(SmtpResponse):returns default");
	return 10001;
  }

  public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
    if (_proxyletContext.isDebugEnabled())
      _proxyletContext.debug("SmtpCoucouServerResponse:configEvent");
  
    readProperties(event.getProxyletConfig());
  }
}
