// Stand-in for the host platform's proxylet engine: the process-wide registry of named criteria.
package com.caltarex.proxylet.engine.criterion;

import java.util.HashMap;

public class CriterionManager
{
  private static final HashMap<String, Criterion> _criteria = new HashMap<String, Criterion>();

  public static synchronized void registerCriterion(String name, Criterion criterion)
  {
    _criteria.put(name, criterion);
  }

  public static synchronized Criterion getCriterion(String name)
  {
    return _criteria.get(name);
  }
}
