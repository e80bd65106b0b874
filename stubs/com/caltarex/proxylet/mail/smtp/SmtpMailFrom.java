// Stand-in for the host platform's SMTP proxylet API: the parameters of a MAIL FROM command.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpMailFrom
{
  SmtpAddress getSmtpAddress();

  String getReversePath();
}
