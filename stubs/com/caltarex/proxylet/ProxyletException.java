// Stand-in for the host platform's proxylet API: a proxylet's failure.
package com.caltarex.proxylet;

public class ProxyletException extends Exception
{
  public ProxyletException(String message)
  {
    super(message);
  }

  public ProxyletException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
