/*
 * Builds a context whose request chain holds Probe proxylets, each guarded by one criterion, then
 * advances a single SMTP transaction step by step and checks which probes a walk of the chain
 * reaches. The helpers p and chain wrap criterion markup into proxylet and context markup and load
 * it through ContextLoadTest. The transaction is shared by every step, so each assertion sees the
 * state left by all earlier commands. A second test builds calendar criteria from the current
 * date, and a third calls excludes directly on triples of criteria.
 */
package com.caltarex.mail.agent.engine;

import static com.caltarex.mail.agent.engine.ContextLoadTest.walk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.mail.agent.engine.ContextLoadTest.Probe;
import com.caltarex.mail.agent.engine.criterion.ClientIpCriterion;
import com.caltarex.mail.agent.engine.criterion.ContentTypeCriterion;
import com.caltarex.mail.agent.engine.criterion.RecipientCriterion;
import com.caltarex.mail.agent.engine.criterion.Rfc822HeaderCriterion;
import com.caltarex.mail.agent.engine.criterion.SenderCriterion;
import com.caltarex.mail.impl.MailHeaderImpl;
import com.caltarex.mail.impl.MailRequestImpl;
import com.caltarex.mail.smtp.impl.SmtpModelTest;
import com.caltarex.mail.smtp.impl.SmtpTransactionImpl;
import com.caltarex.proxylet.engine.criterion.Criterion;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.jupiter.api.Test;

/** Job 12: the criteria of a context pick the proxylets that run for a session, walked as the engine walks a chain. */
public class CriterionTest
{
  /**
   * Puts the criterion body inside criterion-value markup and makes a Probe proxylet with that
   * name; the expected walk results below are lists of these names.
   */
  static String p(String name, String criterion)
  {
    return ContextLoadTest.proxylet(name, Probe.class, "<criterion><criterion-value>" + criterion + "</criterion-value></criterion>");
  }

  /**
   * Appends the proxylets to the context body inside one request chain element, loads the context
   * and returns its chain 0.
   */
  static MailProxyletChain chain(String id, String contextBody, String proxylets) throws Exception
  {
    return ContextLoadTest.load(ContextLoadTest.context(id, contextBody + "<proxylet-chain-req>" + proxylets + "</proxylet-chain-req>")).getChain(0);
  }

  @Test
  public void criteriaFollowTheSession() throws Exception
  {
    // Most passing probes have a twin whose name ends in No and whose pattern fails; the
    // context-level criterion fromA is used by reference in both ref and and.
    MailProxyletChain chain = chain("12",
        "<context-criterion><criterion-name>fromA</criterion-name><criterion-value><sender>a@x\\.org</sender>"
            + "</criterion-value></context-criterion>",
        p("ref", "<criterion-ref>fromA</criterion-ref>") + p("senderNo", "<sender>z@.*</sender>")
            + p("rcpt", "<recipient>b@.*</recipient>") + p("rcptNo", "<recipient>d@.*</recipient>")
            + p("ip", "<client-ip>127\\.0\\.0\\.\\d+</client-ip>") + p("ipNo", "<client-ip>10\\..*</client-ip>")
            + p("and", "<and><criterion-ref>fromA</criterion-ref><recipient>c@z\\.org</recipient></and>")
            + p("andNo", "<and><sender>a@x\\.org</sender><recipient>d@.*</recipient></and>")
            + p("or", "<or><sender>z</sender><client-ip>127.*</client-ip></or>") + p("orNo", "<or><sender>z</sender><sender>y</sender></or>")
            + p("not", "<not><sender>z@.*</sender></not>") + p("all", "<all/>") + p("none", "<not><all/></not>")
            + p("hdr", "<rfc822-hdr name=\"Subject\">hello.*</rfc822-hdr>") + p("hdrNo", "<rfc822-hdr name=\"Subject\">bye</rfc822-hdr>")
            + p("ct", "<content-type name=\"mime-type\">text/.*</content-type>")
            + p("charset", "<content-type name=\"charset\">utf-8</content-type>"));
    // Seventeen probes are declared but only sixteen are kept, so one criterion is already false
    // when the chain is loaded, before any session exists.
    assertEquals(16, chain.getSize(), "the proxylet whose criterion is false is left out");
    SmtpTransactionImpl t = new SmtpTransactionImpl(8192);
    // The client-ip criteria match this remote address, so ip and the client-ip branch of or pass
    // from the first walk on.
    t.setRemoteAddr("127.0.0.1");
    SmtpModelTest.requests(t, "EHLO client.example\r\n");
    // After EHLO alone no sender, recipient or header is known. Only ip, or, not (no sender
    // matches z) and all pass.
    assertEquals(Arrays.asList("ip", "or", "not", "all"), walk(chain, SmtpModelTest.requests(t, "NOOP\r\n").get(0), false));
    SmtpModelTest.requests(t, "MAIL FROM:<a@x.org>\r\n");
    // ref is now listed first because the walk follows chain order, not the order in which
    // criteria became true.
    assertEquals(Arrays.asList("ref", "ip", "or", "not", "all"), walk(chain, SmtpModelTest.requests(t, "NOOP\r\n").get(0), false));
    // every RCPT of the transaction counts, the first one too
    SmtpModelTest.requests(t, "RCPT TO:<b@y.org>\r\nRCPT TO:<c@z.org>\r\n");
    // rcpt matches the first recipient, and and holds because fromA matches and the second
    // recipient matches exactly. rcptNo and andNo still fail, since no recipient starts with d.
    assertEquals(Arrays.asList("ref", "rcpt", "ip", "and", "or", "not", "all"),
        walk(chain, SmtpModelTest.requests(t, "DATA\r\n").get(0), false));
    // the message header, as MailAgent.process822HeaderSection sets it
    MailHeaderImpl header = new MailHeaderImpl();
    // The blank line closes the header section; there is no body.
    byte[] h = "Subject: hello world\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n".getBytes();
    header.setData(h, 0, h.length);
    // The header is both stored as a transaction attribute and carried by the request, so the
    // header and content-type probes can pass on this last walk.
    t.setAttribute("%HEADER", header);
    MailRequestImpl req = new MailRequestImpl(header);
    req.setTransaction(t);
    // hdr matches the Subject prefix, ct matches the mime type, and charset matches the charset
    // parameter of the same Content-Type line; hdrNo still fails.
    assertEquals(Arrays.asList("ref", "rcpt", "ip", "and", "or", "not", "all", "hdr", "ct", "charset"), walk(chain, req, false));
  }

