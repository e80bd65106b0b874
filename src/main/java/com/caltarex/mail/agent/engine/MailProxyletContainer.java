package com.caltarex.mail.agent.engine;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.mail.agent.engine.xml.MailContextParser;
import com.caltarex.proxylet.engine.ProxyletContainer;
import com.caltarex.proxylet.engine.xml.XMLConfigException;

import java.util.ArrayList;

/**
 * The <code>MailProxyletContainer</code> holds the mail proxylet context, the
 * parser loading it from the XML configuration and the mail proxylet engine.
 */
public class MailProxyletContainer extends ProxyletContainer {

  public MailProxyletContainer() {
    // The _mailEngine field initializer has already run by this point, so the engine gets this
    // container before the parser exists.
    _parser = new MailContextParser();
  }

  /** The unique context */
  private MailProxyletContext _mailContext;

  /** The container's parser */
  private MailContextParser _parser;

  /** The container's proxylet engine */
  private MailProxyletEngine _mailEngine = new MailProxyletEngine(this);

  /**
   * Return the chain at the passed-in index
   */
  public MailProxyletChain getChain(int i) {
    // _mailContext stays null until load has run, so calling this earlier throws a
    // NullPointerException.
    return _mailContext.getChain(i);
  }

  public MailProxyletContext getMailProxyletContext() {
    return _mailContext;
  }

  public MailProxyletEngine getMailProxyletEngine() {
    return _mailEngine;
  }

  public ArrayList getSmtpTransactionListener() {
    return _mailContext.getSmtpTransactionListener();
  }

  /**
   * Load the container's new configuration
   * 
   * @param config
   *          a <code>Config</code> value
   * @param key
   *          a <code>String</code> pointing  to an XML document that contains
   *  the configuration information
   * @exception ConfigException
   *              if an error occurs
   */
  public void load(Config config, String key) throws ConfigException {
    try {
      String param = config.getString(key);
      if (tracer.isEnabled(7))
        tracer.logDebug("MailAgent:MailProxyletContainer:proxylet XML config file is \n " + param);
      _parser.parse(this, param);
      // The parse is expected to leave a MailProxyletContext in defaultContext. Any other type
      // fails this cast with a ClassCastException.
      _mailContext = (MailProxyletContext) defaultContext;
    } catch (XMLConfigException ex) {
      // Only the parser's message is kept. The XMLConfigException itself is not attached.
      throw new ConfigException("Problem while loading the XML deployment file: " + ex.getMessage());
    }

  }

  /**
   * Init the container
   * 
   * @param c
   *          a <code>Config</code> describing the new container's
   *  configuration
   * @exception ConfigException
   *              if an error occurs or if the container is not licensed
   */
  public void init(Config c) throws ConfigException {
    super.init(c);
    try {
      if (tracer.isEnabled(7)) tracer.logDebug("Checking license for mail proxylets");
      // checkLicense does nothing while no context is loaded, so an init before load passes
      // without a license check.
      _mailEngine.checkLicense();
      if (tracer.isEnabled(7)) tracer.logDebug("Mail proxylets license check ok");
    } catch (NoValidLicenseException e) {
      throw new ConfigException(e.getMessage());
    }
  }
}
