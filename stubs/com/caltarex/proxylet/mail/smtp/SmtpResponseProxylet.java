// Stand-in for the host platform's SMTP proxylet API: a proxylet of the response chain.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.proxylet.Proxylet;

public interface SmtpResponseProxylet extends Proxylet
{
  int accept(SmtpResponse response);

  int doResponse(SmtpResponse response);
}
