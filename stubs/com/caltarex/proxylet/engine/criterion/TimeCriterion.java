// Stand-in for the host platform's proxylet engine: the time of day, HH:mm (that minute) or a
// range HH:mm-HH:mm (both ends included).
package com.caltarex.proxylet.engine.criterion;

import java.util.Calendar;

public class TimeCriterion extends CalendarCriterion
{
  private TimeCriterion(int[] bounds)
  {
    super(bounds);
  }

  public static TimeCriterion getInstance(String value) throws CriterionException
  {
    return new TimeCriterion(bounds(value, TimeCriterion::minutes, 230));
  }

  /** HH:mm as minutes of the day, -1 when it is not a valid time. */
  private static int minutes(String s)
  {
    int colon = s.indexOf(':');
    if (colon < 0)
      return -1;
    int h = number(s.substring(0, colon), 0, 23, null);
    int m = number(s.substring(colon + 1), 0, 59, null);
    return h < 0 || m < 0 || s.length() - colon != 3 ? -1 : h * 60 + m;
  }

  protected int valueOf(Calendar now)
  {
    return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
  }
}
