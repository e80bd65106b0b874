// Stand-in for the host platform's mail proxylet API: a piece of a mail exchange handed to proxylets.
package com.caltarex.proxylet.mail;

import com.caltarex.proxylet.ProxyletData;

public interface MailObject extends ProxyletData
{
  MailTransaction getTransaction();

  MailRequest getMailRequest();
}
