// Stand-in for the host platform's proxylet API.
package com.caltarex.proxylet.event;

public interface ProxyletEventListener
{
  void proxyletEvent(ProxyletEvent event);
}
