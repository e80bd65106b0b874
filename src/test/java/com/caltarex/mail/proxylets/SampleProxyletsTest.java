/*
 * Runs each sample proxylet through an AgentHarness that relays to a TestMta and drives it with an
 * SmtpTestClient. Each test checks both the replies the client got and what reached the MTA. agent
 * builds the relay configuration from request and response chain markup and passes stack1 to the
 * harness. session and send script the SMTP dialogue, and the messages the MTA stored are parsed
 * with JavaMail to check the rewritten MIME structure. The last test changes proxylet parameters
 * in place through reflection and checks that the next session uses the new values.
 */
package com.caltarex.mail.proxylets;

import static com.caltarex.mail.agent.AgentHarness.proxylet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.mail.agent.AgentHarness;
import com.caltarex.mail.agent.SmtpTestClient;
import com.caltarex.mail.agent.TestMta;
import com.caltarex.mail.agent.engine.MailProxyletContainer;
import com.caltarex.proxylet.engine.ProxyletChain;
import com.caltarex.proxylet.engine.ProxyletEnv;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.junit.jupiter.api.Test;

/** Jobs 13 to 20: each sample proxylet in its chain, client -> stack -> agent -> test MTA. */
public class SampleProxyletsTest
{
  /** Runs EHLO, MAIL and the RCPT lines; returns the replies the client got after the greeting. */
  static List<String> session(AgentHarness h, String... rcpts) throws Exception
  {
    try (SmtpTestClient c = h.connect())
    {
      // r[0] is the greeting and r[1] is the MAIL reply. The EHLO reply is not kept, so index 2
      // holds the first RCPT reply.
      String[] r = new String[rcpts.length + 2];
      r[0] = c.reply();
      c.cmd("EHLO client.example");
      r[1] = c.cmd("MAIL FROM:<a@example.org>");
      for (int i = 0; i < rcpts.length; i++)
        r[i + 2] = c.cmd("RCPT TO:<" + rcpts[i] + ">");
      // The QUIT reply is discarded, and the client is closed when the list is returned.
      c.cmd("QUIT");
      return Arrays.asList(r);
    }
  }

  static AgentHarness agent(TestMta mta, String req, String resp) throws Exception
  {
    // The MTA port goes into the relay settings, so the agent forwards to this TestMta.
    return new AgentHarness(AgentHarness.relay(mta.getPort(), req, resp), "stack1");
  }

  @Test
  public void changeRecipientRewritesEveryRcpt() throws Exception
  {
    try (TestMta mta = new TestMta(0);
        AgentHarness h = agent(mta, proxylet("chg", SmtpChangeRecipient.class, "smtpChangeRecipientPxl.recipient", "x@dest.example"), ""))
    {
      // Both RCPT lines reach the MTA carrying the one configured recipient, whatever the client
      // sent.
      session(h, "b@example.org", "c@other.example");
      assertEquals(Arrays.asList("EHLO client.example", "MAIL FROM:<a@example.org>", "RCPT TO:<x@dest.example>",
          "RCPT TO:<x@dest.example>", "QUIT"), mta.lines);
    }
  }

  @Test
  public void replaceDomainRewritesEveryRcptDomain() throws Exception
  {
    try (TestMta mta = new TestMta(0);
        AgentHarness h = agent(mta, proxylet("dom", SmtpReplaceDomain.class, "addDomain.domain", "example.net"), ""))
    {
      session(h, "b@example.org", "c@other.example");
      // Indexes 2 and 3 are the RCPT lines after EHLO and MAIL. Each keeps its local part and gets
      // the configured domain.
      assertEquals(Arrays.asList("RCPT TO:<b@example.net>", "RCPT TO:<c@example.net>"), mta.lines.subList(2, 4));
    }
  }

  @Test
  public void absorbRcptAnswersRefusesAndAborts() throws Exception
  {
    try (TestMta mta = new TestMta(0);
        AgentHarness h = agent(mta, proxylet("abs", SmtpAbsorbRcpTo.class, "smtpAbortRcpTo.recipient", "no@example.org"),
            proxylet("resp", SmtpProcessServerResponse.class)))
    {
      // Only the third RCPT reaches the MTA. The first two are answered inside the agent: the
      // configured recipient with 250, and the one with no @ with 550.
      List<String> r = session(h, "no@example.org", "nobody", "b@example.org");
      assertEquals(Arrays.asList("250 OK reve", "550 bad syntax checked by SmtpAbsorbRcpTo proxylet", "250 2.1.5 Ok"),
          r.subList(2, 5));
      assertEquals(Arrays.asList("EHLO client.example", "MAIL FROM:<a@example.org>", "RCPT TO:<b@example.org>", "QUIT"),
          mta.lines);
      try (SmtpTestClient c = h.connect())
      {
        c.reply();
        // The null reverse path is relayed and answered by the MTA. A sender with no @ gets no
        // reply line, so cmd returns null.
        assertEquals("250 2.1.0 Ok", c.cmd("MAIL FROM:<>"));
        assertNull(c.cmd("MAIL FROM:<nobody>"));
      }
    }
  }

