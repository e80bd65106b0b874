package com.caltarex.mail.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.utils.ConfigException;
import com.caltarex.mail.agent.engine.MailProxyletContainer;
import com.caltarex.mail.proxylets.MailRfc822;
import com.caltarex.mux.MuxConnection;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.event.MailAbortEvent;
import com.caltarex.proxylet.mail.smtp.BufferedSmtpRequestProxylet;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;
import com.caltarex.proxylet.mail.smtp.event.SmtpTransactionEvent;
import com.caltarex.proxylet.mail.smtp.event.SmtpTransactionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** Jobs 3 to 10: the agent's own behaviour, through the stand-in stack, with a test MTA. */
public class AgentJobsTest
{
  /** A request proxylet that answers QUIT itself and counts its destroys. */
  public static class QuitAnswer implements BufferedSmtpRequestProxylet
  {
    static final AtomicInteger destroyed = new AtomicInteger();
    public void init(ProxyletConfig c) {}
    public void destroy() { destroyed.incrementAndGet(); }
    public String getProxyletInfo() { return "answers QUIT"; }
    public int accept(MailRequest r) { return 0; }
    public int doData(MailMessage m) { return 10001; }
    public int accept(SmtpRequest r) { return r.getCommandCode() == SmtpRequest.CommandCode.QUIT ? 3 : 0; }
    public int doRequest(SmtpRequest r)
    {
      SmtpResponse s = r.getSmtpResponse();
      s.setCode("221");
      s.setLine("Bye from proxylet", 0);
      return 10004;
    }
  }

  /** Records the transaction events of the context. */
  public static class Recorder implements SmtpTransactionListener
  {
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    static final Semaphore destroyed = new Semaphore(0);
    public void transactionCreated(SmtpTransactionEvent e) { events.add("created"); }
    public void transactionDestroyed(SmtpTransactionEvent e) { events.add("destroyed"); destroyed.release(); }
  }

  /** MailRfc822, recording the events its request listener gets. */
  public static class Rfc822Spy extends MailRfc822
  {
    static final List<ProxyletEvent> events = Collections.synchronizedList(new ArrayList<ProxyletEvent>());
    public void proxyletEvent(ProxyletEvent e) { events.add(e); super.proxyletEvent(e); }
  }

  static final String QUIT_PXLET = AgentHarness.proxylet("quit", QuitAnswer.class);

  /** Relay settings toward mtaPort with the request chain, and mailAgent.name=value overrides. */
  static Properties props(int mtaPort, String reqChain, String... kv)
  {
    Properties p = AgentHarness.relay(mtaPort, reqChain, "");
    for (int i = 0; i + 1 < kv.length; i += 2)
      p.setProperty("mailAgent." + kv[i], kv[i + 1]);
    return p;
  }

  static int counter(AgentHarness h, int i)
  {
    return h.agent.getCounters()[i];
  }

  /** EHLO, MAIL, RCPT, DATA and the message; returns the reply to the message. */
  static String mail(SmtpTestClient c, String message) throws Exception
  {
    c.cmd("EHLO client.example");
    c.cmd("MAIL FROM:<a@example.org>");
    c.cmd("RCPT TO:<b@example.org>");
    assertTrue(c.cmd("DATA").startsWith("354"));
    return c.cmd(message + "\r\n.");
  }

  @Test
  public void job3BannerModeAnswersItself() throws Exception
  {
    try (AgentHarness h = new AgentHarness(props(1, QUIT_PXLET, "mtaBanner", "220 agent.test ESMTP"), "s");
        SmtpTestClient c = h.connect())
    {
      assertEquals("220 agent.test ESMTP", c.reply());
      assertEquals("502 Command not implemented", c.cmd("NOOP"));
      assertEquals("500 Syntax error, command unrecognized", c.cmd("XYZZ"));
      assertEquals("221 Bye from proxylet", c.cmd("QUIT"));
      assertTrue(c.isClosedByPeer());
    }
  }

