// Stand-in for the host platform's proxylet engine: the base of an engine running the chains.
// There is no licence here, so the licence check always refuses.
package com.caltarex.proxylet.engine;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.Proxylet;

public class ProxyletEngine
{
  /** The thread's tracer when the engine is built. */
  protected Tracer tracer = TracerManager.getThreadTracer();

  /** Called for each proxylet that accepted and is run. */
  protected void processedProxylet(Proxylet proxylet)
  {
    if (tracer.isEnabled(Tracer.DEBUG))
      tracer.logDebug("ProxyletEngine:processing proxylet " + proxylet.getClass().getName());
  }

  protected void checkLicenseForContext(Context context) throws NoValidLicenseException
  {
    throw new NoValidLicenseException("No valid licence for the proxylets of context " + context.getId());
  }
}
