package com.caltarex.mail.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Job 2: with no proxylet, a whole session passes both ways unchanged. */
public class RelayTest
{
  static final String MESSAGE = "From: a@example.org\r\nTo: b@example.org\r\nSubject: hi\r\n\r\nHello\r\nBye";

  @Test
  public void relaysASessionUnchanged() throws Exception
  {
    try (TestMta mta = new TestMta(0);
        AgentHarness h = new AgentHarness(AgentHarness.relay(mta.getPort(), "", ""), "stack1");
        SmtpTestClient c = h.connect())
    {
      assertEquals(mta.greeting, c.reply());
      assertEquals(mta.replies.get("EHLO"), c.cmd("EHLO client.example"));
      assertEquals("250 2.1.0 Ok", c.cmd("MAIL FROM:<a@example.org>"));
      assertEquals("250 2.1.5 Ok", c.cmd("RCPT TO:<b@example.org>"));
      assertTrue(c.cmd("DATA").startsWith("354"));
      c.send(MESSAGE + "\r\n.");
      assertEquals("250 2.0.0 Ok: queued", c.reply());
      assertEquals("221 Bye", c.cmd("QUIT"));
      assertEquals(Arrays.asList("EHLO client.example", "MAIL FROM:<a@example.org>", "RCPT TO:<b@example.org>", "DATA", "QUIT"), mta.lines);
      assertEquals(Arrays.asList(MESSAGE), mta.messages);
    }
  }
}
