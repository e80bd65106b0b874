// Stand-in for the host platform's proxylet engine: a proxylet context (id, names, init
// parameters, attributes, listeners and its chains), the ProxyletContext the proxylets log through.
package com.caltarex.proxylet.engine;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletContextListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Context implements ProxyletContext
{
  /** Filled by the subclass. */
  protected ProxyletChain[] chains = new ProxyletChain[0];

  /** The thread's tracer when the context is built. */
  private final Tracer _tracer = TracerManager.getThreadTracer();

  private String _id;
  private String _name;
  private String _description;
  private final LinkedHashMap<String, String> _initParameters = new LinkedHashMap<String, String>();
  private final Map<String, Object> _attributes = Collections.synchronizedMap(new HashMap<String, Object>());
  private final ArrayList<ProxyletContextListener> _listeners = new ArrayList<ProxyletContextListener>();

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public void addInitParameter(String name, String value)
  {
    _initParameters.put(name, value);
  }

  public String getInitParameter(String name)
  {
    return _initParameters.get(name);
  }

  /** The names in the order they were added. */
  public Enumeration<String> getInitParameterNames()
  {
    return Collections.enumeration(_initParameters.keySet());
  }

  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  public void setAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public void registerProxyletContextListener(ProxyletContextListener listener)
  {
    _listeners.add(listener);
  }

  public void init(Config config) throws ConfigException
  {
    if (isDebugEnabled())
      debug("Initializing context " + _id + " (" + _name + ")");
  }

  public void destroy()
  {
    for (int i = 0; i < chains.length; i++)
      chains[i].destroy();
  }

  public void debug(String msg)
  {
    _tracer.logDebug(msg);
  }

  public void debug(String msg, Throwable t)
  {
    _tracer.logDebug(msg, t);
  }

  public boolean isDebugEnabled()
  {
    return _tracer.isEnabled(Tracer.DEBUG);
  }

  public void log(String msg)
  {
    _tracer.logWarn(msg);
  }
}
