/*
 * Feeds raw client and server chunks through a transaction's Traffic objects to build
 * SmtpRequestImpl and SmtpResponseImpl objects. It then checks the parsed commands, the attributes
 * stored on the transaction and the text rendered after changes. requests is also used by other
 * tests to advance a shared transaction. Parsing has side effects: MAIL, RCPT, AUTH and EHLO
 * replies leave attributes on the transaction and later commands reset them, so the order of calls
 * matters.
 */
package com.caltarex.mail.smtp.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.mail.impl.MailTransactionImpl.Traffic;
import com.caltarex.proxylet.mail.smtp.SmtpRequest.CommandCode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 22: SMTP requests and responses built from a transaction's traffic, as MailAgent builds them. */
public class SmtpModelTest
{
  /** One request per line of the client's chunk, as MailAgent.handleSmtpRequest builds them. */
  public static List<SmtpRequestImpl> requests(SmtpTransactionImpl t, String lines)
  {
    byte[] b = lines.getBytes();
    Traffic traffic = t.getClientTraffic();
    // Each call replaces the traffic's data with this chunk, and purgeData at the end clears it
    // before the next chunk.
    traffic.setOriginalData(b, 0, b.length);
    traffic.startLineParsing(true);
    List<SmtpRequestImpl> list = new ArrayList<SmtpRequestImpl>();
    // One request is made for each line that hasMoreLine reports; each constructor reads its
    // command from the transaction.
    while (traffic.hasMoreLine())
      list.add(new SmtpRequestImpl(t));
    traffic.purgeData();
    return list;
  }

  /** One response per final reply line of the server's chunk, as MailAgent.handleSmtpResponse builds them. */
  static List<SmtpResponseImpl> responses(SmtpTransactionImpl t, String lines)
  {
    byte[] b = lines.getBytes();
    Traffic traffic = t.getServerTraffic();
    traffic.setOriginalData(b, 0, b.length);
    traffic.startLineParsing(true);
    List<SmtpResponseImpl> list = new ArrayList<SmtpResponseImpl>();
    while (traffic.hasMoreLine())
    {
      // getLineOffset can index b because the traffic holds b from offset 0. A '-' at the fourth
      // char marks a continuation line, so only the final line, with a space there, closes a
      // reply; for 250-a, 250-b, 250 c only the third line makes a response.
      if (b[traffic.getLineOffset() + 3] == '-')
        continue;
      list.add(new SmtpResponseImpl(t));
      // Parsing restarts after each reply, so in the two-reply chunk below the 354 response
      // renders as its own line alone.
      traffic.startLineParsing(false);
    }
    traffic.purgeData();
    return list;
  }

  static String data(SmtpRequestImpl r)
  {
    // Request data starts at offset 0, while response data is read from getDataOffset.
    return new String(r.getData(), 0, r.getDataLen());
  }

  static String data(SmtpResponseImpl r)
  {
    return new String(r.getData(), r.getDataOffset(), r.getDataLen());
  }

  @Test
  public void parsesRequestsAndRendersAlteredOnes()
  {
    SmtpTransactionImpl t = new SmtpTransactionImpl(8192);
    // The chunk covers a lower-case command, parameters after the path, a path without brackets, a
    // name with an address, and the unknown verb XYZW.
    List<SmtpRequestImpl> r = requests(t, "EHLO client.example\r\nMAIL FROM:<a@x.org> SIZE=1234 BODY=8BITMIME\r\n"
        + "RCPT TO:<b@y.org>\r\nrcpt to:c@z.org NOTIFY=NEVER\r\nAUTH PLAIN dGVzdA==\r\nVRFY Joe <j@x.org>\r\nXYZW\r\n");
    CommandCode[] codes = new CommandCode[r.size()];
    for (int i = 0; i < codes.length; i++)
      codes[i] = r.get(i).getCommandCode();
    assertEquals(Arrays.asList(CommandCode.EHLO, CommandCode.MAIL_FROM, CommandCode.RCPT_TO, CommandCode.RCPT_TO,
        CommandCode.AUTH, CommandCode.VRFY, null), Arrays.asList(codes));
    assertNull(t.getCommandCode(), "an unknown command leaves no code on the transaction");
    assertEquals("client.example", r.get(0).getCommandParameters());
    // The command name includes FROM and the colon, not just the verb.
    assertEquals("MAIL FROM:", r.get(1).getCommandName());

    SmtpCommand mail = (SmtpCommand) r.get(1).getCommandParameters();
    assertEquals("a@x.org", mail.getReversePath());
    assertEquals("1234", mail.getMailParameter("SIZE"));
    assertEquals("8BITMIME", mail.getMailParameter("BODY"));
    // The SIZE parameter of MAIL sets the expected message length on the transaction.
    assertEquals(1234, t.getMsgLength());
    SmtpCommand rcpt = (SmtpCommand) r.get(3).getCommandParameters();
    assertEquals("c@z.org", rcpt.getForwardPath());
    assertEquals("NOTIFY=NEVER", rcpt.getRcptParameters());
    SmtpCommand auth = (SmtpCommand) r.get(4).getCommandParameters();
    assertEquals("PLAIN", auth.getMechanism());
    assertEquals("dGVzdA==", auth.getInitialResponse());
    SmtpCommand vrfy = (SmtpCommand) r.get(5).getCommandParameters();
    assertEquals("Joe", vrfy.getUserName());
    assertEquals("j@x.org", vrfy.getEmailAddress());

    assertSame(mail, t.getAttribute("%MAIL"));
    // %RCPT lists both RCPT commands in order, and %MAIL and %AUTH hold the very objects the
    // requests return.
    assertEquals(Arrays.asList(r.get(2).getCommandParameters(), rcpt), t.getAttribute("%RCPT"));
    assertSame(auth, t.getAttribute("%AUTH"));

    // altered requests are rendered anew
    ((SmtpCommand) r.get(2).getCommandParameters()).setForwardPath("d@w.org");
    assertTrue(r.get(2).isAltered());
    // Once the path changes, the request renders in full form, with brackets and CRLF.
    assertEquals("RCPT TO:<d@w.org>\r\n", data(r.get(2)));
    rcpt.setRcptParameters(null);
    // Clearing the parameters drops NOTIFY, and the path that had no brackets gains them.
    assertEquals("RCPT TO:<c@z.org>\r\n", data(r.get(3)));
    r.get(0).setParameters("other.example");
    assertEquals("EHLO other.example\r\n", data(r.get(0)));
    auth.setInitialResponse("eHl6");
    assertEquals("AUTH PLAIN eHl6\r\n", data(r.get(4)));

    // a new MAIL FROM drops the recipients, RSET drops the attributes
    requests(t, "MAIL FROM:<e@x.org>\r\n");
    assertNull(t.getAttribute("%RCPT"));
    assertEquals("e@x.org", ((SmtpCommand) t.getAttribute("%MAIL")).getReversePath());
    assertEquals(CommandCode.RSET, requests(t, "RSET\r\n").get(0).getCommandCode());
    assertNull(t.getAttribute("%MAIL"));

    // the null reverse path and a local mailbox lose their brackets, and keep them once when rendered
    SmtpCommand bounce = (SmtpCommand) requests(t, "MAIL FROM:<> SIZE=10\r\n").get(0).getCommandParameters();
    // The null reverse path parses to an empty string, and its SIZE is still read.
    assertEquals("", bounce.getReversePath());
    assertEquals("10", bounce.getMailParameter("SIZE"));
    SmtpRequestImpl post = requests(t, "RCPT TO:<postmaster>\r\n").get(0);
    ((SmtpCommand) post.getCommandParameters()).setRcptParameters(null);
    // A mailbox with no domain comes out with one pair of brackets, not two.
    assertEquals("RCPT TO:<postmaster>\r\n", data(post));
  }