  @Test
  public void serverResponsesRewritten() throws Exception
  {
    try (TestMta mta = new TestMta(0);
        AgentHarness h = agent(mta, proxylet("abs", SmtpAbsorbRcpTo.class, "smtpAbortRcpTo.recipient", "no@example.org"),
            proxylet("resp", SmtpProcessServerResponse.class) + proxylet("coucou", SmtpCoucouServerResponse.class)))
    {
      // The absorbed recipient now gets 250 OK dream instead of the 250 OK reve seen without the
      // coucou proxylet, so that reply is rewritten once more further along the response chain.
      assertEquals(Arrays.asList("220 incognito.com ESMTP", "250 2.1.0 Ok", "250 OK dream", "250 2.1.5 Ok"),
          session(h, "no@example.org", "b@example.org"));
    }
  }

  /** Sends each message in its own MAIL/RCPT/DATA; returns the replies to the ends of data. */
  static List<String> send(SmtpTestClient c, String... messages) throws Exception
  {
    // The replies to MAIL and RCPT are dropped; only the reply that follows the end of data is
    // kept for each message.
    List<String> r = new ArrayList<String>();
    for (String m : messages)
    {
      c.cmd("MAIL FROM:<a@example.org>");
      c.cmd("RCPT TO:<b@example.org>");
      assertTrue(c.cmd("DATA").startsWith("354"));
      // The message and the lone dot go in one send, and the end-of-data reply is read right after
      // it.
      c.send(m + "\r\n.");
      r.add(c.reply());
    }
    return r;
  }

  static MimeMessage mime(String s) throws Exception
  {
    // ISO-8859-1 hands JavaMail the stored text byte for byte.
    return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
  }

  static final String PLAIN = "From: a@example.org\r\nTo: b@example.org\r\nCc: c@example.org\r\nSubject: hi\r\n\r\nHello\r\nBye";

  @Test
  public void addPartMakesMultipart() throws Exception
  {
    try (TestMta mta = new TestMta(0); AgentHarness h = agent(mta, proxylet("add", MailAddPart.class), ""); SmtpTestClient c = h.connect())
    {
      c.reply();
      assertEquals(Arrays.asList("250 2.0.0 Ok: queued"), send(c, PLAIN));
      MimeMessage m = mime(mta.messages.get(0));
      assertEquals("hi", m.getSubject());
      // The original To and Cc are replaced by one fixed address with a display name.
      assertEquals("\"Les destinataires inconnus\" <unknown@recipients.example>", m.getHeader("To", ","));
      assertEquals("\"Les destinataires inconnus\" <unknown@recipients.example>", m.getHeader("Cc", ","));
      MimeMultipart mp = (MimeMultipart) m.getContent();
      assertTrue(m.getContentType().startsWith("multipart/mixed"), m.getContentType());
      assertEquals(3, mp.getCount());
      // The original text becomes the first part. The second part is the added text, which has a
      // non-ASCII char and is sent quoted-printable; the third is an attachment holding three
      // fixed bytes.
      assertEquals("Hello\r\nBye", mp.getBodyPart(0).getContent());
      assertEquals("Part ajout\u00e9 par la proxylet", mp.getBodyPart(1).getContent());
      assertEquals("quoted-printable", ((MimeBodyPart) mp.getBodyPart(1)).getEncoding());
      BodyPart att = mp.getBodyPart(2);
      assertEquals("attachment", att.getDisposition());
      assertEquals("foofilename.bar", att.getFileName());
      assertArrayEquals(new byte[] { (byte) 0xdc, (byte) 0xdd, (byte) 0xde }, att.getInputStream().readAllBytes());
    }
  }

