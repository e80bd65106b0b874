// Stand-in for the host platform's mux connection to its TCP stack. Here it is the stack itself:
// real sockets in this process, whose events reach the handler one at a time, in order, on one
// event thread.
package com.caltarex.mux;

import com.caltarex.mux.socket.SocketManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MuxConnection
{
  private final MuxHandler _handler;
  private final int _stackAppId;
  private final String _stackInstance;
  private final SocketManager _socketManager = new SocketManager();
  /** The real sockets, by sock id, until their close is reported. */
  private final Map<Integer, Socket> _sockets = new ConcurrentHashMap<Integer, Socket>();
  /** Sock ids are unique in the process: the handler keys its sessions by them. */
  private static final AtomicInteger _nextSockId = new AtomicInteger(1);
  private final ThreadPoolExecutor _events;
  private ServerSocket _server;
  /** Once closed, the handler gets no more events of this connection. */
  private volatile boolean _closed;

  public MuxConnection(MuxHandler handler, int stackAppId, String stackInstance)
  {
    _handler = handler;
    _stackAppId = stackAppId;
    _stackInstance = stackInstance;
    // One event thread at most, so events run in the order they are queued; it ends when idle.
    _events = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), MuxContext::daemon);
    _events.allowCoreThreadTimeOut(true);
  }

  /** Attaches to the handler when its stack instance list is empty or names this stack. */
  public boolean open()
  {
    String[] instances = (String[]) _handler.getMuxConfiguration().get(MuxHandler.CONF_STACK_INSTANCE);
    if (instances != null && instances.length > 0 && !Arrays.asList(instances).contains(_stackInstance))
      return false;
    if (!_handler.accept(_stackAppId, InetAddress.getLoopbackAddress().getHostName(), _stackInstance))
      return false;
    _handler.muxOpened(this);
    return true;
  }

  /** Accepts client connections on host:port (0 for any free port); returns the bound port. */
  public int listen(String host, int port) throws IOException
  {
    final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
    _server = server;
    MuxContext.daemon(() -> {
      try
      {
        while (true)
          attach(server.accept(), false, true, 0L);
      }
      catch (IOException e)
      {
        // The server socket is closed.
      }
    }).start();
    return server.getLocalPort();
  }

  public void close()
  {
    _closed = true;
    if (_server != null)
      shut(_server);
    for (Socket s : _sockets.values())
      shut(s);
    _handler.muxClosed(this);
  }

  public SocketManager getSocketManager()
  {
    return _socketManager;
  }

  /**
   * Connects to host:port (TLS when ssl; timeout in ms, 0 or less for none). The new socket is
   * reported later by tcpSocketConnected with the given connection id. Returns its sock id, or 0.
   */
  public int sendTcpSocketConnect(String host, int port, boolean ssl, long connectionId, long timeout)
  {
    Socket s = new Socket();
    try
    {
      s.connect(new InetSocketAddress(host, port), (int) Math.max(timeout, 0L));
      if (ssl)
      {
        SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
        tls.startHandshake();
        s = tls;
      }
    }
    catch (IOException e)
    {
      shut(s);
      return 0;
    }
    return attach(s, ssl, false, connectionId);
  }

  /** Writes to the socket; a failed write closes it. Nothing is done once the socket is closed. */
  public void sendTcpSocketData(int sockId, byte[] data, int offset, int len)
  {
    Socket s = _sockets.get(sockId);
    if (s == null)
      return;
    try
    {
      synchronized (s)
      {
        s.getOutputStream().write(data, offset, len);
      }
    }
    catch (IOException e)
    {
      shut(s);
    }
  }

  /** Closes the socket; its reader then reports tcpSocketClosed. */
  public void sendTcpSocketClose(int sockId)
  {
    Socket s = _sockets.get(sockId);
    if (s != null)
      shut(s);
  }

  private int attach(final Socket s, final boolean ssl, final boolean clientSocket, final long connectionId)
  {
    final int sockId = _nextSockId.getAndIncrement();
    _sockets.put(sockId, s);
    final int remoteIP = ip(s.getInetAddress());
    final int localIP = ip(s.getLocalAddress());
    // Java sockets know no mss nor window: 0 is given for both.
    post(() -> _handler.tcpSocketConnected(
        this, sockId, remoteIP, s.getPort(), localIP, s.getLocalPort(), 0, 0, ssl, clientSocket, connectionId, 0));
    MuxContext.daemon(() -> read(s, sockId)).start();
    return sockId;
  }

  private void read(Socket s, int sockId)
  {
    try
    {
      InputStream in = s.getInputStream();
      while (true)
      {
        // A fresh array per read: the handler keeps it.
        byte[] data = new byte[8192];
        int n = in.read(data);
        if (n < 0)
          break;
        post(() -> _handler.tcpSocketData(this, sockId, 0L, data, 0, n));
      }
    }
    catch (IOException e)
    {
      // Reset by the peer, or closed here.
    }
    shut(s);
    _sockets.remove(sockId);
    post(() -> _handler.tcpSocketClosed(this, sockId));
  }

  private void post(Runnable event)
  {
    _events.execute(() -> {
      if (!_closed)
        event.run();
    });
  }

  /** The IPv4 address as an int; IPv6 addresses give 0. */
  private static int ip(InetAddress address)
  {
    byte[] b = address.getAddress();
    return b.length == 4 ? ByteBuffer.wrap(b).getInt() : 0;
  }

  private static void shut(Closeable c)
  {
    try
    {
      c.close();
    }
    catch (IOException e)
    {
      // Already closed.
    }
  }
}
