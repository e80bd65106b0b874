// Stand-in for the host platform's proxylet API: what a proxylet is given at init.
package com.caltarex.proxylet;

import com.caltarex.proxylet.event.ProxyletConfigListener;

public interface ProxyletConfig
{
  ProxyletContext getProxyletContext();

  String getStringParameter(String name, String def);

  void registerProxyletConfigListener(ProxyletConfigListener listener);

  void deregisterProxyletConfigListener(ProxyletConfigListener listener);
}
