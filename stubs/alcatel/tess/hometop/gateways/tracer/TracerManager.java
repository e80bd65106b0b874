// Stand-in for the host platform's tracer manager: one current tracer per thread.
package alcatel.tess.hometop.gateways.tracer;

import alcatel.tess.hometop.gateways.utils.Traces;

public class TracerManager
{
  private static final ThreadLocal<Tracer> _threadTracer = new ThreadLocal<Tracer>();

  public static void setThreadTracer(Tracer tracer)
  {
    _threadTracer.set(tracer);
  }

  /** The tracer set for this thread, else the default one. */
  public static Tracer getThreadTracer()
  {
    Tracer t = _threadTracer.get();
    return t != null ? t : Traces.def;
  }
}
