/*
 * Runs MailClient against a TestMta on a free local port and compares the commands and message
 * text the server received. It then checks how each refusal or connection failure maps to an
 * SmtpException code and message. The client helper sets only the server and the HELO domain, so
 * the sender and recipients come from the message header unless they are set on the client. One
 * TestMta serves several sends, so its lines and messages lists grow unless cleared.
 */
package com.caltarex.mail.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caltarex.mail.agent.TestMta;
import com.caltarex.mail.impl.MailMessageImpl;
import com.caltarex.proxylet.mail.smtp.SmtpException;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Jobs 23 and 24: MailClient sends a message to an SMTP server; with a component id it meets the licence check. */
public class MailClientTest
{
  /**
   * The header has a From with a display name, a To and a Cc, and the body has two lines; no Bcc
   * header is present.
   */
  static final String MESSAGE = "From: \"Ann\" <a@x.org>\r\nTo: b@y.org\r\nCc: c@y.org\r\nSubject: hi\r\n\r\nHello\r\nBye";

  static MailClient client(int port)
  {
    MailClient c = new MailClient();
    c.setServer("127.0.0.1", port);
    c.setClientDomainName("client.test");
    return c;
  }

  @Test
  public void sendsToTheServer() throws Exception
  {
    try (TestMta mta = new TestMta(0))
    {
      MailMessageImpl msg = new MailMessageImpl(MESSAGE.getBytes());
      client(mta.getPort()).send(msg);
      // The client greets with HELO, sends only the bare address from From, and sends Cc before
      // To. The stored message equals MESSAGE exactly.
      assertEquals(Arrays.asList("HELO client.test", "MAIL FROM: <a@x.org>", "RCPT TO: <c@y.org>", "RCPT TO: <b@y.org>",
          "DATA", "QUIT"), mta.lines);
      assertEquals(Arrays.asList(MESSAGE), mta.messages);

      // the originator and the added recipients replace those of the header
      mta.lines.clear();
      MailClient c = client(mta.getPort());
      c.setOriginator("o@x.org");
      c.addRecipient("r1@y.org");
      c.addRecipient("r2@y.org");
      c.send(msg);
      assertEquals(Arrays.asList("HELO client.test", "MAIL FROM: <o@x.org>", "RCPT TO: <r1@y.org>", "RCPT TO: <r2@y.org>",
          "DATA", "QUIT"), mta.lines);
      assertEquals(Arrays.asList(MESSAGE, MESSAGE), mta.messages);

      // a greeting on two lines, and a body line that is a lone dot, which goes out doubled
      mta.greeting = "220-mta.test\r\n220 ESMTP";
      client(mta.getPort()).send(new MailMessageImpl((MESSAGE + "\r\n.\r\nEnd").getBytes()));
      // Index 2 is the third message sent on this MTA. The body line holding a lone dot arrives as
      // two dots, following SMTP dot-stuffing.
      assertEquals(MESSAGE + "\r\n..\r\nEnd", mta.messages.get(2));
    }
  }

  static void refused(int code, String message, MailClient client, String mail) throws Exception
  {
    // assertThrows returns the thrown exception, so its code and its text can both be checked.
    SmtpException e = assertThrows(SmtpException.class, () -> client.send(new MailMessageImpl(mail.getBytes())));
    assertEquals(code, e.getErrorCode(), e.toString());
    assertEquals(message, e.getMessage());
  }

  @Test
  public void refusalsAndFailuresAreSmtpExceptions() throws Exception
  {
    int closed;
    // The socket is opened on a free port and closed at once, which leaves a port with no
    // listener, so the connect fails with ERR_IO.
    try (ServerSocket s = new ServerSocket(0))
    {
      closed = s.getLocalPort();
    }
    refused(SmtpException.ERR_IO, "127.0.0.1:" + closed, client(closed), MESSAGE);
    MailClient unknown = client(25);
    // setServer with only a host keeps port 25 from client(25), as the expected message shows. The
    // .invalid top-level domain is reserved and never resolves.
    unknown.setServer("no-such-host.invalid");
    refused(SmtpException.ERR_HOST, "no-such-host.invalid:25", unknown, MESSAGE);
    try (TestMta mta = new TestMta(0))
    {
      // With no From header and no originator set, the client refuses with its own text instead of
      // a server reply; the next line does the same when there is no To.
      refused(SmtpException.ERR_MAIL_FROM, "From: missing", client(mta.getPort()), "To: b@y.org\r\n\r\nHello");
      refused(SmtpException.ERR_RCPT_TO, "RcptTo: missing", client(mta.getPort()), "From: a@x.org\r\n\r\nHello");
      // From here on, TestMta answers the named command with the given reply, and that reply
      // becomes the exception message.
      mta.replies.put("RCPT", "550 5.1.1 No such user");
      refused(SmtpException.ERR_RCPT_TO, "550 5.1.1 No such user", client(mta.getPort()), MESSAGE);
      // The RCPT entry stays in the map, but HELO now fails first.
      mta.replies.put("HELO", "501 Syntax");
      refused(SmtpException.ERR_HELO, "501 Syntax", client(mta.getPort()), MESSAGE);
      mta.greeting = "554 No service";
      refused(SmtpException.ERR_CONNECT, "554 No service", client(mta.getPort()), MESSAGE);
      // Every refused attempt stopped before DATA, so nothing was stored.
      assertEquals(0, mta.messages.size());
    }
  }

  @Test
  public void aComponentIdMeetsTheLicenceCheck()
  {
    // A null id fails with a message of its own; a non-null id without a licence fails with a
    // message naming that id.
    Exception e = assertThrows(Exception.class, () -> new MailClient(null));
    assertEquals("Error, componantId cannot be null in MailClient constructor", e.getMessage());
    e = assertThrows(Exception.class, () -> new MailClient("mailer"));
    assertEquals("No valid license for component mailer", e.getMessage());
  }
}
