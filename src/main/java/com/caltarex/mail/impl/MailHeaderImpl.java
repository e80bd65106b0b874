/*
 * Reads and writes the standard mail header fields on top of the generic header store inherited
 * from HeaderMgtImpl. Subject, From and Reply-To are single string headers read and written
 * through getHeader and setHeader. To, Cc and Bcc are kept in _headerMap as lists of address
 * strings and are turned into new MailAddressImpl objects on every read. setRecipients edits those
 * lists directly and sets _headerChanged itself. isMultipart inspects the Content-Type.
 */
package com.caltarex.mail.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.mail.MailAddress;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.mail.internet.MimeUtility;

public class MailHeaderImpl
    extends HeaderMgtImpl
    implements MailHeader
{
  private static final String SUBJECT = "Subject";

  private static final String FROM = "From";

  private static final String TO = "To";

  private static final String CC = "Cc";

  private static final String BCC = "Bcc";

  private static final String REPLYTO = "Reply-To";

  public String getSubject()
  {
    String subject = getHeader(SUBJECT);
    try
    {
      // Decodes encoded words such as =?UTF-8?Q?...?=; if decodeText throws, the undecoded value
      // is returned.
      subject = MimeUtility.decodeText(subject);
    }
    catch (Exception e)
    {
      // nothing to do
    }
    return subject;
  }

  public void setSubject(String subject, String charset)
      throws UnsupportedEncodingException
  {
    // Encodes the subject as an encoded word with Q encoding in the given charset; an unknown
    // charset throws UnsupportedEncodingException before the header is set.
    setHeader(SUBJECT, MimeUtility.encodeText(subject, charset, "Q"));
  }

  public void setSubject(String subject)
  {
    // Stores the text verbatim; only the charset overload applies encoding.
    setHeader(SUBJECT, subject);
  }

  public void setRecipients(MailMessage.RecipientType type,
      MailAddress[] recipients)
  {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailHeaderImpl:setRecipients()");
    }
    // Any type other than TO or CC, including null, selects Bcc.
    String header = (type == MailMessage.RecipientType.TO) ? TO
        : (type == MailMessage.RecipientType.CC) ? CC : BCC;
    // An existing list is cleared and reused, so the map keeps the same list object; otherwise a
    // new list is registered. Either way the call replaces the previous recipients rather than
    // appending to them.
    ArrayList arr = (ArrayList) _headerMap.get(header);
    if (arr == null)
    {
      arr = new ArrayList();
      _headerMap.put(header, arr);
    }
    else
    {
      arr.clear();
    }
    // The list holds recipients in array order.
    for (int i = 0; i < recipients.length; i++)
    {
      arr.add(recipients[i].toString());
    }
    // Marks the header as changed so its serialized form is rebuilt from the updated lists.
    _headerChanged = true;
  }

  public MailAddress[] getRecipients(MailMessage.RecipientType type)
  {
    String header = (type == MailMessage.RecipientType.TO) ? TO
        : (type == MailMessage.RecipientType.CC) ? CC : BCC;
    ArrayList arr = (ArrayList) _headerMap.get(header);
    if (arr == null)
    {
      // No header for this type yields an empty array, never null.
      return new MailAddressImpl[0];
    }
    MailAddressImpl[] result = new MailAddressImpl[arr.size()];
    // Walks backwards but writes to the same index, so the result keeps list order.
    for (int i = arr.size() - 1; i >= 0; i--)
    {
      result[i] = new MailAddressImpl((String) arr.get(i));
    }
    return result;
  }

  public MailAddress[] getRecipients()
  {
    ArrayList to = (ArrayList) _headerMap.get(TO);
    int count = (to == null) ? 0 : to.size();
    ArrayList cc = (ArrayList) _headerMap.get(CC);
    count += (cc == null) ? 0 : cc.size();
    ArrayList bcc = (ArrayList) _headerMap.get(BCC);
    count += (bcc == null) ? 0 : bcc.size();
    // count starts as the total, and each loop fills from the end by pre-decrementing it. Example:
    // To [a, b], Cc [c] and no Bcc give count 3, then b at 2, a at 1 and c at 0. The result is [c,
    // a, b]: Bcc entries first, then Cc, then To, each in list order.
    MailAddressImpl[] result = new MailAddressImpl[count];
    if (to != null)
    {
      for (int i = to.size() - 1; i >= 0; i--)
      {
        result[--count] = new MailAddressImpl((String) to.get(i));
      }
    }
    if (cc != null)
    {
      for (int i = cc.size() - 1; i >= 0; i--)
      {
        result[--count] = new MailAddressImpl((String) cc.get(i));
      }
    }
    if (bcc != null)
    {
      for (int i = bcc.size() - 1; i >= 0; i--)
      {
        result[--count] = new MailAddressImpl((String) bcc.get(i));
      }
    }
    return result;
  }

  public MailAddress getFrom()
  {
    String value = getHeader(FROM);
    if (value == null)
    {
      // An absent From header gives null rather than an empty address.
      return null;
    }
    return new MailAddressImpl(value);
  }

  public void setFrom(MailAddress from)
  {
    String value = null;
    if (from != null)
    {
      value = from.toString();
    }
    setHeader(FROM, value);
  }

  public MailAddress getReplyTo()
  {
    String value = getHeader(REPLYTO);
    if (value == null)
    {
      return null;
    }
    return new MailAddressImpl(value);
  }

  public void setReplyTo(MailAddress replyTo)
  {
    String value = null;
    if (replyTo != null)
    {
      value = replyTo.toString();
    }
    setHeader(REPLYTO, value);
  }

  public boolean isMultipart()
  {
    String value = getContentType();
    if (value == null)
    {
      return false;
    }
    // Searching without the first letter matches both "multipart/" and "Multipart/"; for
    // "multipart/mixed" the index is 1, which passes the > 0 test.
    return value.indexOf("ultipart/") > 0;
  }

}
