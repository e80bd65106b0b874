// Stand-in for the host platform's proxylet engine: a bad criterion value, with an error id
// (100 regular expression, 200 day, 210 month, 220 date, 230 time).
package com.caltarex.proxylet.engine.criterion;

public class CriterionException extends Exception
{
  private final int _errorId;

  public CriterionException(int errorId, String message)
  {
    super(message);
    _errorId = errorId;
  }

  public int getErrorId()
  {
    return _errorId;
  }
}