  @Test
  public void parsesResponsesAndRendersAlteredOnes()
  {
    SmtpTransactionImpl t = new SmtpTransactionImpl(8192);
    requests(t, "EHLO client.example\r\n");
    // The three lines of an EHLO reply make one response of three lines, with the final line at
    // index 2.
    List<SmtpResponseImpl> ehlo = responses(t, "250-mta.test\r\n250-SIZE 100000\r\n250 8BITMIME\r\n");
    assertEquals(1, ehlo.size());
    SmtpResponseImpl resp = ehlo.get(0);
    assertEquals("250", resp.getCode());
    assertEquals(3, resp.getNumberOfLines());
    assertEquals("8BITMIME", resp.getLine(2));
    // The response is tied to the request last parsed on the transaction, here EHLO.
    assertSame(t.getSmtpRequest(), resp.getSmtpRequest());
    // The SIZE keyword's value becomes the maximum message length, and each keyword is recorded in
    // the %EHLO map.
    assertEquals(100000, t.getAttribute("%SIZE"));
    assertEquals(100000, t.getMaxMsgLength());
    assertEquals(Boolean.TRUE, ((HashMap<?, ?>) t.getAttribute("%EHLO")).get("8BITMIME"));
    assertEquals("250-mta.test\r\n250-SIZE 100000\r\n250 8BITMIME\r\n", data(resp));
    resp.setLine("relay.test", 0);
    resp.setCode("251");
    assertTrue(resp.isAltered());
    // The new code lands on every line, and each line keeps its dash or space.
    assertEquals("251-relay.test\r\n251-SIZE 100000\r\n251 8BITMIME\r\n", data(resp));

    // two replies in one chunk make two responses
    requests(t, "NOOP\r\nDATA\r\n");
    List<SmtpResponseImpl> two = responses(t, "250 Ok\r\n354 Go on\r\n");
    assertEquals(2, two.size());
    assertEquals("354", two.get(1).getCode());
    assertEquals("Go on", two.get(1).getLine(0));
    assertEquals("354 Go on\r\n", data(two.get(1)));

    // EXPN lines altered through their command objects
    requests(t, "EXPN staff\r\n");
    // Each EXPN line parses to a command object with a user name and an address. Changing a field
    // rewrites only that part of its line.
    SmtpResponseImpl expn = responses(t, "250-Ann <a@x.org>\r\n250 Bob <b@x.org>\r\n").get(0);
    ((SmtpCommand) expn.getServerResponse(0)).setEmailAddress("ann@y.org");
    ((SmtpCommand) expn.getServerResponse(1)).setUserName("Rob");
    assertEquals("250-Ann <ann@y.org>\r\n250 Rob <b@x.org>\r\n", data(expn));
  }

  /** A reply split over two reads is queued whole, also after a purge, when it outgrows the buffer left from before. */
  @Test
  public void trafficQueuesASplitReplyAfterAPurge()
  {
    Traffic traffic = new SmtpTransactionImpl(8192).getServerTraffic();
    // n = 10 gives a first line of 16 bytes and n = 600 gives one of 606 bytes. The second pass
    // therefore needs more room than the first pass used, after its purge.
    for (int n : new int[] { 10, 600 })
    {
      String first = "250-" + "x".repeat(n) + "\r\n", rest = "250 end\r\n";
      traffic.setOriginalData(first.getBytes(), 0, first.length());
      // addData appends the rest of the reply to the data set above, and the offset and length
      // then span both reads.
      assertTrue(traffic.addData(rest.getBytes(), 0, rest.length()));
      assertEquals(first + rest, new String(traffic.getData(), traffic.getOffset(), traffic.getLength()));
      traffic.purgeData();
    }
  }
}
