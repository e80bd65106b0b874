// Stand-in for the host platform's SMTP proxylet API: an SMTP request or response, linked to the other.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.proxylet.mail.MailObject;

public interface SmtpObject extends MailObject
{
  SmtpRequest getSmtpRequest();

  SmtpResponse getSmtpResponse();
}
