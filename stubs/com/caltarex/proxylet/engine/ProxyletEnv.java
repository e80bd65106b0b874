// Stand-in for the host platform's proxylet engine: a proxylet's environment in a chain, the
// ProxyletConfig handed to its init (name, parameters, criterion, config listeners).
package com.caltarex.proxylet.engine;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.engine.criterion.Criterion;
import com.caltarex.proxylet.engine.criterion.CriterionWrapper;
import com.caltarex.proxylet.engine.criterion.TrueCriterion;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxyletEnv implements ProxyletConfig
{
  private int _id;
  private String _proxyletName;
  private String _description;
  private Proxylet _proxylet;
  private Context _context;
  private CriterionWrapper _criterion;
  private final Map<String, String> _parameters = Collections.synchronizedMap(new HashMap<String, String>());
  private final CopyOnWriteArrayList<ProxyletConfigListener> _listeners = new CopyOnWriteArrayList<ProxyletConfigListener>();

  public void setId(int id)
  {
    _id = id;
  }

  public String getProxyletName()
  {
    return _proxyletName;
  }

  public void setProxyletName(String name)
  {
    _proxyletName = name;
  }

  public void setProxyletDescription(String description)
  {
    _description = description;
  }

  public Proxylet getProxylet()
  {
    return _proxylet;
  }

  public void setProxylet(Proxylet proxylet)
  {
    _proxylet = proxylet;
  }

  public void setContext(Context context)
  {
    _context = context;
  }

  public ProxyletContext getProxyletContext()
  {
    return _context;
  }

  /** A later value for the same name replaces the earlier one. */
  public void addParameter(String name, String value)
  {
    _parameters.put(name, value);
  }

  public String getStringParameter(String name, String def)
  {
    String value = _parameters.get(name);
    return value != null ? value : def;
  }

  /** The host changes a parameter after init: each config listener is told. */
  public void setParameter(String name, String value) throws ProxyletException
  {
    _parameters.put(name, value);
    ProxyletConfigEvent event = new ProxyletConfigEvent(this);
    for (ProxyletConfigListener l : _listeners)
      l.configEvent(event);
  }

  public void setCriterionWrapper(CriterionWrapper criterion)
  {
    _criterion = criterion;
  }

  /** The wrapped criterion, TrueCriterion when there is none. */
  public Criterion getCriterion()
  {
    if (_criterion == null || _criterion.getCriterion() == null)
      return TrueCriterion.getInstance();
    return _criterion.getCriterion();
  }

  public void registerProxyletConfigListener(ProxyletConfigListener listener)
  {
    _listeners.addIfAbsent(listener);
  }

  public void deregisterProxyletConfigListener(ProxyletConfigListener listener)
  {
    _listeners.remove(listener);
  }
}
