// Stand-in for the host platform's SMTP proxylet API: the address of a MAIL FROM or RCPT TO command.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpAddress
{
  String getEmailAddress();

  void setEmailAddress(String email);
}
