package com.caltarex.mail.agent.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import com.caltarex.mail.impl.MailHeaderImpl;
import com.caltarex.mail.impl.MailRequestImpl;
import com.caltarex.mail.proxylets.MailAddPart;
import com.caltarex.mail.proxylets.SmtpChangeRecipient;
import com.caltarex.mail.proxylets.SmtpProcessServerResponse;
import com.caltarex.mail.proxylets.SmtpReplaceDomain;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.engine.ProxyletChain.ProxyletStateTracker;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.StreamedMailRequestProxylet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** Job 11: a context XML loaded by MailProxyletContainer.load, as the agent loads mailAgent.pxlet. */
public class ContextLoadTest
{
  /** A streamed mail request proxylet (the type no sample has) that keeps the config given to init. */
  public static class Probe implements StreamedMailRequestProxylet
  {
    static final List<ProxyletConfig> configs = new ArrayList<ProxyletConfig>();

    public void init(ProxyletConfig config)
    {
      configs.add(config);
    }

    public void destroy()
    {
    }

    public String getProxyletInfo()
    {
      return "probe";
    }

    public int accept(MailRequest request)
    {
      return 0;
    }

    public int doDataHeaders(MailHeader headers)
    {
      return 0;
    }

    public int doDataBody(MailBody body, boolean last, int bytes)
    {
      return 10001;
    }
  }

  static String context(String id, String body)
  {
    return "<?xml version=\"1.0\"?>\n<!DOCTYPE context PUBLIC \"-//CALTAREX//DTD CONTEXT 1.1//EN\" \"mailContext.dtd\">\n"
        + "<context id=\"" + id + "\"><context-name>ctx" + id + "</context-name>" + body + "</context>";
  }

  static String proxylet(String name, Class<?> c, String inner)
  {
    return "<proxylet><proxylet-name>" + name + "</proxylet-name><proxylet-class>" + c.getName()
        + "</proxylet-class>" + inner + "</proxylet>";
  }

  static String param(String tag, String name, String value)
  {
    return "<" + tag + "><param-name>" + name + "</param-name><param-value>" + value + "</param-value></" + tag + ">";
  }

  static Config config(String xml)
  {
    Properties p = new Properties();
    p.setProperty("mailAgent.pxlet", xml);
    return new Config(p);
  }

  static MailProxyletContainer load(String xml) throws ConfigException
  {
    MailProxyletContainer container = new MailProxyletContainer();
    container.load(config(xml), "mailAgent.pxlet");
    return container;
  }

  /** The names of the proxylets of the chain that match the tracker, in order, as the engine walks it. */
  static List<String> walk(MailProxyletChain chain, ProxyletStateTracker tracker, boolean withType)
  {
    List<String> names = new ArrayList<String>();
    while (chain.nextProxylet(tracker) != null)
    {
      MailProxyletEnv env = (MailProxyletEnv) chain.getProxyletEnv();
      names.add(env.getProxyletName() + (withType ? ":" + env.getMailProxyletType() : ""));
      chain.shift(tracker, 1);
    }
    return names;
  }

