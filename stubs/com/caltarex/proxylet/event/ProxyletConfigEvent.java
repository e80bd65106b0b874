// Stand-in for the host platform's proxylet API: a proxylet's parameters changed.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletConfig;
import java.util.EventObject;

public class ProxyletConfigEvent extends EventObject
{
  public ProxyletConfigEvent(ProxyletConfig config)
  {
    super(config);
  }

  public ProxyletConfig getProxyletConfig()
  {
    return (ProxyletConfig) getSource();
  }
}
