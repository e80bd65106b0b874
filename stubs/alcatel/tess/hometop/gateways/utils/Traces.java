// Stand-in for the host platform's default tracer holder.
package alcatel.tess.hometop.gateways.utils;

import alcatel.tess.hometop.gateways.tracer.Tracer;

public class Traces
{
  public static Tracer def = new Tracer("default");
}
