// Stand-in for the host platform's proxylet engine: an error in a context XML document.
package com.caltarex.proxylet.engine.xml;

public class XMLConfigException extends Exception
{
  public XMLConfigException(String message)
  {
    super(message);
  }
}
