// Stand-in for the host platform's mail proxylet API: one client session, with its attributes.
package com.caltarex.proxylet.mail;

import com.caltarex.proxylet.ProxyletContext;

public interface MailTransaction
{
  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  ProxyletContext getProxyletContext();

  String getRemoteAddr();
}
