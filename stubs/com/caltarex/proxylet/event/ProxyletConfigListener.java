// Stand-in for the host platform's proxylet API.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletException;

public interface ProxyletConfigListener
{
  void configEvent(ProxyletConfigEvent event) throws ProxyletException;
}
