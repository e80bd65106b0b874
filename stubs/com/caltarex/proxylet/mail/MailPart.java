// Stand-in for the host platform's mail proxylet API: one part of a multipart body.
package com.caltarex.proxylet.mail;

public interface MailPart extends HeaderMgt, CTHeader
{
  void setContent(byte[] data);

  void setContentDisposition(String disposition);

  void setFileName(String name);

  /** The inner message of a message/rfc822 part, else null. */
  MailMessage getMail();
}
