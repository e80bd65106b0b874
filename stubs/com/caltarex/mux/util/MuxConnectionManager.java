// Stand-in for the host platform's register of a handler's open mux connections.
package com.caltarex.mux.util;

import com.caltarex.mux.MuxConnection;

import java.util.ArrayList;
import java.util.Random;

public class MuxConnectionManager
{
  private final ArrayList<MuxConnection> _connections = new ArrayList<MuxConnection>();
  private final Random _random = new Random();

  public synchronized void addMuxConnection(MuxConnection conn)
  {
    _connections.add(conn);
  }

  public synchronized void removeMuxConnection(MuxConnection conn)
  {
    _connections.remove(conn);
  }

  /** One of the connections, or null when there is none. */
  public synchronized MuxConnection getRandomMuxConnection()
  {
    if (_connections.isEmpty())
      return null;
    return _connections.get(_random.nextInt(_connections.size()));
  }

  public synchronized int size()
  {
    return _connections.size();
  }
}
