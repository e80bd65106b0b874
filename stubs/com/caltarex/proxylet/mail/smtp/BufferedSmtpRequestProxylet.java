// Stand-in for the host platform's SMTP proxylet API: a request proxylet given each SMTP command and
// the whole message.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.proxylet.mail.BufferedMailRequestProxylet;

public interface BufferedSmtpRequestProxylet extends BufferedMailRequestProxylet
{
  int accept(SmtpRequest request);

  int doRequest(SmtpRequest request);
}
