// Stand-in for the host platform's proxylet API: an event on a proxylet's data, from its context.
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletData;
import java.util.EventObject;

public class ProxyletEvent extends EventObject
{
  public ProxyletEvent(ProxyletContext context, ProxyletData data)
  {
    super(context);
  }
}
