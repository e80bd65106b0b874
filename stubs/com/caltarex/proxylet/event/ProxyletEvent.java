// Stand-in for the host platform's proxylet API: an event on a proxylet's data.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletData;
import java.util.EventObject;

public class ProxyletEvent extends EventObject
{
  private final ProxyletData _data;

  public ProxyletEvent(ProxyletContext context, ProxyletData data)
  {
    super(context);
    _data = data;
  }

  public ProxyletData getProxyletData()
  {
    return _data;
  }
}
