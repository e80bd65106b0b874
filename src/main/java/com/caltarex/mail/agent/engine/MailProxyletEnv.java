package com.caltarex.mail.agent.engine;

import com.caltarex.proxylet.engine.ProxyletEnv;

/**
 * The <code>MailProxyletEnv</code> tells the
 * <code>MailProxyletEngine</code> the mail proxylet type of a proxylet.
 */
public class MailProxyletEnv extends ProxyletEnv {

  /**
   * These values are stored by setMailProxyletType and compared by MailProxyletEngine to pick the
   * proxylet interface.
   */
  public static final int CHAIN_BUF_SMTP_REQ = 0;
  public static final int CHAIN_STR_SMTP_REQ = 1; 
  public static final int CHAIN_BUF_MAIL_REQ = 2; 
  public static final int CHAIN_STR_MAIL_REQ = 3;
  public static final int CHAIN_SMTP_RSP = 4;
  
  /**
   * Stays 0, which is CHAIN_BUF_SMTP_REQ, until set.
   */
  private int _type;

  /**
   * Return this env's mail proxylet type
   */
  public int getMailProxyletType() {
    return _type;
  }
  
  /**
   * Set the mail proxylet type on this env.
   */
  public void setMailProxyletType (int type) {
    _type = type;
  }
}
