// Stand-in for the host platform's proxylet engine: a failure while a chain runs a proxylet.
package com.caltarex.proxylet.engine;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

public class ProxyletEngineException extends ProxyletException
{
  public ProxyletEngineException(ProxyletChain chain, Proxylet proxylet, String message)
  {
    super(name(proxylet) + ": " + message);
  }

  public ProxyletEngineException(ProxyletChain chain, Proxylet proxylet, Throwable cause)
  {
    super(name(proxylet) + ": " + cause, cause);
  }

  // The engine passes null when no proxylet was reached yet.
  private static String name(Proxylet proxylet)
  {
    return proxylet == null ? "no proxylet" : "proxylet " + proxylet.getClass().getName();
  }
}
