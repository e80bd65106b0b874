// Stand-in for the host platform's proxylet engine: a criterion picking the transactions a
// proxylet runs for.
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

public abstract class Criterion
{
  /** 1 when the data matches, 0 when not. */
  public abstract int match(ProxyletData data);

  /** Whether every data matching crit matches this one too; only known when they are equal. */
  public boolean includes(Criterion crit)
  {
    return equals(crit);
  }

  /** Whether no data can match both; never known here. */
  public boolean excludes(Criterion crit)
  {
    return false;
  }
}
