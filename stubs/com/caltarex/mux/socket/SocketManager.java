// Stand-in for the host platform's socket manager: the handler's own register of the sockets of a
// mux connection, by type and id. Only TCP sockets (type 2) exist here.
package com.caltarex.mux.socket;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

public class SocketManager
{
  public static final int TYPE_TCP = 2;

  private final Hashtable<Integer, TcpSocket> _tcpSockets = new Hashtable<Integer, TcpSocket>();

  public void addSocket(TcpSocket socket)
  {
    _tcpSockets.put(socket.getSockId(), socket);
  }

  public TcpSocket getSocket(int type, int id)
  {
    return type == TYPE_TCP ? _tcpSockets.get(id) : null;
  }

  public TcpSocket removeSocket(int type, int id)
  {
    return type == TYPE_TCP ? _tcpSockets.remove(id) : null;
  }

  public Enumeration<TcpSocket> getSockets(int type)
  {
    return type == TYPE_TCP ? _tcpSockets.elements() : Collections.<TcpSocket>emptyEnumeration();
  }

  public int getSocketsSize()
  {
    return _tcpSockets.size();
  }
}
