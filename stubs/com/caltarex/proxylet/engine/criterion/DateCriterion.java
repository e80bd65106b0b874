// Stand-in for the host platform's proxylet engine: the day of the month, 1..31, or a range of
// them such as 1-15.
package com.caltarex.proxylet.engine.criterion;

import java.util.Calendar;

public class DateCriterion extends CalendarCriterion
{
  private DateCriterion(int[] bounds)
  {
    super(bounds);
  }

  public static DateCriterion getInstance(String value) throws CriterionException
  {
    return new DateCriterion(bounds(value, s -> number(s, 1, 31, null), 220));
  }

  protected int valueOf(Calendar now)
  {
    return now.get(Calendar.DAY_OF_MONTH);
  }
}
