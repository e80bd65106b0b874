// Stand-in for the host platform's proxylet engine: the month, jan..dec or 1..12, or a range of
// them such as jun-aug.
package com.caltarex.proxylet.engine.criterion;

import java.util.Calendar;

public class MonthCriterion extends CalendarCriterion
{
  private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

  private MonthCriterion(int[] bounds)
  {
    super(bounds);
  }

  public static MonthCriterion getInstance(String value) throws CriterionException
  {
    return new MonthCriterion(bounds(value, s -> number(s, 1, 12, MONTHS), 210));
  }

  protected int valueOf(Calendar now)
  {
    return now.get(Calendar.MONTH) + 1;
  }
}