  @Test
  public void job4UnknownCommandsAbortedAbsorbedOrRelayed() throws Exception
  {
    int invalid = MailAgent.COUNT_INVALID_COMMAND;
    try (TestMta mta = new TestMta(0))
    {
      try (AgentHarness h = new AgentHarness(props(mta.getPort(), ""), "s"); SmtpTestClient c = h.connect())
      {
        c.reply();
        int before = counter(h, invalid);
        assertEquals("500 5.5.2 Error: command not recognized", c.cmd("XYZZ relayed"));
        assertEquals(before, counter(h, invalid));
      }
      try (AgentHarness h = new AgentHarness(props(mta.getPort(), "", "absorbUnknownCommand", "true"), "s");
          SmtpTestClient c = h.connect())
      {
        c.reply();
        int before = counter(h, invalid);
        c.send("XYZZ absorbed");
        assertEquals("250 Ok", c.cmd("NOOP"));
        assertEquals(before + 1, counter(h, invalid));
      }
      try (AgentHarness h = new AgentHarness(props(mta.getPort(), "", "abortOnUnknownCommand", "true"), "s");
          SmtpTestClient c = h.connect())
      {
        c.reply();
        int before = counter(h, invalid);
        c.send("XYZZ aborted");
        assertTrue(c.isClosedByPeer());
        // The stack's events come one at a time: a greeting to a new client means the line is done.
        try (SmtpTestClient c2 = h.connect())
        {
          assertEquals(mta.greeting, c2.reply());
        }
        assertEquals(before + 1, counter(h, invalid));
      }
      assertEquals(Arrays.asList("XYZZ relayed", "NOOP"), mta.lines);
    }
  }

  @Test
  public void job5AuthLinesAndBytesAfterStartTlsPassUntouched() throws Exception
  {
    // Unknown commands abort here, so any of these lines parsed as a command would close the client.
    try (TestMta mta = new TestMta(0);
        AgentHarness h = new AgentHarness(props(mta.getPort(), "", "abortOnUnknownCommand", "true"), "s");
        SmtpTestClient c = h.connect())
    {
      c.reply();
      c.cmd("EHLO client.example");
      assertEquals("334 VXNlcm5hbWU6", c.cmd("AUTH LOGIN"));
      assertEquals("334 UGFzc3dvcmQ6", c.cmd("dXNlcg=="));
      assertEquals("235 2.7.0 Authentication successful", c.cmd("cGFzcw=="));
      assertEquals("220 Ready to start TLS", c.cmd("STARTTLS"));
      byte[] raw = { 0x16, 3, 1, 0, 5, 'X', 'Y', 'Z', 'Z', '\r', '\n', 1, 2 };
      c.sendRaw(raw);
      assertArrayEquals(raw, c.readRaw(raw.length));
      assertArrayEquals(raw, mta.raw.toByteArray());
      assertEquals(Arrays.asList("EHLO client.example", "AUTH LOGIN", "dXNlcg==", "cGFzcw==", "STARTTLS"), mta.lines);
    }
  }

  @Test
  public void job6TooBigMessageIsRelayedUnparsed() throws Exception
  {
    StringBuilder b = new StringBuilder("Subject: big\r\n\r\n");
    for (int i = 0; i < 500; i++)
      b.append("line ").append(i).append(" of a message beyond the SIZE that the MTA announces\r\n");
    String big = b.append("end").toString();
    // MailRfc822 would replace the body of a parsed message by "surcharge".
    try (TestMta mta = new TestMta(0);
        AgentHarness h = new AgentHarness(props(mta.getPort(), AgentHarness.proxylet("rfc", MailRfc822.class)), "s");
        SmtpTestClient c = h.connect())
    {
      mta.replies.put("EHLO", "250-mta.test\r\n250 SIZE 15000");
      c.reply();
      int before = counter(h, MailAgent.COUNT_TOO_BIG_MSG);
      assertEquals("250 2.0.0 Ok: queued", mail(c, big));
      assertEquals(Arrays.asList(big), mta.messages);
      assertEquals(before + 1, counter(h, MailAgent.COUNT_TOO_BIG_MSG));
    }
  }

