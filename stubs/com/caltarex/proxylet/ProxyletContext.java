// Stand-in for the host platform's proxylet API: the context the proxylets log through.
package com.caltarex.proxylet;

public interface ProxyletContext
{
  void debug(String msg);

  void debug(String msg, Throwable t);

  boolean isDebugEnabled();

  void log(String msg);

  Object getAttribute(String name);

  void setAttribute(String name, Object value);
}
