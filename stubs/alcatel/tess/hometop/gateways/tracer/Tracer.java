// Stand-in for the host platform's tracer: writes to stderr the messages at or under its level.
package alcatel.tess.hometop.gateways.tracer;

public class Tracer
{
  public static final int ERR = 3;
  public static final int WARN = 4;
  public static final int DEBUG = 7;

  /** Level above which nothing is written; the launcher sets it. */
  private static volatile int _level = WARN;

  private final String _name;

  public Tracer(String name)
  {
    _name = name;
  }

  public static void setLevel(int level)
  {
    _level = level;
  }

  public boolean isEnabled(int level)
  {
    return level <= _level;
  }

  public void logDebug(String msg)
  {
    log(DEBUG, msg, null);
  }

  public void logDebug(String msg, Throwable t)
  {
    log(DEBUG, msg, t);
  }

  public void logWarn(String msg)
  {
    log(WARN, msg, null);
  }

  public void logWarn(String msg, Throwable t)
  {
    log(WARN, msg, t);
  }

  public void logErr(String msg)
  {
    log(ERR, msg, null);
  }

  public void logErr(String msg, Throwable t)
  {
    log(ERR, msg, t);
  }

  private void log(int level, String msg, Throwable t)
  {
    if (!isEnabled(level))
      return;
    System.err.println("[" + _name + "] " + msg + (t == null ? "" : ": " + t));
  }
}