  @Test
  public void job7CountersAndTheirReset() throws Exception
  {
    try (TestMta mta = new TestMta(0); AgentHarness h = new AgentHarness(props(mta.getPort(), ""), "s"))
    {
      int[] before = h.agent.getCounters().clone();
      try (SmtpTestClient c = h.connect())
      {
        c.reply();
        mail(c, RelayTest.MESSAGE);
        assertEquals("221 Bye", c.cmd("QUIT"));
        assertTrue(c.isClosedByPeer());
      }
      try (SmtpTestClient c2 = h.connect())
      {
        // Events come one at a time: once c2 is greeted, the close of the first session is counted.
        c2.reply();
        int[] n = h.agent.getCounters();
        assertEquals(1, n[MailAgent.COUNT_MAIL_CLIENT_NUMBER]);
        assertEquals(1, n[MailAgent.COUNT_STACK_NUMBER]);
        assertEquals(before[MailAgent.COUNT_FWD_MSG] + 1, n[MailAgent.COUNT_FWD_MSG]);
        assertEquals(before[MailAgent.COUNT_CNX_CLOSED] + 1, n[MailAgent.COUNT_CNX_CLOSED]);
        h.agent.commandEvent(1, null, null);
        assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 0, 0, 0 }, h.agent.getCounters());
      }
    }
  }

  @Test
  public void job8HotReconfiguration() throws Exception
  {
    try (TestMta mta = new TestMta(0); TestMta mta2 = new TestMta(0);
        AgentHarness h = new AgentHarness(props(mta.getPort(), ""), "s"))
    {
      mta2.greeting = "220 second.mta";
      h.config.setProperty("mailAgent.mtaPort", String.valueOf(mta2.getPort()));
      try (SmtpTestClient c = h.connect())
      {
        assertEquals("220 second.mta", c.reply());
      }
      h.config.setProperty("mailAgent.mtaBanner", "220 agent.banner");
      assertEquals(Boolean.TRUE, container(h).getMailProxyletContext().getAttribute("asMTA"));
      try (SmtpTestClient c = h.connect())
      {
        assertEquals("220 agent.banner", c.reply());
      }
      String xml = AgentHarness.context(QUIT_PXLET, "");
      ConfigException e = assertThrows(ConfigException.class, () -> h.config.setProperty("mailAgent.pxlet", xml));
      assertTrue(e.getMessage().startsWith("Cannot create Container:"), e.getMessage());
      // Behind the licence check, as AgentHarness.behindLicence goes on.
      AgentHarness.set(h.agent, "_proxyletEngine", container(h).getMailProxyletEngine());
      assertEquals(Boolean.TRUE, container(h).getMailProxyletContext().getAttribute("asMTA"));
      try (SmtpTestClient c = h.connect())
      {
        assertEquals("220 agent.banner", c.reply());
        assertEquals("221 Bye from proxylet", c.cmd("QUIT"));
      }
    }
  }

  static MailProxyletContainer container(AgentHarness h) throws Exception
  {
    return (MailProxyletContainer) AgentHarness.get(h.agent, "_proxyletContainer");
  }

  @Test
  public void job9TransactionListenersAndAbortEvents() throws Exception
  {
    Recorder.events.clear();
    Recorder.destroyed.drainPermits();
    Rfc822Spy.events.clear();
    Properties p = props(0, AgentHarness.proxylet("rfc", Rfc822Spy.class));
    p.setProperty("mailAgent.pxlet", p.getProperty("mailAgent.pxlet").replace("</context-name>",
        "</context-name><smtp-transaction-listener>" + Recorder.class.getName() + "</smtp-transaction-listener>"));
    try (TestMta mta = new TestMta(0))
    {
      p.setProperty("mailAgent.mtaPort", String.valueOf(mta.getPort()));
      try (AgentHarness h = new AgentHarness(p, "s"))
      {
        try (SmtpTestClient c = h.connect())
        {
          c.reply();
          assertEquals(Arrays.asList("created"), Recorder.events);
          assertEquals("221 Bye", c.cmd("QUIT"));
          assertTrue(Recorder.destroyed.tryAcquire(5, TimeUnit.SECONDS));
        }
        int aborted = counter(h, MailAgent.COUNT_CNX_ABORTED);
        try (SmtpTestClient c = h.connect())
        {
          c.reply();
          c.cmd("EHLO client.example");
          c.cmd("MAIL FROM:<a@example.org>");
          c.cmd("RCPT TO:<b@example.org>");
          assertTrue(c.cmd("DATA").startsWith("354"));
          c.send("Subject: cut\r\n\r\npart of a body");
        }
        assertTrue(Recorder.destroyed.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("created", "destroyed", "created", "destroyed"), Recorder.events);
        assertEquals(1, Rfc822Spy.events.size());
        assertTrue(Rfc822Spy.events.get(0) instanceof MailAbortEvent);
        assertEquals(aborted + 1, counter(h, MailAgent.COUNT_CNX_ABORTED));
      }
    }
  }

  @Test
  public void job10StackListAndDestroy() throws Exception
  {
    AgentHarness h = new AgentHarness(props(1, QUIT_PXLET, "stack", "stackA stackB"), "other");
    assertEquals(-1, h.port);
    assertTrue(new MuxConnection(h.agent, 266, "stackB").open());
    int destroyed = QuitAnswer.destroyed.get();
    h.close();
    assertEquals(destroyed + 1, QuitAnswer.destroyed.get());
  }
}
