// Stand-in for the host platform's proxylet API: attributes, context and event listeners of a
// proxylet's data.
package com.caltarex.proxylet.impl;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds attributes in a map, one context, and a listener list without duplicates; firing copies
 * the list under the lock, then calls each listener on the caller's thread.
 */
public class ProxyletDataImpl implements ProxyletData
{
  private final HashMap<String, Object> _attributes = new HashMap<String, Object>();
  private final ArrayList<ProxyletEventListener> _listeners = new ArrayList<ProxyletEventListener>();
  private ProxyletContext _context;

  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  public void setAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public ProxyletContext getProxyletContext()
  {
    return _context;
  }

  public void setProxyletContext(ProxyletContext context)
  {
    _context = context;
  }

  public synchronized void registerProxyletEventListener(ProxyletEventListener listener)
  {
    if (!_listeners.contains(listener))
      _listeners.add(listener);
  }

  public synchronized void deregisterProxyletEventListener(ProxyletEventListener listener)
  {
    _listeners.remove(listener);
  }

  /** Delivers the event to each registered listener; async is not used by this stand-in. */
  public void fireProxyletEvent(ProxyletEvent event, boolean async)
  {
    ArrayList<ProxyletEventListener> listeners;
    synchronized (this)
    {
      listeners = new ArrayList<ProxyletEventListener>(_listeners);
    }
    for (ProxyletEventListener l : listeners)
      l.proxyletEvent(event);
  }
}
