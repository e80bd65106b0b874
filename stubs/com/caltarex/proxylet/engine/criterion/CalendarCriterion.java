// Stand-in for the host platform's proxylet engine: a criterion on the current time. It holds one
// value or a range low-high of a calendar field (a range with low > high wraps, e.g. 22:00-06:00).
package com.caltarex.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

import java.util.Calendar;
import java.util.function.ToIntFunction;

public abstract class CalendarCriterion extends Criterion
{
  private final int _low;
  private final int _high;

  protected CalendarCriterion(int[] bounds)
  {
    _low = bounds[0];
    _high = bounds[1];
  }

  /** The field of the calendar that this criterion looks at. */
  protected abstract int valueOf(Calendar now);

  public int match(ProxyletData data)
  {
    int v = valueOf(Calendar.getInstance());
    boolean in = _low <= _high ? v >= _low && v <= _high : v >= _low || v <= _high;
    return in ? 1 : 0;
  }

  /** now is at or after the value (the low end of a range). */
  boolean atOrAfter(Calendar now)
  {
    return valueOf(now) >= _low;
  }

  /** now is at or before the value (the high end of a range). */
  boolean atOrBefore(Calendar now)
  {
    return valueOf(now) <= _high;
  }

  /** Splits "v" or "low-high"; parse gives -1 for a bad value, which throws with errorId. */
  static int[] bounds(String value, ToIntFunction<String> parse, int errorId) throws CriterionException
  {
    int dash = value.indexOf('-');
    int low = parse.applyAsInt((dash < 0 ? value : value.substring(0, dash)).trim());
    int high = dash < 0 ? low : parse.applyAsInt(value.substring(dash + 1).trim());
    if (low < 0 || high < 0)
      throw new CriterionException(errorId, value);
    return new int[] { low, high };
  }

  /** s as a number between min and max, or its index + 1 in names (case ignored), else -1. */
  static int number(String s, int min, int max, String[] names)
  {
    for (int i = 0; names != null && i < names.length; i++)
    {
      if (names[i].equalsIgnoreCase(s))
        return i + 1;
    }
    try
    {
      int n = Integer.parseInt(s);
      return n >= min && n <= max ? n : -1;
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }
}