  @Test
  public void calendarCriteriaFollowTheClock() throws Exception
  {
    String[] days = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };
    Calendar now = Calendar.getInstance();
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Monday is 2, which gives (2+5)%7 = 0;
    // Sunday is 1, which gives 6.
    int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 = Monday
    // This is a range from tomorrow round to yesterday covering the six other days: on a Monday,
    // day 0, it is tue-sun.
    String notToday = days[(day + 1) % 7] + "-" + days[(day + 6) % 7];
    MailProxyletChain chain = chain("13", "",
        p("now", "<and><day>" + days[day] + "</day><date>" + now.get(Calendar.DAY_OF_MONTH) + "</date><month>"
            + (now.get(Calendar.MONTH) + 1) + "</month><time>00:00-23:59</time></and>")
            + p("otherDays", "<day>" + notToday + "</day>") + p("otherMonths", "<not><month>" + (now.get(Calendar.MONTH) + 1) + "</month></not>")
            + p("from", "<from><date>1</date></from>") + p("until", "<until><month>dec</month></until>")
            + p("notFrom", "<not><from><time>00:00</time></from></not>"));
    // The header is empty and the transaction is fresh, so only the clock can make these criteria
    // true.
    MailRequestImpl req = new MailRequestImpl(new MailHeaderImpl());
    req.setTransaction(new SmtpTransactionImpl(8192));
    // now matches every field of today. from and until hold on this date, while otherDays,
    // otherMonths and notFrom fail; notFrom fails because the current time is from 00:00 onward.
    assertEquals(Arrays.asList("now", "from", "until"), walk(chain, req, false));
  }

  /** A criterion excludes one whose pattern it does not hold, and never itself or a pattern it holds. */
  @Test
  public void criteriaExcludeOnlyPatternsTheyDoNotHold() throws Exception
  {
    // In each row the second pattern is looser, so whatever the first matches also matches it. The
    // third pattern matches nothing the first does.
    Criterion[][] triples = {
        { new SenderCriterion("a@x\\.org"), new SenderCriterion("x\\.org"), new SenderCriterion("b@y\\.org") },
        { new RecipientCriterion("a@x\\.org"), new RecipientCriterion("x\\.org"), new RecipientCriterion("b@y\\.org") },
        { new ClientIpCriterion("127\\.0\\.0\\.1"), new ClientIpCriterion("127"), new ClientIpCriterion("10\\..*") },
        { new Rfc822HeaderCriterion("Subject", "hello world"), new Rfc822HeaderCriterion("Subject", "hello"),
            new Rfc822HeaderCriterion("Subject", "bye") },
        { new ContentTypeCriterion("mime-type", "text/plain"), new ContentTypeCriterion("mime-type", "text"),
            new ContentTypeCriterion("mime-type", "image/png") } };
    // Each row is checked three ways: against itself, against its looser pattern and against its
    // disjoint pattern.
    for (Criterion[] c : triples)
    {
      assertFalse(c[0].excludes(c[0]), c[0] + " excludes itself");
      assertFalse(c[0].excludes(c[1]), c[0] + " excludes " + c[1]);
      assertTrue(c[0].excludes(c[2]), c[0] + " does not exclude " + c[2]);
    }
  }
}
