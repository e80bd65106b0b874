// Stand-in for the host platform's proxylet engine: the container holding the default context.
package com.caltarex.proxylet.engine;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

public class ProxyletContainer
{
  /** The thread's tracer when the container is built. */
  protected Tracer tracer = TracerManager.getThreadTracer();

  protected Context defaultContext;

  public void setDefaultContext(Context context)
  {
    defaultContext = context;
  }

  /** Inits the default context, when one is loaded. */
  public void init(Config config) throws ConfigException
  {
    if (defaultContext != null)
      defaultContext.init(config);
  }

  public void destroy()
  {
    if (defaultContext != null)
      defaultContext.destroy();
  }
}
