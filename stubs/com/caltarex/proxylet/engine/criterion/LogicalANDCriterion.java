// Stand-in for the host platform's proxylet engine: matches when both criteria match.
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

public class LogicalANDCriterion extends Criterion
{
  private final Criterion _a;
  private final Criterion _b;

  private LogicalANDCriterion(Criterion a, Criterion b)
  {
    _a = a;
    _b = b;
  }

  /** Folds the constants: false wins, true drops out. */
  public static Criterion getInstance(Criterion a, Criterion b)
  {
    if (a instanceof FalseCriterion || b instanceof FalseCriterion)
      return FalseCriterion.getInstance();
    if (a instanceof TrueCriterion)
      return b;
    if (b instanceof TrueCriterion)
      return a;
    return new LogicalANDCriterion(a, b);
  }

  public int match(ProxyletData data)
  {
    return _a.match(data) == 1 && _b.match(data) == 1 ? 1 : 0;
  }

  public String toString()
  {
    return "(" + _a + " and " + _b + ")";
  }
}
