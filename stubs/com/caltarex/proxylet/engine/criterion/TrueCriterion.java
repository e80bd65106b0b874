// Stand-in for the host platform's proxylet engine: the criterion that always matches.
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

public class TrueCriterion extends Criterion
{
  private static final TrueCriterion INSTANCE = new TrueCriterion();

  private TrueCriterion()
  {
  }

  public static TrueCriterion getInstance()
  {
    return INSTANCE;
  }

  public int match(ProxyletData data)
  {
    return 1;
  }

  public String toString()
  {
    return "[all]";
  }
}
