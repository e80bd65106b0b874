// Stand-in for the host platform's proxylet engine: the criterion that never matches.
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

public class FalseCriterion extends Criterion
{
  private static final FalseCriterion INSTANCE = new FalseCriterion();

  private FalseCriterion()
  {
  }

  public static FalseCriterion getInstance()
  {
    return INSTANCE;
  }

  public int match(ProxyletData data)
  {
    return 0;
  }

  public String toString()
  {
    return "[none]";
  }
}
