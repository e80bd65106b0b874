// Stand-in for the host platform's proxylet engine: matches when now is at or after the given
// calendar value (the low end of a range).
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

import java.util.Calendar;

public class FromCriterion extends Criterion
{
  private final CalendarCriterion _value;

  private FromCriterion(CalendarCriterion value)
  {
    _value = value;
  }

  public static FromCriterion getInstance(CalendarCriterion value)
  {
    return new FromCriterion(value);
  }

  public int match(ProxyletData data)
  {
    return _value.atOrAfter(Calendar.getInstance()) ? 1 : 0;
  }
}
