// Stand-in for the host platform's mail proxylet API: a whole mail, header and body.
package com.caltarex.proxylet.mail;

public interface MailMessage extends MailObject
{
  /** The recipient header a list of addresses belongs to. */
  enum RecipientType
  {
    TO, CC, BCC
  }

  MailHeader getHeaders();

  MailBody getBody();
}