  @Test
  public void loadsTheChainsAndTheParameters() throws Exception
  {
    Probe.configs.clear();
    String xml = context("7", param("context-param", "p", "ctx") + param("context-param", "q", "ctx")
        + "<proxylet-chain-req>"
        + proxylet("replace", SmtpReplaceDomain.class, "") + proxylet("change", SmtpChangeRecipient.class, "")
        + proxylet("addPart", MailAddPart.class, "") + proxylet("probe", Probe.class, param("init-param", "q", "own"))
        + "</proxylet-chain-req><proxylet-chain-resp>" + proxylet("process", SmtpProcessServerResponse.class, "")
        + "</proxylet-chain-resp>");
    MailProxyletContainer container = load(xml);
    assertEquals("7", container.getMailProxyletContext().getId());
    MailRequestImpl tracker = new MailRequestImpl(new MailHeaderImpl());
    assertEquals(Arrays.asList("replace:0", "change:1", "addPart:2", "probe:3"), walk(container.getChain(0), tracker, true));
    tracker.initProxyletState();
    assertEquals(Arrays.asList("process:4"), walk(container.getChain(1), tracker, true));

    // init initialises the proxylets with their environments, then meets the licence check
    ConfigException e = assertThrows(ConfigException.class, () -> container.init(config(xml)));
    assertTrue(e.getMessage().contains("No valid licence"), e.getMessage());
    assertEquals(1, Probe.configs.size());
    ProxyletConfig c = Probe.configs.get(0);
    assertEquals("ctx", c.getStringParameter("p", null));
    assertEquals("own", c.getStringParameter("q", null));
    assertEquals("none", c.getStringParameter("r", "none"));
    assertEquals(container.getMailProxyletContext(), c.getProxyletContext());

    // a second load through the same parser reads the new context
    container.load(config(context("8", "")), "mailAgent.pxlet");
    assertEquals("8", container.getMailProxyletContext().getId());
  }

  @Test
  public void refusesABadContext()
  {
    String ok = proxylet("p", SmtpReplaceDomain.class, "");
    String[][] cases = {
        { context("0", ""), "Invalid context ID: 0" },
        { context("x", ""), "Invalid context ID: x" },
        { context("1", "<proxylet-chain-req>" + proxylet("p", ContextLoadTest.class, "") + "</proxylet-chain-req>"),
          "not an instance of Proxylet" },
        { context("1", "<proxylet-chain-req>" + proxylet("p", SmtpReplaceDomain.class, "").replace("SmtpReplaceDomain", "NoSuch")
            + "</proxylet-chain-req>"), "ClassNotFoundException" },
        { context("1", "<proxylet-chain-req>" + ok + ok + "</proxylet-chain-req>"), "Invalid proxylet name <p> for context: 1" },
        { context("1", "<proxylet-chain-resp>" + ok + "</proxylet-chain-resp>"),
          "Proxylet <p> is not a known instance of SMTP Response proxylet" },
        { context("1", "<proxylet-chain-req>" + proxylet("p", SmtpProcessServerResponse.class, "") + "</proxylet-chain-req>"),
          "Proxylet <p> is not a known instance of SMTP Request proxylet" },
        { context("1", "<proxylet-chain-req>" + ok.replace("</proxylet>", "<criterion><criterion-value><day>funday</day>"
            + "</criterion-value></criterion></proxylet>") + "</proxylet-chain-req>"), "Invalid criterion: Invalid day value: funday" },
        { context("1", "<proxylet-chain-req>" + ok.replace("</proxylet>", "<criterion><criterion-value><sender>a[</sender>"
            + "</criterion-value></criterion></proxylet>") + "</proxylet-chain-req>"), "Invalid criterion: Invalid regular expression: a[" },
        { context("1", "<proxylet-chain-req>" + ok.replace("</proxylet>", "<criterion><criterion-value><colour>red</colour>"
            + "</criterion-value></criterion></proxylet>") + "</proxylet-chain-req>"), "Invalid criterion value" },
        { context("1", "<proxylet-chain-req>" + ok.replace("</proxylet>", "<criterion><criterion-value><criterion-ref>later"
            + "</criterion-ref></criterion-value></criterion></proxylet>") + "</proxylet-chain-req>"), "Invalid reference value (later)" },
        { context("1", "<context-name>"), "XML Exception while parsing the context file" } };
    for (String[] c : cases)
    {
      ConfigException e = assertThrows(ConfigException.class, () -> load(c[0]), c[1]);
      assertTrue(e.getMessage().startsWith("Problem while loading the XML deployment file: "), e.getMessage());
      assertTrue(e.getMessage().contains(c[1]), e.getMessage());
    }
  }
}