  @Test
  public void rfc822RewritesMessages() throws Exception
  {
    // multi has two text parts. inner swaps the second part for a message/rfc822 part that has a
    // From and a Subject.
    String multi = "Content-Type: multipart/mixed; boundary=\"BB\"\r\n\r\n--BB\r\nContent-Type: text/plain\r\n\r\nfirst\r\n"
        + "--BB\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--BB--";
    String inner = multi.replace("text/plain\r\n\r\nsecond", "message/rfc822\r\n\r\nFrom: Inner <in@example.org>\r\nSubject: in\r\n\r\nbody");
    try (TestMta mta = new TestMta(0); AgentHarness h = agent(mta, proxylet("rfc", MailRfc822.class), ""); SmtpTestClient c = h.connect())
    {
      c.reply();
      // Three messages go through one session: plain, multipart, and multipart with a nested
      // message.
      send(c, "Subject: s\r\n\r\nHello", multi, inner);
      MimeMessage m = mime(mta.messages.get(0));
      // The addresses in the rewritten From and To are the envelope's MAIL and RCPT addresses
      // under a fixed display name, and the body is replaced.
      assertEquals("\"ProxyHacking\" <a@example.org>", m.getHeader("From", ","));
      assertEquals("\"ProxyHacking\" <b@example.org>", m.getHeader("To", ","));
      assertEquals("surcharge", ((String) m.getContent()).trim());
      MimeMultipart mp = (MimeMultipart) mime(mta.messages.get(1)).getContent();
      assertEquals(3, mp.getCount());
      // The first part's text is replaced and a third part is appended, while the second part is
      // kept.
      assertEquals("Part changed by MailRfc882 proxylet", mp.getBodyPart(0).getContent());
      assertEquals("second", mp.getBodyPart(1).getContent());
      assertEquals("Part added by MailRfc882 proxylet", mp.getBodyPart(2).getContent());
      mp = (MimeMultipart) mime(mta.messages.get(2)).getContent();
      MimeMessage in = (MimeMessage) mp.getBodyPart(1).getContent();
      // In the nested message only the From display name changes; the address and the body stay.
      assertEquals("\"Hihi2\" <in@example.org>", in.getHeader("From", ","));
      assertEquals("body", in.getContent());
    }
    // a single part, and an inner message with no From: both are handled and the chain goes on
    try (TestMta mta = new TestMta(0); AgentHarness h = agent(mta, proxylet("rfc", MailRfc822.class) + proxylet("add", MailAddPart.class), "");
        SmtpTestClient c = h.connect())
    {
      c.reply();
      // The first message is multi cut before its second part, so it has one part. The second
      // message is inner without its From line.
      send(c, multi.substring(0, multi.indexOf("--BB\r\nContent-Type: text/plain\r\n\r\nsecond")) + "--BB--",
          inner.replace("From: Inner <in@example.org>\r\n", ""));
      // The single part gains one more part. The message with no inner From still reaches
      // MailAddPart, which sets To.
      assertEquals(2, ((MimeMultipart) mime(mta.messages.get(0)).getContent()).getCount());
      assertEquals("\"Les destinataires inconnus\" <unknown@recipients.example>", mime(mta.messages.get(1)).getHeader("To", ","));
    }
  }

  @Test
  public void pseudoMtaAnswersAndRelays() throws Exception
  {
    Properties p = AgentHarness.relay(1, proxylet("pseudo", PseudoMTA.class), "");
    p.setProperty("mailAgent.mtaBanner", "220 pseudo.example ESMTP");
    try (AgentHarness h = new AgentHarness(p, "stack1"); SmtpTestClient c = h.connect())
    {
      // The greeting comes from the mailAgent.mtaBanner property, and EHLO is answered inside the
      // agent with a two-line reply.
      assertEquals("220 pseudo.example ESMTP", c.reply());
      assertEquals("250-OPTION1\r\n250 OK fume", c.cmd("EHLO client.example"));
      // While a TestMta listens on port 25, the message is relayed there unchanged. After that MTA
      // closes, the same send gets 550.
      try (TestMta mta = new TestMta(25))
      {
        assertEquals(Arrays.asList("250 OK transmis"), send(c, PLAIN));
        // The replace drops the space after the colon in the MTA's lines, so they compare with the
        // client's form.
        assertEquals("[MAIL FROM:<a@example.org>, RCPT TO:<b@example.org>]", mta.lines.subList(1, 3).toString().replace(": <", ":<"));
        assertEquals(PLAIN, mta.messages.get(0));
      }
      assertEquals(Arrays.asList("550 Plouf!"), send(c, PLAIN));
      // QUIT gets a custom reply, and the peer then closes the connection.
      assertEquals("250 mystifie", c.cmd("QUIT"));
      assertTrue(c.isClosedByPeer());
    }
  }

  @Test
  public void configEventRereadsParameters() throws Exception
  {
    String req = proxylet("abs", SmtpAbsorbRcpTo.class, "smtpAbortRcpTo.recipient", "no@example.org")
        + proxylet("chg", SmtpChangeRecipient.class, "smtpChangeRecipientPxl.recipient", "x@dest.example")
        + proxylet("dom", SmtpReplaceDomain.class, "addDomain.domain", "example.net");
    try (TestMta mta = new TestMta(0); AgentHarness h = agent(mta, req, proxylet("resp", SmtpProcessServerResponse.class)))
    {
      // The container comes from a private field of the agent. The environments come from
      // ProxyletChain's private array, in chain order: abs, chg, dom.
      MailProxyletContainer container = (MailProxyletContainer) AgentHarness.get(h.agent, "_proxyletContainer");
      Field f = ProxyletChain.class.getDeclaredField("proxyletEnvs");
      f.setAccessible(true);
      ProxyletEnv[] envs = (ProxyletEnv[]) f.get(container.getChain(0));
      envs[0].setParameter("smtpAbortRcpTo.recipient", "b@example.org");
      envs[1].setParameter("smtpChangeRecipientPxl.recipient", "y@dest.example");
      envs[2].setParameter("addDomain.domain", "changed.example");
      // With the new parameters, the first recipient is now the absorbed one and the formerly
      // absorbed one is relayed. Its RCPT carries chg's new recipient with dom's new domain.
      assertEquals(Arrays.asList("250 OK reve", "250 2.1.5 Ok"), session(h, "b@example.org", "no@example.org").subList(2, 4));
      assertEquals("RCPT TO:<y@changed.example>", mta.lines.get(2));
    }
  }
}
