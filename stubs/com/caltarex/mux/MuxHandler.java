// Stand-in for the host platform's mux handler: the base of a plug-in that the TCP stack feeds with
// socket events.
package com.caltarex.mux;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.util.Hashtable;
import java.util.Map;

public abstract class MuxHandler
{
  /** int[]: the stack application ids the handler wants. */
  public static final String CONF_STACK_ID = "mux.stack.id";
  /** String[]: the stack instances the handler attaches to; empty means all. */
  public static final String CONF_STACK_INSTANCE = "mux.stack.instance";

  private final Map<String, Object> _muxConfiguration = new Hashtable<String, Object>();
  private final MuxContext _context;
  private final Tracer _tracer;
  private final Tracer _proxyletTracer;

  public MuxHandler(int appId, String appName, String appInstance, MuxContext context)
  {
    _context = context;
    _tracer = new Tracer(appName);
    _proxyletTracer = new Tracer(appName + ".proxylet");
  }

  public Map<String, Object> getMuxConfiguration()
  {
    return _muxConfiguration;
  }

  public Tracer getTracer()
  {
    return _tracer;
  }

  public Tracer getProxyletTracer()
  {
    return _proxyletTracer;
  }

  public MuxContext getMuxContext()
  {
    return _context;
  }

  public abstract void init(Config config) throws ConfigException;

  public abstract boolean accept(int appId, String host, String instance);

  public abstract void muxOpened(MuxConnection conn);

  public abstract void muxClosed(MuxConnection conn);

  public abstract void tcpSocketConnected(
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
      long connectionId,
      int appData);

  public abstract void tcpSocketData(MuxConnection conn, int sockId, long handlerData, byte[] data, int offset, int len);

  public abstract void tcpSocketClosed(MuxConnection conn, int sockId);
}
