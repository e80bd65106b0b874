/*
 * Parses messages from ISO-8859-1 bytes into MailMessageImpl and checks header fields, body text
 * and multipart parts. It then alters them, writes the message out and parses the output again to
 * see that the changes survive. written captures what write sends through an anonymous
 * SimpleTcpSocket whose sendData appends to a buffer, and it also checks that write and toString
 * produce the same text. ISO-8859-1 maps each byte to one char and back, so byte offsets and
 * string offsets match.
 */
package com.caltarex.mail.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.proxylet.mail.MailFactory;
import com.caltarex.proxylet.mail.MailMessage.RecipientType;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** Job 21: a message read from bytes, altered, and written back out as MailAgent writes an altered message. */
public class MailMessageImplTest
{
  /**
   * written checks that the output ends with this end-of-data line and then strips it.
   */
  static final String END = "\r\n.\r\n";

  /** What MailAgent.handleMailMessage sends to the MTA for an altered message: msg.write(socket, true). */
  static String written(MailMessageImpl m)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The socket only receives the sendData calls. The override ignores copy and appends each byte
    // range in order.
    m.write(new SimpleTcpSocket(null, 1, 0, 0, 0, 0, 0, 0, false, false, 1)
    {
      public void sendData(byte[] data, int offset, int len, boolean copy)
      {
        out.write(data, offset, len);
      }
    }, true);
    String s = out.toString(StandardCharsets.ISO_8859_1);
    assertTrue(s.endsWith(END), s);
    // the program sends the same text through SendMail (toString) and through the agent (write)
    assertEquals(m.toString() + END, s);
    // The text is returned without the terminator, so it can be compared with the input or parsed
    // again.
    return s.substring(0, s.length() - END.length());
  }

  static MailMessageImpl read(String s) throws Exception
  {
    return new MailMessageImpl(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void readsAPlainMessageAndWritesItAltered() throws Exception
  {
    // The Subject is two RFC 2047 Q-encoded words on a folded line. The parser unfolds and decodes
    // them, and the underscore in the second word becomes the space before time.
    String in = "From: \"Ann\" <a@x.org>\r\nTo: b@y.org\r\nCc: c@y.org\r\nReply-To: r@x.org\r\n"
        + "Subject: =?UTF-8?Q?caf=C3=A9?=\r\n =?UTF-8?Q?_time?=\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nHello\r\nBye";
    MailMessageImpl m = read(in);
    MailHeaderImpl h = (MailHeaderImpl) m.getHeaders();
    assertEquals("café time", h.getSubject());
    assertEquals("a@x.org", h.getFrom().getEmailAddress());
    assertEquals("\"Ann\" <a@x.org>", h.getFrom().toString());
    assertEquals("b@y.org", h.getRecipients(RecipientType.TO)[0].getEmailAddress());
    assertEquals("c@y.org", h.getRecipients(RecipientType.CC)[0].getEmailAddress());
    // A message with no Bcc header gives an empty array rather than null.
    assertEquals(0, h.getRecipients(RecipientType.BCC).length);
    assertEquals("r@x.org", h.getReplyTo().getEmailAddress());
    assertEquals("Hello\r\nBye", m.getBody().getText());
    assertFalse(m.isAltered());
    // While the message is unaltered, the written text is the input byte for byte.
    assertEquals(in, written(m));

    // Changing the subject, the To list and the body text marks the message altered. The reread
    // copy shows the new values, while From and Content-Type come through as read.
    h.setSubject("thé", "UTF-8");
    h.setRecipients(RecipientType.TO, new MailAddressImpl[] { (MailAddressImpl) MailFactory.newMailAddress("Dan", "d@y.org") });
    m.getBody().setText("Changed");
    assertTrue(m.isAltered());
    MailMessageImpl back = read(written(m));
    MailHeaderImpl h2 = (MailHeaderImpl) back.getHeaders();
    assertEquals("thé", h2.getSubject());
    // getHeader returns the rendered value, with the display name in quotes.
    assertEquals("\"Dan\" <d@y.org>", h2.getHeader("To"));
    assertEquals("a@x.org", h2.getFrom().getEmailAddress());
    assertEquals("text/plain; charset=utf-8", h2.getContentType());
    assertEquals("Changed", back.getBody().getText());

    // a body whose text is taken away has no data and no size
    m.getBody().setText(null);
    assertEquals(0, ((MailBodyImpl) m.getBody()).getSize());
    assertNull(((MailBodyImpl) m.getBody()).getData());
  }

  @Test
  public void readsHeadersInsideABufferAndOddContentTypes() throws Exception
  {
    byte[] buf = "xxTo: b@y.org\r\n\r\nbody".getBytes(StandardCharsets.ISO_8859_1);
    MailHeaderImpl at = new MailHeaderImpl();
    // Offset 2 skips the two leading x bytes. The header ends after its blank line, which makes 11
    // + 2 + 2 = 15 bytes, and the body is not counted.
    at.setData(buf, 2, buf.length - 2);
    assertEquals("To: b@y.org\r\n\r\n", at.toString());
    assertEquals(15, at.getSize());

    // a type with no '/', a quote that is not closed, a key at the very end
    MailMessageImpl m = read("Content-Type: text; format=\"flowed; name=\r\n\r\nHello");
    MailHeaderImpl h = (MailHeaderImpl) m.getHeaders();
    // With no '/' the whole type is the mime type. The unclosed quote runs the format value to the
    // end of the line, so name= falls inside it and the name parameter is empty.
    assertEquals("text", h.getMimeType());
    assertEquals("flowed; name=", h.getFormat());
    assertEquals("", h.getName());
    assertEquals("Hello", m.getBody().getText());
  }

  @Test
  public void readsAMultipartMessageAndWritesItAltered() throws Exception
  {
    // Three parts sit under boundary BB: plain text, a base64 attachment named in both
    // Content-Type and Content-Disposition, and a nested message/rfc822.
    String in = "From: a@x.org\r\nTo: b@y.org\r\nSubject: parts\r\nContent-Type: multipart/mixed; boundary=\"BB\"\r\n\r\n"
        + "--BB\r\nContent-Type: text/plain\r\n\r\nfirst text\r\n"
        + "--BB\r\nContent-Type: application/octet-stream; name=a.bin\r\nContent-Disposition: attachment; filename=\"a.bin\"\r\n"
        + "Content-Transfer-Encoding: base64\r\n\r\nAAEC\r\n"
        + "--BB\r\nContent-Type: message/rfc822\r\n\r\nFrom: i@x.org\r\nSubject: inner\r\n\r\ninner body\r\n--BB--\r\n";
    MailMessageImpl m = read(in);
    assertTrue(((MailHeaderImpl) m.getHeaders()).isMultipart());
    assertEquals("BB", ((MailHeaderImpl) m.getHeaders()).getBoundary());
    MailBodyImpl body = (MailBodyImpl) m.getBody();
    assertEquals(3, body.getNumberOfParts());
    MailPartImpl text = (MailPartImpl) body.getPart(0), file = (MailPartImpl) body.getPart(1);
    // Part content stops before the CRLF that precedes the next boundary.
    assertEquals("first text", new String(text.getContent()));
    assertNull(text.getContentDisposition());
    assertEquals("application/octet-stream", file.getMimeType());
    assertEquals("attachment", file.getContentDisposition());
    assertEquals("a.bin", file.getFileName());
    assertEquals("AAEC", new String(file.getContent()));
    // getMail gives a parsed message for the message/rfc822 part and null for the text part.
    MailMessageImpl inner = (MailMessageImpl) body.getPart(2).getMail();
    assertEquals("inner", ((MailHeaderImpl) inner.getHeaders()).getSubject());
    assertEquals("inner body", inner.getBody().getText());
    assertNull(text.getMail());
    assertFalse(m.isAltered());

    // alter the text, the attachment's file name and the inner message's From
    text.setContent("new text".getBytes());
    body.setPreamble("This is a multipart message.");
    // isAltered is already true after the content and preamble changes. The later file-name and
    // inner From changes must also reach the output.
    assertTrue(m.isAltered());
    file.setFileName("b.bin");
    ((MailHeaderImpl) inner.getHeaders()).setFrom(MailFactory.newMailAddress("Out", "o@x.org"));
    // On the round trip every change comes back, while the inner Subject and body stay as they
    // were read.
    MailBodyImpl back = (MailBodyImpl) read(written(m)).getBody();
    assertEquals(3, back.getNumberOfParts());
    assertEquals("new text", new String(((MailPartImpl) back.getPart(0)).getContent()));
    MailPartImpl file2 = (MailPartImpl) back.getPart(1);
    assertEquals("attachment", file2.getContentDisposition());
    assertEquals("b.bin", file2.getFileName());
    MailMessageImpl inner2 = (MailMessageImpl) back.getPart(2).getMail();
    assertEquals("\"Out\" <o@x.org>", ((MailHeaderImpl) inner2.getHeaders()).getHeader("From"));
    assertEquals("inner", ((MailHeaderImpl) inner2.getHeaders()).getSubject());
    assertEquals("inner body", inner2.getBody().getText());
  }
}
