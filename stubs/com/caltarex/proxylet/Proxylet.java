// Stand-in for the host platform's proxylet API: the base of every proxylet.
package com.caltarex.proxylet;

public interface Proxylet
{
  void init(ProxyletConfig config) throws ProxyletException;

  void destroy();

  String getProxyletInfo();
}
