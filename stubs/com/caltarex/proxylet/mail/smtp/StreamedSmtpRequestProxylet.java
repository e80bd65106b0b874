// Stand-in for the host platform's SMTP proxylet API: a request proxylet given each SMTP command and
// the message as header, then body.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.proxylet.mail.StreamedMailRequestProxylet;

public interface StreamedSmtpRequestProxylet extends StreamedMailRequestProxylet
{
  int accept(SmtpRequest request);

  int doRequest(SmtpRequest request);
}
