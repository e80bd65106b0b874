// Stand-in for the host platform's proxylet API: the data a proxylet works on.
package com.caltarex.proxylet;

import com.caltarex.proxylet.event.ProxyletEventListener;

public interface ProxyletData
{
  Object getAttribute(String name);

  void setAttribute(String name, Object value);

  ProxyletContext getProxyletContext();

  void registerProxyletEventListener(ProxyletEventListener listener);

  void deregisterProxyletEventListener(ProxyletEventListener listener);
}
