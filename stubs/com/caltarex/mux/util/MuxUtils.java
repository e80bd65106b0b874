// Stand-in for the host platform's mux helpers.
package com.caltarex.mux.util;

public class MuxUtils
{
  /** The IPv4 address held in an int, in dotted form. */
  public static String getIPAsString(int ip)
  {
    return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
  }
}
