/*
 * Holds the mail agent's two proxylet chains, a request chain at index 0 and a response chain at
 * index 1. Both are built in the constructor, so getChain never returns an empty slot. It also
 * keeps a list of SMTP transaction listeners. Its init runs the base context setup first, then
 * initializes both chains, and turns any ProxyletException into a ConfigException.
 */
package com.caltarex.mail.agent.engine;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.engine.Context;
import com.caltarex.proxylet.engine.ProxyletChain;
import com.caltarex.proxylet.mail.smtp.event.SmtpTransactionListener;

import java.util.ArrayList;

public class MailProxyletContext extends Context {
  public static final int CHAIN_REQUEST = 0;
  
  public static final int CHAIN_RESPONSE = 1;
  
  public MailProxyletContext() {
    chains = new ProxyletChain[2];
    chains[CHAIN_REQUEST] = new MailProxyletChain(this);
    chains[CHAIN_RESPONSE] = new MailProxyletChain(this);
  }
  
  public String getAppName() {
    return "MailAgent";
  }
  
  private ArrayList _smtpTransactionListeners = new ArrayList();
  
  /**
   * Adds a listener only if no equal one is already in the list, so registering the same listener
   * twice leaves a single entry.
   */
  public void addSmtpTransactionListener (SmtpTransactionListener listener) {
    if (_smtpTransactionListeners.indexOf(listener) == -1) {
      _smtpTransactionListeners.add(listener);
    }
  }
  
  public ArrayList getSmtpTransactionListener() {
    return _smtpTransactionListeners;
  }
  
  public void init(Config config) throws ConfigException {
    super.init(config);
    try {
      MailAgent.getStaticProxyletTracer().logDebug("Initializing Proxylets");
      chains[CHAIN_REQUEST].init();
      chains[CHAIN_RESPONSE].init();
    } catch (ProxyletException e) {
        throw new ConfigException("ProxyletException while initializing context: " + getId() + " : " + e);
    }
    MailAgent.getStaticProxyletTracer().logDebug("Initialization done");
  }
  
  public MailProxyletChain getChain (int i) {
    return (MailProxyletChain) chains[i];
  }
}
