// Stand-in for the host platform's proxylet engine: matches when either criterion matches.
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

public class LogicalORCriterion extends Criterion
{
  private final Criterion _a;
  private final Criterion _b;

  private LogicalORCriterion(Criterion a, Criterion b)
  {
    _a = a;
    _b = b;
  }

  /** Folds the constants: true wins, false drops out. */
  public static Criterion getInstance(Criterion a, Criterion b)
  {
    if (a instanceof TrueCriterion || b instanceof TrueCriterion)
      return TrueCriterion.getInstance();
    if (a instanceof FalseCriterion)
      return b;
    if (b instanceof FalseCriterion)
      return a;
    return new LogicalORCriterion(a, b);
  }

  public int match(ProxyletData data)
  {
    return _a.match(data) == 1 || _b.match(data) == 1 ? 1 : 0;
  }

  public String toString()
  {
    return "(" + _a + " or " + _b + ")";
  }
}
