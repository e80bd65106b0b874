// Stand-in for the host platform's mail proxylet API: a proxylet of the mail request chain.
package com.caltarex.proxylet.mail;

import com.caltarex.proxylet.Proxylet;

public interface MailRequestProxylet extends Proxylet
{
  /** 0 ignores the message, 3 accepts it, 7 accepts it and may block. */
  int accept(MailRequest request);
}
