// Stand-in for the host platform's SMTP proxylet API: the parameters of a RCPT TO command.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpRcptTo
{
  SmtpAddress getSmtpAddress();

  String getForwardPath();
}
