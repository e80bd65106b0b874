// Stand-in for the host platform's TCP socket handle: a socket of a mux connection, known by its id.
package com.caltarex.mux.socket;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.util.MuxUtils;

public class TcpSocket
{
  protected final MuxConnection _conn;
  /** 0 until the socket is opened. */
  protected int _sockId;
  protected final int _remoteIP;
  protected final int _remotePort;
  protected final boolean _ssl;

  protected TcpSocket(MuxConnection conn, int sockId, int remoteIP, int remotePort, boolean ssl)
  {
    _conn = conn;
    _sockId = sockId;
    _remoteIP = remoteIP;
    _remotePort = remotePort;
    _ssl = ssl;
  }

  public int getSockId()
  {
    return _sockId;
  }

  public int getRemoteIP()
  {
    return _remoteIP;
  }

  /** The remote address in dotted form. */
  public String getRemoteHost()
  {
    return MuxUtils.getIPAsString(_remoteIP);
  }
}
