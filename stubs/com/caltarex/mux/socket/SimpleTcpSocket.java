// Stand-in for the host platform's simple TCP socket: writes and closes go through its mux
// connection, which holds the real socket by sock id.
package com.caltarex.mux.socket;

import com.caltarex.mux.MuxConnection;

public class SimpleTcpSocket extends TcpSocket
{
  private final boolean _clientSocket;
  private final long _connectionId;
  private final String _host;

  /** A socket reported by the stack. Local address, mss and window are not used here. */
  public SimpleTcpSocket(
      MuxConnection conn,
      int sockId,
      int remoteIP,
      int remotePort,
      int localIP,
      int localPort,
      int mss,
      int winSize,
      boolean ssl,
      boolean clientSocket,
      long connectionId)
  {
    super(conn, sockId, remoteIP, remotePort, ssl);
    _clientSocket = clientSocket;
    _connectionId = connectionId;
    _host = null;
  }

  /** A socket to open toward host:remotePort. The local address is not used here. */
  public SimpleTcpSocket(
      MuxConnection conn,
      String host,
      int remoteIP,
      int remotePort,
      int localIP,
      int localPort,
      boolean ssl,
      long connectionId)
  {
    super(conn, 0, remoteIP, remotePort, ssl);
    _clientSocket = false;
    _connectionId = connectionId;
    _host = host;
  }

  /**
   * Connects (timeout in ms, -1 for none). On success the stack reports the new socket with
   * tcpSocketConnected after the current event; returns false when the connection fails.
   */
  public boolean open(long timeout)
  {
    _sockId = _conn.sendTcpSocketConnect(_host, _remotePort, _ssl, _connectionId, timeout);
    return _sockId != 0;
  }

  public void sendData(byte[] data, int offset, int len, boolean copy)
  {
    // The write is done before returning, so the data need no copy.
    _conn.sendTcpSocketData(_sockId, data, offset, len);
  }

  public void close()
  {
    _conn.sendTcpSocketClose(_sockId);
  }

  public boolean isClientSocket()
  {
    return _clientSocket;
  }

  public long getConnectionId()
  {
    return _connectionId;
  }
}
