// Stand-in for the host platform's proxylet engine: matches when the criterion does not.
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

public class LogicalNOTCriterion extends Criterion
{
  private final Criterion _a;

  private LogicalNOTCriterion(Criterion a)
  {
    _a = a;
  }

  /** Folds the constants: not true is false, not false is true. */
  public static Criterion getInstance(Criterion a)
  {
    if (a instanceof TrueCriterion)
      return FalseCriterion.getInstance();
    if (a instanceof FalseCriterion)
      return TrueCriterion.getInstance();
    return new LogicalNOTCriterion(a);
  }

  public int match(ProxyletData data)
  {
    return _a.match(data) == 1 ? 0 : 1;
  }

  public String toString()
  {
    return "(not " + _a + ")";
  }
}
