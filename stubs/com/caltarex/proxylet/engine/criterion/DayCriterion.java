// Stand-in for the host platform's proxylet engine: the day of the week, mon..sun or 1..7
// (1 = Monday), or a range of them such as mon-fri.
package com.caltarex.proxylet.engine.criterion;

import java.util.Calendar;

public class DayCriterion extends CalendarCriterion
{
  private static final String[] DAYS = { "mon", "tue", "wed", "thu", "fri", "sat", "sun" };

  private DayCriterion(int[] bounds)
  {
    super(bounds);
  }

  public static DayCriterion getInstance(String value) throws CriterionException
  {
    return new DayCriterion(bounds(value, s -> number(s, 1, 7, DAYS), 200));
  }

  protected int valueOf(Calendar now)
  {
    // Calendar counts from Sunday = 1: Monday becomes 1 and Sunday 7.
    return (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
  }
}
