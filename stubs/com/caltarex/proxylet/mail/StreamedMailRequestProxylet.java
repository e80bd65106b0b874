// Stand-in for the host platform's mail proxylet API: a request proxylet given the header, then the
// body.
package com.caltarex.proxylet.mail;

public interface StreamedMailRequestProxylet extends MailRequestProxylet
{
  int doDataHeaders(MailHeader headers);

  int doDataBody(MailBody body, boolean last, int bytes);
}
