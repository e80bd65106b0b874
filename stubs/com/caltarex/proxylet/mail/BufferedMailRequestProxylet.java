// Stand-in for the host platform's mail proxylet API: a request proxylet given the whole message.
package com.caltarex.proxylet.mail;

public interface BufferedMailRequestProxylet extends MailRequestProxylet
{
  int doData(MailMessage message);
}
