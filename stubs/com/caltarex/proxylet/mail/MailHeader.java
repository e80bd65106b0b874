// Stand-in for the host platform's mail proxylet API: the RFC 822 header of a mail.
package com.caltarex.proxylet.mail;

public interface MailHeader extends HeaderMgt, CTHeader
{
  MailAddress getFrom();

  void setFrom(MailAddress from);

  MailAddress[] getRecipients();

  MailAddress[] getRecipients(MailMessage.RecipientType type);

  void setRecipients(MailMessage.RecipientType type, MailAddress[] recipients);

  boolean isMultipart();
}
