// Stand-in for the host platform's proxylet engine: matches when now is at or before the given
// calendar value (the high end of a range).
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

import java.util.Calendar;

public class UntilCriterion extends Criterion
{
  private final CalendarCriterion _value;

  private UntilCriterion(CalendarCriterion value)
  {
    _value = value;
  }

  public static UntilCriterion getInstance(CalendarCriterion value)
  {
    return new UntilCriterion(value);
  }

  public int match(ProxyletData data)
  {
    return _value.atOrBefore(Calendar.getInstance()) ? 1 : 0;
  }
}
