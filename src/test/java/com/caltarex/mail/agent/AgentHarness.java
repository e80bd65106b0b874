package com.caltarex.mail.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import com.caltarex.mail.agent.engine.MailProxyletContainer;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxContext;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Starts a MailAgent as the host does, meets the licence check, and goes on behind it: the agent is
 * handed the engine of the container it built and is registered for its properties, as init would
 * have done had the licence passed. It is then attached to the stand-in stack on a loopback port.
 */
public class AgentHarness implements Closeable
{
  public final MailAgent agent;
  public final Config config;
  public final MuxConnection mux;
  public final int port;

  public AgentHarness(Properties props, String stackInstance) throws Exception
  {
    config = new Config(props);
    agent = new MailAgent(1, "MailAgent", "test", new MuxContext());
    behindLicence(agent, config);
    config.registerListener(agent, "mailAgent.*");
    set(agent, "_config", config);
    mux = new MuxConnection(agent, 266, stackInstance);
    port = mux.open() ? mux.listen("127.0.0.1", 0) : -1;
  }

  /** Relays to the MTA on mtaPort with no proxylet, unknown commands relayed. */
  public static Properties relay(int mtaPort, String reqChain, String respChain)
  {
    Properties p = new Properties();
    p.setProperty("mailAgent.mtaAddress", "127.0.0.1");
    p.setProperty("mailAgent.mtaPort", String.valueOf(mtaPort));
    p.setProperty("mailAgent.secure", "NeverSSL");
    p.setProperty("mailAgent.abortOnUnknownCommand", "false");
    p.setProperty("mailAgent.absorbUnknownCommand", "false");
    p.setProperty("mailAgent.pxlet", context(reqChain, respChain));
    return p;
  }

  /** A context XML with the given chain contents. */
  public static String context(String reqChain, String respChain)
  {
    return "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE context PUBLIC \"-//CALTAREX//DTD CONTEXT 1.1//EN\" \"mailContext.dtd\">\n"
        + "<context id=\"1\"><context-name>test</context-name>"
        + "<proxylet-chain-req>" + reqChain + "</proxylet-chain-req>"
        + "<proxylet-chain-resp>" + respChain + "</proxylet-chain-resp></context>";
  }

  /** A proxylet element of the given class, with name=value init parameters. */
  public static String proxylet(String name, Class<?> c, String... params)
  {
    StringBuilder b = new StringBuilder("<proxylet><proxylet-name>" + name + "</proxylet-name><proxylet-class>"
        + c.getName() + "</proxylet-class>");
    for (int i = 0; i + 1 < params.length; i += 2)
      b.append("<init-param><param-name>" + params[i] + "</param-name><param-value>" + params[i + 1]
          + "</param-value></init-param>");
    return b.append("</proxylet>").toString();
  }

  /** Calls init, expects the licence refusal, then does what init does after the check. */
  public static void behindLicence(MailAgent agent, Config config) throws Exception
  {
    try
    {
      agent.init(config);
      fail("the licence check passed");
    }
    catch (ConfigException e)
    {
      assertTrue(e.getMessage().startsWith("Cannot create Container:"), e.getMessage());
      assertTrue(e.getMessage().contains("No valid licence"), e.getMessage());
    }
    MailProxyletContainer container = (MailProxyletContainer) get(agent, "_proxyletContainer");
    set(agent, "_proxyletEngine", container.getMailProxyletEngine());
  }

  public SmtpTestClient connect() throws IOException
  {
    return new SmtpTestClient(port);
  }

  public static Object get(Object o, String field) throws Exception
  {
    Field f = o.getClass().getDeclaredField(field);
    f.setAccessible(true);
    return f.get(o);
  }

  public static void set(Object o, String field, Object value) throws Exception
  {
    Field f = o.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(o, value);
  }

  public void close()
  {
    mux.close();
    agent.destroy();
  }
}
