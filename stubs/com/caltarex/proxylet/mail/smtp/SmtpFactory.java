// Stand-in for the host platform's SMTP proxylet API: creates SMTP clients for proxylets.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.mail.client.MailClient;

public class SmtpFactory
{
  public static SmtpClient newSmtpClient()
  {
    return new MailClient();
  }
}
