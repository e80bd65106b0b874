// Stand-in for the host platform's proxylet engine: a criterion testing a value against a regular
// expression (java.util.regex, the whole value must match, case-sensitive).
package com.caltarex.proxylet.engine.criterion;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class RegexpCriterion extends Criterion
{
  private final Pattern _pattern;

  public RegexpCriterion(String pattern) throws CriterionException
  {
    try
    {
      _pattern = Pattern.compile(pattern);
    }
    catch (PatternSyntaxException e)
    {
      throw new CriterionException(100, pattern + " (" + e.getDescription() + ")");
    }
  }

  public boolean match(String value)
  {
    return _pattern.matcher(value).matches();
  }
}
