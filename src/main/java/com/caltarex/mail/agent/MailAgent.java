package com.caltarex.mail.agent;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.LongHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mail.agent.engine.MailProxyletContainer;
import com.caltarex.mail.agent.engine.MailProxyletContext;
import com.caltarex.mail.agent.engine.MailProxyletEngine;
import com.caltarex.mail.impl.MailBodyImpl;
import com.caltarex.mail.impl.MailHeaderImpl;
import com.caltarex.mail.impl.MailMessageImpl;
import com.caltarex.mail.impl.MailRequestImpl;
import com.caltarex.mail.impl.MailTransactionImpl;
import com.caltarex.mail.impl.MailTransactionImpl.Traffic;
import com.caltarex.mail.smtp.impl.SmtpRequestImpl;
import com.caltarex.mail.smtp.impl.SmtpResponseImpl;
import com.caltarex.mail.smtp.impl.SmtpTransactionImpl;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxContext;
import com.caltarex.mux.MuxHandler;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.mux.socket.TcpSocket;
import com.caltarex.mux.util.MuxConnectionManager;
import com.caltarex.mux.util.MuxUtils;
import com.caltarex.proxylet.mail.event.MailAbortEvent;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpTransaction;
import com.caltarex.proxylet.mail.smtp.event.SmtpAbortEvent;
import com.caltarex.proxylet.mail.smtp.event.SmtpTransactionEvent;
import com.caltarex.proxylet.mail.smtp.event.SmtpTransactionListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class MailAgent extends MuxHandler implements ConfigListener
{
  public MailAgent(int appId, String appName, String appInstance, MuxContext context)
  {
    super(appId, appName, appInstance, context);

    int[] stackIds = new int[1];
    stackIds[0] = 266;
    getMuxConfiguration().put(MuxHandler.CONF_STACK_ID, stackIds);
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  private String _smtpHost;

  private String _smtpHostSSL;

  private byte[] _smtpBanner;

  private int _smtpPort;

  private int _smtpPortSSL;

  private int _ssl;

  private static final int SSL_ASIS = 0;

  private static final int SSL_SSL = 1;

  private static final int SSL_NOTSSL = 2;

  // One lock is working on hot reconfiguration.
  private String lockUpdatingProperties = "Lock";

  private String _stacksList;

  private int _maxSizeBuffer;

  private boolean _absorbUnknownCommand;

  private boolean _abortOnUnknownCommand;

  private Config _config;

  private MailProxyletContainer _proxyletContainer;

  private MailProxyletEngine _proxyletEngine;

  private MuxConnectionManager _muxConnectionManager;

  private static final byte[] SMTP_SYNTAX_ERROR = "500 Syntax error, command unrecognized\r\n".getBytes();
  private static final byte[] SMTP_NOT_IMPLEMENTED = "502 Command not implemented\r\n".getBytes();

  public void destroy()
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:destroy()");

    if (_proxyletContainer != null)
    {
      _proxyletContainer.destroy();
      _proxyletContainer = null;
    }
    _proxyletEngine = null;
    // The static map is replaced by an empty one.
    _transactionMap = new LongHashtable();
    _muxConnectionManager = null;

    if (_config != null)
    {
      _config.unregisterListener(this, "mailAgent.*");
      _config = null;
    }
  }

  private static Tracer _tracer;
  private static Tracer _pxletTracer;

  public static Tracer getStaticTracer()
  {
    // Before init, the default tracer is returned.
    if (_tracer == null)
      return Traces.def;

    return _tracer;
  }

  public static Tracer getStaticProxyletTracer()
  {
    if (_pxletTracer == null)
      return Traces.def;

    return _pxletTracer;
  }

  /**
   * Handler initialisation.
   * 
   * @param config
   * @throws ConfigException
   */
  public void init(Config config) throws ConfigException
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:init()");

    _tracer = getTracer();
    _pxletTracer = getProxyletTracer();

    _muxConnectionManager = new MuxConnectionManager();
    // Properties are read first: setStackInstance needs the stack list, and createContainer needs
    // the banner.
    readProperties(config);
    setStackInstance();

    try
    {
      createContainer(config);
    }
    catch (Exception ex)
    {
      throw new ConfigException("Cannot create Container:" + ex);
    }

    // The listener is registered last, so no change event arrives before the container exists.
    config.registerListener(this, "mailAgent.*");
    _config = config;
  }

  private void createContainer(Config config) throws Exception
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:createContainer()");

    // The proxylet tracer is the thread tracer while the container is constructed. The agent
    // tracer is restored before the load.
    TracerManager.setThreadTracer(getProxyletTracer());

    if (_proxyletContainer != null)
    {
      _proxyletContainer.destroy();
    }

    _proxyletContainer = new MailProxyletContainer();

    TracerManager.setThreadTracer(getTracer());

    _proxyletContainer.load(config, "mailAgent.pxlet");

    // Set before init so that proxylets see "asMTA" at initialisation. It is true when a banner is
    // configured.
    _proxyletContainer.getMailProxyletContext().setAttribute("asMTA", new Boolean(_smtpBanner != null));

    _proxyletContainer.init(config);

    _proxyletEngine = _proxyletContainer.getMailProxyletEngine();
  }

  private void readProperties(Config config)
  {
    try
    {
      _stacksList = config.getString("mailAgent.stack", "*").trim();

      String mtaBanner;
      String secure;
      synchronized (lockUpdatingProperties)
      {
        mtaBanner = config.getString("mailAgent.mtaBanner", null);
        if (mtaBanner != null)
        {
          // The banner gets CRLF appended. Without a banner the agent relays to an MTA.
          mtaBanner += "\r\n";
          _smtpBanner = mtaBanner.getBytes();
        }
        else
          _smtpBanner = null;
        _smtpHost = config.getString("mailAgent.mtaAddress", "localhost").trim();
        _smtpHostSSL = config.getString("mailAgent.mtaAddressSSL", "localhost").trim();
        _smtpPort = config.getInt("mailAgent.mtaPort", 25);
        _smtpPortSSL = config.getInt("mailAgent.mtaPortSSL", 465);
        _maxSizeBuffer = config.getInt("mailAgent.bufferSize", 10000);
        secure = config.getString("mailAgent.secure", "bouffon");
        if (secure.equals("AsIs"))
          _ssl = SSL_ASIS;
        else if (secure.equals("NeverSSL"))
          _ssl = SSL_NOTSSL;
        else
          _ssl = SSL_SSL;
      }

      _absorbUnknownCommand = config.getBoolean("mailAgent.absorbUnknownCommand", true);
      _abortOnUnknownCommand = config.getBoolean("mailAgent.abortOnUnknownCommand", true);
      if (getTracer().isEnabled(7))
      {
        getTracer().logDebug("MailAgent:readProperties:stacks list is " + _stacksList);
        getTracer().logDebug("MailAgent:readProperties:MTA banner is " + mtaBanner);
        getTracer().logDebug("MailAgent:readProperties:SMTP server is " + _smtpHost + ":" + _smtpPort);
        getTracer().logDebug("MailAgent:readProperties:SMTPS server is " + _smtpHostSSL + ":" + _smtpPortSSL);
        getTracer().logDebug("MailAgent:readProperties:bufferSize is " + _maxSizeBuffer);
        getTracer().logDebug("MailAgent:readProperties:absorbUnknownCommand is " + _absorbUnknownCommand);
        getTracer().logDebug("MailAgent:readProperties:abortOnUnknownCommand is " + _abortOnUnknownCommand);
        getTracer().logDebug(
            "MailAgent:readProperties:SSL is "
                + secure
                + ":"
                + _ssl);
      }
    }
    catch (Exception ex)
    {
      // When the read fails, fields not yet read keep their previous values.
      getTracer().logErr("MailAgent:readProperties:cannot get config parameters", ex);
    }
  }

  /**
   * 
   * Check if the given application is known into the Handler.
   * 
   * @param appid :
   *          the application id of the Stack.
   * @param host_name :
   *          the host_name of the Stack.
   * @param instance :
   *          the instance name.
   * 
   * @return true if the application is known.
   */
  public boolean accept(int appid, String host_name, String instance)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug(
          "MailAgent:accept(AppId=" + appid + ", Host=" + host_name + ", instance=" + instance + ")");

    return true;
  }

  public void muxOpened(MuxConnection conn)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:muxOpened()");

    _muxConnectionManager.addMuxConnection(conn);
  }

  public void muxClosed(MuxConnection conn)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:muxClosed()");

    // Null after destroy.
    if (_muxConnectionManager != null)
      _muxConnectionManager.removeMuxConnection(conn);
  }

  /**
   * Logs the pending transactions and resets the counters.
   */
  public synchronized void resetCounters()
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:resetCounters()");

    // A failure while logging is caught, so the counters are still reset.
    try
    {
      getTracer().logWarn(
          "MailAgent:NbOfSocketsInCnxManager="
              + _muxConnectionManager.getRandomMuxConnection().getSocketManager().getSocketsSize());
      if (_transactionMap.size() > 0)
      {
        getTracer().logWarn(
            "MailAgent:_transactionMap.size()=" + _transactionMap.size());
        Enumeration enu = _transactionMap.elements();
        while (enu.hasMoreElements())
        {
          SmtpTransactionImpl transaction = (SmtpTransactionImpl) enu.nextElement();
          if (transaction != null)
            getTracer().logWarn(transaction.toString());
        }

      }
    }
    catch (Exception ex)
    {
      getTracer().logWarn("MailAgent:getCounters", ex);
    }

    for (int i = _compteurs.length - 1; i >= 0; i--)
      _compteurs[i] = 0;
  }

  public static final int COUNT_MAIL_CLIENT_NUMBER = 0;
  public static final int COUNT_STACK_NUMBER = 1;
  public static final int COUNT_FWD_MSG = 2;
  public static final int COUNT_ALTERED_MSG = 3;
  public static final int COUNT_TOO_BIG_MSG = 4;
  public static final int COUNT_INVALID_COMMAND = 5;
  public static final int COUNT_CNX_CLOSED = 6;
  public static final int COUNT_CNX_ABORTED = 7;

  public static int[] _compteurs = new int[8];

  private synchronized void incrCpt(int index)
  {
    _compteurs[index]++;
  }

  public synchronized int[] getCounters()
  {
    // The two gauge slots are refreshed on every call. The shared static array itself is returned.
    _compteurs[COUNT_MAIL_CLIENT_NUMBER] = _transactionMap.size();
    if (_muxConnectionManager == null)
      _compteurs[COUNT_STACK_NUMBER] = 0;
    else
      _compteurs[COUNT_STACK_NUMBER] = _muxConnectionManager.size();
    return _compteurs;
  }

  public void tcpSocketClosed(MuxConnection conn, int sockid)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:tcpSocketClosed(<<<CONNECTION CLOSED>>>):sockId=" + sockid);

    SimpleTcpSocket s = (SimpleTcpSocket) conn.getSocketManager().getSocket(
        2,
        sockid);
    if (s == null)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:tcpSocketClosed:socket is null!");
      // A missing socket with id 0 is not removed from the manager.
      if (sockid != 0)
        conn.getSocketManager().removeSocket(2, sockid);
      return;
    }

    boolean isClientSocket = s.isClientSocket();
    if (getTracer().isEnabled(7))
      getTracer().logDebug(
          "MailAgent:tcpSocketClosed:isClientSocket=" + isClientSocket);
    // A client socket is keyed by its own id, and an MTA socket by its connection id.
    long connectId = (isClientSocket) ? sockid : s.getConnectionId();

    SmtpTransactionImpl transaction;
    synchronized (_transactionMap)
    {
      transaction = (SmtpTransactionImpl) _transactionMap.get(connectId);
    }

    if (transaction != null)
    {
      // Synchronization with tcpSocketData:
      synchronized (transaction)
      {
        // The transaction lock serialises this with tcpSocketData and the pooled handlers. An
        // invalid transaction is not cleaned again.
        if (transaction.isValid())
        {
          if (transaction.getTraffic(isClientSocket).isPendingData())
          {
            transaction.setClosing(true);
            getTracer().logErr("MailAgent: MM4 data sending abnormality or socket close,Removal of abnormal data.");
            cleanContext(s);
          }
          else
          {
            cleanContext(s);
          }
        }
        else
        {
          if (getTracer().isEnabled(7))
            getTracer().logDebug("MailAgent:tcpSocketClosed:NOT VALID:" + transaction);
        }
      }
    }

    // Removes this socket from the manager.
    conn.getSocketManager().removeSocket(2, sockid);
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:tcpSocketClosed returns:sockId=" + sockid);
  }

  /**
   * Keyed by client socket id.
   */
  private static LongHashtable _transactionMap = new LongHashtable();

  private void processDataFromServer(final SimpleTcpSocket sock, final SmtpTransactionImpl transaction)
      throws Exception
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:processDataFromServer():connectionId=" + sock.getConnectionId());

    // Call the proxylets onSMTPResponse asynchronously
    if (_proxyletContainer.getChain(MailProxyletContext.CHAIN_RESPONSE).getSize() == 0)
    {
      handleSmtpResponse(transaction);
    }
    else
    {
      // The proxylets run on a pool thread. That thread re-locks the transaction and rechecks its
      // validity, since the socket may have closed in between.
      Runnable runnable = new Runnable() {
        public void run()
        {
          synchronized (transaction)
          {
            if (!transaction.isValid())
            {
              if (getTracer().isEnabled(7))
                getTracer().logDebug("MailAgent:processDataFromServer:NOT VALID:" + transaction);
              return;
            }
            handleSmtpResponse(transaction);
          }
        }
      };
      getMuxContext().getThreadPool().start(runnable);
    }
  }

  private void handleSmtpResponse(SmtpTransactionImpl transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:handleSmtpResponse()");

    Traffic traffic = transaction.getServerTraffic();
    traffic.startLineParsing(true);
    byte[] rawdata = transaction.getServerTraffic().getData();

    SmtpResponseImpl response = null;
    while (traffic.hasMoreLine())
    {
      // Continuation lines are skipped, so the proxylets receive one response per final reply
      // line. The reply is then forwarded as a whole paragraph.
      if (rawdata[traffic.getLineOffset() + 3] == '-')
        continue;

      response = new SmtpResponseImpl(transaction);
      if (!callSmtpProxylets(response))
      {
        // ABORT
        return;
      }
      forwardToClient(response);
      // Switch to take into account proxylet modification on the size of the
      // data.
      traffic.startLineParsing(false);
    }
    // The code of the last final line decides the AUTH, TLS and DATA state.
    checkResponseCode(response);
    // Clears the answered request, so that a later cleanContext does not fire an abort event for
    // it.
    transaction.setSmtpRequest(null);
    traffic.purgeData();

    if (transaction.isClosing())
      cleanContext(transaction.getSocketToMTA());

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:handleSmtpResponse():returns");
  }

  private boolean callSmtpProxylets(SmtpResponseImpl response)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:callSmtpProxylets(s)");

    // A proxylet exception counts as status 2, so the response proceeds.
    int status = MailProxyletEngine.OK;

    try
    {
      status = _proxyletEngine.handleSmtpResponse(response);
    }
    catch (Exception ex)
    {
    }

    // 0 means ABORT
    if (status == MailProxyletEngine.ABORT)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:callSmtpProxylets:ABORT");
      abort((SmtpTransactionImpl) response.getTransaction());
      return false;
    }
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:callSmtpProxylets():returns");

    return true;
  }

  private void checkResponseCode(SmtpResponseImpl response)
  {
    // If the code cannot be parsed, it stays 0, which matches none of 334, 354 or 220.
    int code = 0;
    try
    {
      code = new Integer(response.getCode()).intValue();
    }
    catch (Exception ex)
    {
    }
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:checkResponseCode():" + code);

    SmtpTransactionImpl transaction = (SmtpTransactionImpl) response.getTransaction();
    // While code 334 is in effect, tcpSocketData passes client bytes straight to the MTA and
    // bypasses the proxylets. This lets the AUTH exchange through.
    transaction.setAUTH(code == 334);

    // A reply of 354 opens the message: the next client data is parsed as an RFC822 header
    // (section 1).
    if (code == 354)
    {
      transaction.setSection(MailTransactionImpl.HDR822_SECTION);
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:handleSmtpResponse:setSection(HDR822_SECTION)");
    }
    else if (transaction.getTLS() == SmtpTransactionImpl.TLS_REQUIRED)
    {
      // When TLS state is 1, a 220 reply moves it to 2, after which tcpSocketData relays the bytes
      // untouched in both directions. Any other reply resets it to 0.
      if (code == 220)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:handleSmtpResponse:setTLS(TLS ACCEPTED)");
        transaction.setTLS(SmtpTransactionImpl.TLS_ACCEPTED);
      }
      else
      {
        transaction.setTLS(SmtpTransactionImpl.NO_TLS);
      }
    }
  }

  private void processDataFromClient(SimpleTcpSocket sock, SmtpTransactionImpl transaction)
      throws Exception
  {
    long sockid = sock.getSockId();
    int section = transaction.getSection();

    if (getTracer().isEnabled(7))
      getTracer().logDebug(
          "MailAgent:processDataFromClient():sockId=" + sockid + ", section=" + transaction.getSectionName());

    // Sections: 0 = SMTP, 1 = RFC822 header, 2 = RFC822 data, 3 = ignored data
    if (section == MailTransactionImpl.HDR822_SECTION)
    {
      process822HeaderSection(transaction);
      // section may have been changed by process822HeaderSection
      section = transaction.getSection();
    }

    if (section == MailTransactionImpl.DATA822_IGNORE_SECTION)
    {
      processIgnoreSection(transaction);
    }
    else if (section == MailTransactionImpl.DATA822_SECTION)
    {
      process822DataSection(transaction);
    }
    else if (section == MailTransactionImpl.SMTP_SECTION)
    {
      processSmtpSection(transaction);
    }
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:processDataFromClient:returns");

  }

  private void process822HeaderSection(SmtpTransactionImpl transaction) throws Exception
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:process822HeaderSection()");
    Traffic traffic = transaction.getClientTraffic();

    byte[] rawdata = traffic.getData();
    int offset = traffic.getOffset();
    int len = traffic.getLength();

    MailHeaderImpl headerImpl = new MailHeaderImpl();
    // The header length is the number of bytes the header parser consumed. process822DataSection
    // uses it to find where the body starts.
    traffic.setHeaderLen(headerImpl.setData(rawdata, offset, len));
    transaction.setAttribute("%HEADER", headerImpl);

    MailRequestImpl req = new MailRequestImpl(headerImpl);
    req.setTransaction(transaction);
    transaction.setMailRequest(req);
    req.setProxyletContext(_proxyletContainer.getMailProxyletContext());

    // Fire handleHeaderMessage event
    int status = handleHeaderMessage(req);
    // Status 0 skips the message proxylets. Status 2 runs them on a pool thread, and any other
    // status runs them on this thread.
    if (status == MailProxyletEngine.TO_BE_IGNORED)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:process822HeaderSection:setSection(DATA822_IGNORE_SECTION)");
      transaction.setSection(MailTransactionImpl.DATA822_IGNORE_SECTION);
    }
    else
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:process822HeaderSection:setSection(DATA822_SECTION)");
      transaction.setSection(MailTransactionImpl.DATA822_SECTION);
      transaction.setIsThread(status == MailProxyletEngine.CREATE_THREAD);
    }
  }

  private void processIgnoreSection(SmtpTransactionImpl transaction) throws Exception
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:processIgnoreSection:DATA822_IGNORE_SECTION processing");

    Traffic traffic = transaction.getClientTraffic();
    // The tail bytes are saved before forwardToServer purges the buffer. checkEndOfMessage is
    // called only after that save.
    traffic.saveLastBytes();
    forwardToServer(transaction);

    if (traffic.checkEndOfMessage())
    {
      transaction.removeAttribute("%HEADER");

      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:processIgnoreSection:setSection(SMTP_SECTION)");
      transaction.setSection(MailTransactionImpl.SMTP_SECTION);
      transaction.setMailRequest(null);
      transaction.storeMessageSizeAttr();
      incrCpt(COUNT_FWD_MSG);

    }
  }

  private void process822DataSection(SmtpTransactionImpl transaction) throws Exception
  {
    Traffic traffic = transaction.getClientTraffic();
    traffic.saveLastBytes();

    if (!traffic.checkEndOfMessage())
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:process822DataSection():end of msg not reached");
      return;
    }
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:process822DataSection()");

    byte[] rawdata = traffic.getData();
    int offset = traffic.getOffset();
    int len = traffic.getLength();
    int hdrLen = traffic.getHeaderLen();
    MailHeaderImpl headerImpl = (MailHeaderImpl) transaction.getAttribute("%HEADER");

    // The length given is len - 5, which drops the five-byte \r\n.\r\n terminator.
    MailMessageImpl msg = new MailMessageImpl(headerImpl, rawdata, offset + hdrLen, len - 5);
    msg.setTransaction(transaction);
    MailRequestImpl req = (MailRequestImpl) headerImpl.getMailRequest();
    req.setMailMessage(msg);
    msg.setMailRequest(req);
    MailBodyImpl mailBodyImpl = (MailBodyImpl) msg.getBody();
    mailBodyImpl.setMailRequest(req);
    mailBodyImpl.setTransaction(transaction);
    // Prepared in advance, so that a respond status in handleMailMessage has a response to send.
    transaction.setAttribute("%RESPONSE", new SmtpResponseImpl(
        transaction,
        _proxyletContainer.getMailProxyletContext()));
    handleMailMessage(req, transaction, traffic);
  }

  private void processSmtpSection(final SmtpTransactionImpl transaction) throws Exception
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:processSmtpSection()");

    if (_proxyletContainer.getChain(MailProxyletContext.CHAIN_REQUEST).getSize() == 0)
    {
      handleSmtpRequest(transaction);
    }
    else
    {
      Runnable runnable = new Runnable() {
        public void run()
        {
          synchronized (transaction)
          {
            try
            {
              // The transaction may have been freed while this task waited for the lock.
              if (!transaction.isValid())
              {
                if (getTracer().isEnabled(7))
                  getTracer().logDebug("MailAgent:processSmtpSection:NOT VALID:" + transaction);
                return;
              }
              handleSmtpRequest(transaction);
            }
            catch (Exception ex)
            {
              getTracer().logErr("MailAgent:processSmtpSection:failure:abort the current transaction", ex);
              abort(transaction);
            }
          }
        }
      };
      getMuxContext().getThreadPool().start(runnable);
    }
  }

  private void handleSmtpRequest(SmtpTransactionImpl transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:handleSmtpRequest()");

    Traffic traffic = transaction.getClientTraffic();

    traffic.startLineParsing(true);
    // Proxylet status: 0 = abort, 1 = respond, 2 = proceed
    int status = MailProxyletEngine.OK;
    while (traffic.hasMoreLine())
    {
      SmtpRequestImpl req = new SmtpRequestImpl(transaction);

      // An unknown command is handled in this order. Abort wins over absorb. Absorb drops the line
      // without forwarding it. If neither applies, the line is forwarded unchanged without calling
      // the proxylets.
      if (transaction.getCommandCode() == null)
      {
        if (_abortOnUnknownCommand)
        {
          getTracer().logWarn(
              "MailAgent:handleSmtpRequest:abortOnUnknownCommand:"
                  + req.getCommandName()
                  + " sent by: "
                  + transaction.getRemoteAddr());
          abort(transaction);
          incrCpt(COUNT_INVALID_COMMAND);
          return;
        }
        if (_absorbUnknownCommand)
        {
          getTracer().logWarn(
              "MailAgent:handleSmtpRequest:absorbUnknownCommand:"
                  + req.getCommandName()
                  + " sent by: "
                  + transaction.getRemoteAddr());
          incrCpt(COUNT_INVALID_COMMAND);
          continue;
        }
        status = MailProxyletEngine.OK;
      }
      else
      {
        try
        {
          status = _proxyletEngine.handleSmtpRequest(req);
        }
        catch (Exception ex)
        {
          status = MailProxyletEngine.OK;
        }
      }

      // Status 1: the proxylet's response goes to the client and the loop stops. Lines that are
      // still buffered are discarded by purgeData below.
      if (status == MailProxyletEngine.RESPONSE)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:handleSmtpRequest:RESPOND_FIRSTorLAST_PROXYLET");
        SmtpResponseImpl response = (SmtpResponseImpl) req.getSmtpResponse();
        forwardToClient(response);
        // change the section if the code is 354
        checkResponseCode(response);
        // Don't treat other possible command and wait for the next
        // confirmation.
        break;
      }

      if (status == MailProxyletEngine.ABORT)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:handleSmtpRequest:ABORT");
        abort(transaction);
        return;
      }

      byte[] rawdata;
      int offset;
      int len;
      // An altered request is sent from its own buffer, and an unaltered one from the received
      // line.
      if (req.isAltered())
      {
        rawdata = req.getData();
        offset = 0;
        len = req.getDataLen();
      }
      else
      {
        rawdata = traffic.getData();
        offset = traffic.getLineOffset();
        len = traffic.getLineLength();
      }

      if (transaction.getSocketToMTA() == null)
      {
        respondErrorToClient(transaction);
      }
      else
      {
        write(transaction.getSocketToMTA(), rawdata, offset, len);
      }
    } // End while loop

    traffic.purgeData();

    // Uses the status of the last line processed. In banner mode, a QUIT that a proxylet answered
    // closes the client connection.
    if (transaction.getSocketToMTA() == null && status == MailProxyletEngine.RESPONSE && transaction.getCommandCode() == SmtpRequest.CommandCode.QUIT)
    {
      SimpleTcpSocket socketToClient = transaction.getClientSocket();

      cleanContext(socketToClient);
      if (getTracer().isEnabled(7))
        getTracer().logDebug(
            "MailAgent:handleSmtpRequest:close the ClientSocket, id=" + socketToClient.getSockId());
      socketToClient.close();
    }
    if (transaction.isClosing())
      cleanContext(transaction.getClientSocket());

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:handleSmtpRequest():returns");
  }

  private int handleHeaderMessage(MailRequestImpl req)
  {
    // Starts at 0, so a proxylet exception makes the message pass through in section 3 without the
    // message proxylets.
    int status = MailProxyletEngine.TO_BE_IGNORED;

    try
    {
      status = _proxyletEngine.handleHeaderMessage(req);
    }
    catch (Exception ex)
    {
      getTracer().logErr("MailAgent:handleHeaderMessage:", ex);
    }
    return status;
  }

  /**
   * Runs the message proxylets, in a pooled thread if the transaction asks for it.
   * 
   * @param req
   * @param transaction
   * @param traffic
   */
  private void handleMailMessage(
      final MailRequestImpl req,
      final SmtpTransactionImpl transaction,
      final Traffic traffic)
  {
    if (transaction.isThread())
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:handleMailMessage:creating a thread");
      Runnable runnable = new Runnable() {
        public void run()
        {
          synchronized (transaction)
          {
            try
            {
              // The transaction may have been freed while this task waited for the lock.
              if (!transaction.isValid())
              {
                if (getTracer().isEnabled(7))
                  getTracer().logDebug("MailAgent:handleMailMessage:NOT VALID:" + transaction);
                return;
              }
              MailMessageImpl msg = (MailMessageImpl) req.getMailMessage();
              handleMailMessage(req, transaction, msg, traffic);
            }
            catch (Exception ex)
            {
              getTracer().logErr("MailAgent:handleMailMessage:exception ", ex);
            }
          }
        }
      };
      try
      {
        getMuxContext().getThreadPool().start(runnable);
      }
      catch (InterruptedException ex)
      {
        getTracer().logErr("MailAgent:handleMailMessage:cannot start thread", ex);
      }
    }
    else
    {
      MailMessageImpl msg = (MailMessageImpl) req.getMailMessage();
      handleMailMessage(req, transaction, msg, traffic);
    }
  }

  /**
   * Implementation of handleMailMessage. The messages sent to the server can be
   * either the original mail message, composed of the header and the data as
   * they have been received on the socket, or the new mail message if the
   * proxylet has altered the body (if the body has been read or replaced
   * through the API).
   * 
   * @param req
   * @param transaction
   * @param msg
   * @param traffic
   */
  private void handleMailMessage(MailRequestImpl req, SmtpTransactionImpl transaction, MailMessageImpl msg, Traffic traffic)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:handleMailMessage:calling proxyletEngine");

    int status = MailProxyletEngine.OK;
    try
    {
      // The message size is stored before the proxylets run. An exception from the engine leaves
      // the status at 2, so the message is forwarded.
      transaction.storeMessageSizeAttr();
      // Call the proxylets, to call onMessageBody
      status = _proxyletEngine.handleMailMessage(req);
    }
    catch (Exception ex)
    {
    }
    if (status == MailProxyletEngine.OK)
    {
      // no alteration is made in the message: forward the original message to
      // the server.
      if (!msg.isAltered())
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:handleMailMessage:no proxylet alteration");

        forwardToServer(transaction);
      }
      else
      {
        // the message has been modified by the proxylets:
        // forward it with the end-of-data marker added back
        incrCpt(COUNT_ALTERED_MSG);
        msg.write(transaction.getSocketToMTA(), true);
      }
    }
    else if (status == MailProxyletEngine.ABORT)
    {
      // Abort the request and close the socket
      abort(transaction);
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:handleMailMessage:ABORT");
      return;
    }
    else
    {
      // RESPOND_ERROR
      SmtpResponseImpl response = (SmtpResponseImpl) transaction.getAttribute("%RESPONSE");
      forwardToClient(response);
    }

    // Abort returns above without resetting these. Forward and respond both return to the SMTP
    // section and count the message as forwarded.
    transaction.removeAttribute("%HEADER");

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:handleMailMessage:setSection(SMTP_SECTION)");
    transaction.setSection(MailTransactionImpl.SMTP_SECTION);
    transaction.setMailRequest(null);

    traffic.purgeData();
    incrCpt(COUNT_FWD_MSG);
  }

  private void forwardToClient(SmtpTransactionImpl transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:forwardToClient:transaction");

    Traffic serverTraffic = transaction.getServerTraffic();
    // Relays the whole reply paragraph as it was received from the server.
    write(transaction.getClientSocket(), serverTraffic.getData(), serverTraffic.getParagraphOffset(), serverTraffic.getParagraphLength());
  }

  private void forwardToClient(SmtpResponseImpl response)
  {
    if (!response.isAltered())
    {
      forwardToClient((SmtpTransactionImpl) response.getTransaction());
      return;
    }

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:forwardToClient:smtpResponse");

    byte[] data = response.getData();
    int dataLen = response.getDataLen();

    SmtpTransactionImpl transaction = (SmtpTransactionImpl) response.getTransaction();
    write(transaction.getClientSocket(), data, 0, dataLen);
  }

  /**
   * A recognised command gets 502, and an unrecognised one gets 500.
   */
  private void respondErrorToClient(SmtpTransactionImpl transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:forwardToServer:no MTA defined");

    if (transaction.getCommandCode() != null) // These commands are recognized
      // but not handled (no backend).
      write(transaction.getClientSocket(), SMTP_NOT_IMPLEMENTED, 0, SMTP_NOT_IMPLEMENTED.length);
    else
      write(transaction.getClientSocket(), SMTP_SYNTAX_ERROR, 0, SMTP_SYNTAX_ERROR.length);
  }

  private void forwardToServer(SmtpTransactionImpl transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:forwardToServer:transaction");

    if (transaction.getSocketToMTA() == null)
    {
      respondErrorToClient(transaction);
      return;
    }

    Traffic traffic = transaction.getClientTraffic();
    write(transaction.getSocketToMTA(), traffic.getData(), traffic.getOffset(), traffic.getLength());
    traffic.purgeData();
  }

  private void write(SimpleTcpSocket socket, byte[] rawdata, int offset, int len)
  {
    if (socket == null)
    {
      getTracer().logDebug("MailAgent:write:Socket null. Ignore the client request.");
      return;
    }

    if (getTracer().isEnabled(7))
    {
      // Traces are cut to the first 50 bytes.
      int maxLen = len < 50 ? len : 50;

      if (socket.isClientSocket())
        getTracer().logDebug(
            "MailAgent:write:[" + len + " bytes]:sendData to MailClient on sockId=" + socket.getSockId() + "\n"
                + new String(rawdata, offset, maxLen));
      else
        getTracer().logDebug(
            "MailAgent:write:[" + len + " bytes]:sendData to MTA on sockId=" + socket.getSockId() + "\n"
                + new String(rawdata, offset, maxLen));
    }

    socket.sendData(rawdata, offset, len, false);
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:write:returns");
  }

  public void tcpSocketConnected(
      MuxConnection connection,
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
      int appData)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug(
          "MailAgent:tcpSocketConnected(<<<NEW CONNECTION>>>):isClientSocket="
              + clientSocket
              + ":SocketId="
              + sockId
              + ", ConnectId="
              + connectionId
              + ", remoteIP="
              + MuxUtils.getIPAsString(remoteIP));

    SimpleTcpSocket socket = new SimpleTcpSocket(
        connection,
        sockId,
        remoteIP,
        remotePort,
        localIP,
        localPort,
        mss,
        winSize,
        ssl,
        clientSocket,
        connectionId);

    // For a socket toward the MTA, connectionId is the client socket id that tcpSocketConnected
    // passed when it opened the socket.
    if (clientSocket == false)
    {
      SmtpTransactionImpl transaction = null;
      synchronized (_transactionMap)
      {
        transaction = (SmtpTransactionImpl) _transactionMap.get(connectionId);
      }

      if (transaction != null)
      {
        connection.getSocketManager().addSocket(socket);
        transaction.setSocketToMTA(socket);
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:tcpSocketConnected returns (The MTA has accepted the connection)");
        fireTransactionCreation(transaction);
      }
      else
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:tcpSocketConnected:sendClose on MTA socket: " + socket.getSockId());
        // The client side has already gone, so the MTA connection is closed straight away.
        connection.sendTcpSocketClose(sockId);
      }
      return;
    }

    long clientSockId = sockId;

    SmtpTransactionImpl transaction = null;
    synchronized (_transactionMap)
    {
      transaction = (SmtpTransactionImpl) _transactionMap.get(clientSockId);
    }

    // Ids are keys in the map, so an id that is still in use is refused rather than overwritten.
    if (transaction != null)
    {
      getTracer().logWarn(
          "MailAgent:tcpSocketConnected:sendClose:A Client has opened a connection with an already existing Id. Refuse the connection. SocketId="
              + clientSockId);

      socket.close();
      return;
    }

    // Calculate the sequence number of the connection from this client. We must
    // calculate it on each connection because we
    // can't memorize this data. For example, if the connection #1 closes
    // before the connection #3 opens, the next
    // sequence number is 3.
    int seq = 1;
    // Counts the registered sockets from the same remote IP before this one is added. Example: two
    // such sockets give seq = 3.
    Enumeration enu = connection.getSocketManager().getSockets(2);
    while (enu != null && enu.hasMoreElements())
    {
      TcpSocket s = (TcpSocket) enu.nextElement();
      if (s.getRemoteIP() == socket.getRemoteIP())
        seq++;
    }

    connection.getSocketManager().addSocket(socket);
    transaction = new SmtpTransactionImpl(_maxSizeBuffer);
    transaction.setAttribute("ConnectionSeq", new Integer(seq));
    transaction.setProxyletContext(_proxyletContainer.getMailProxyletContext());

    synchronized (_transactionMap)
    {
      _transactionMap.put(clientSockId, transaction);
    }

    String host = socket.getRemoteHost();
    transaction.setRemoteHost(host);
    transaction.setRemoteAddr(MuxUtils.getIPAsString(remoteIP));
    transaction.setClientSocket(socket);

    // The lock makes the banner, host, port and SSL mode read as one consistent set, even while
    // readProperties runs.
    synchronized (lockUpdatingProperties)
    {

      // In banner mode no MTA socket is opened. Requests are then answered by respondErrorToClient
      // unless a proxylet responds.
      if (_smtpBanner != null)
      {
        // Act as the server: send the banner and accept the message from the client
        write(socket, _smtpBanner, 0, _smtpBanner.length);

        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:tcpSocketConnected returns " + _smtpBanner);

        fireTransactionCreation(transaction);
        return;
      }

      // "AsIs" keeps the SSL flag of the incoming connection. "NeverSSL" forces plain, and every
      // other value forces SSL.
      if (_ssl == SSL_SSL)
        ssl = true;
      else
        if (_ssl == SSL_NOTSSL)
        ssl = false;

      // The client socket id becomes the connection id of the MTA socket. This is the key that
      // later pairs the MTA events with this transaction.
      long connId = sockId;
      String hostToMTA;
      int portToMTA;
      if (ssl)
      {
        portToMTA = _smtpPortSSL;
        hostToMTA = _smtpHostSSL;
      }
      else
      {
        portToMTA = _smtpPort;
        hostToMTA = _smtpHost;
      }

      if (getTracer().isEnabled(7))
        getTracer().logDebug(
            "MailAgent:tcpSocketConnected:creating a socket to the Server: " + hostToMTA + ":" + portToMTA);

      SimpleTcpSocket sSock = new SimpleTcpSocket(connection, hostToMTA, 0, portToMTA, 0, 0, ssl, connId);
      // If the open fails, cleanContext on the MTA socket removes the transaction by its
      // connection id and closes the client.
      if (!sSock.open(-1L))
        cleanContext(sSock);
    }
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:tcpSocketConnected returns");
  }

  public void tcpSocketData(MuxConnection connection, int sockId, long handlerData, byte[] rawdata, int offset, int len)
  {
    SimpleTcpSocket socket = (SimpleTcpSocket) connection.getSocketManager().getSocket(
        2,
        sockId);

    if (socket == null)
    {
      getTracer().logErr("MailAgent:tcpSocketData():no socket found:" + sockId);
      return;
    }

    boolean isClientSocket = socket.isClientSocket();
    if (getTracer().isEnabled(7))
      getTracer().logDebug(
          "MailAgent:tcpSocketData(<<<NEW DATA>>>):sockId=" + sockId + ", isClientSocket=" + isClientSocket);

    // The MTA socket was opened with the client socket id as its connection id, so both directions
    // resolve to the same map key.
    long connectId = (isClientSocket) ? sockId : socket.getConnectionId();

    SmtpTransactionImpl transaction;
    synchronized (_transactionMap)
    {
      transaction = (SmtpTransactionImpl) _transactionMap.get(connectId);
    }

    if (transaction == null)
    {
      getTracer().logDebug("MailAgent:tcpSocketData:no transaction found in the hashtable:" + connectId);
      return;
    }

    // Synchronization with handleSmtpRequest, processDataFromServer and
    // tcpSocketClosed:
    synchronized (transaction)
    {
      if (!transaction.isValid())
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:tcpSocketData:NOT VALID:" + transaction);
        return;
      }

      // TLS accepted: relay the data as is
      if (transaction.getTLS() == SmtpTransactionImpl.TLS_ACCEPTED)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:tcpSocketData:TLS_ACCEPTED status. No proxylet processing.");
        SimpleTcpSocket socketToFwd = (isClientSocket) ? transaction.getSocketToMTA() : transaction.getClientSocket();
        write(socketToFwd, rawdata, offset, len);
        return;
      }

      // This applies only to the client side. Server replies still go through buffering, so that a
      // final reply can end the AUTH state.
      if (transaction.isAUTH() && isClientSocket)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:tcpSocketData:AUTHenticating. No proxylet processing.");
        write(transaction.getSocketToMTA(), rawdata, offset, len);
        return;
      }

      // Only client bytes count toward the message size.
      if (isClientSocket)
        transaction.incrSize(len);

      try
      {
        if (!fillTransactionBuffer(transaction, isClientSocket, rawdata, offset, len))
        {
          if (getTracer().isEnabled(7))
            getTracer().logDebug("MailAgent:tcpSocketData:not enough data received on socket:" + sockId);
          return;
        }
      }
      catch (Exception ex)
      {
        // When buffering fails, including the too-big case from addData, the current chunk is
        // relayed raw to the other side.
        getTracer().logErr("MailAgent:tcpSocketData:cannot fill transaction buffer for sockId:" + sockId, ex);
        SimpleTcpSocket socketToFwd = (isClientSocket) ? transaction.getSocketToMTA() : transaction.getClientSocket();
        write(socketToFwd, rawdata, offset, len);
        return;
      }

      if (isClientSocket)
      {
        try
        {
          processDataFromClient(socket, transaction);
        }
        catch (Exception ex)
        {
          getTracer().logErr("MailAgent:tcpSocketData:cannot process client data for sockId:" + sockId, ex);
          forwardToServer(transaction); // gets data from the client buffer and
          // forwards it to the server.
        }
      }
      else
      {
        try
        {
          processDataFromServer(socket, transaction);
        }
        catch (Exception ex)
        {
          getTracer().logErr("MailAgent:tcpSocketData:cannot process server data for sockId:" + sockId, ex);
          forwardToClient(transaction); // get data from server buffer and
          // forward them to the client
        }
      }

      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:tcpSocketData() returns:sockId=" + sockId);
    } // end synchronized
  }

  /**
   * Returns true only when the buffered data is ready to process, and false when the caller must
   * wait for more bytes. Section 3 only references the data and never copies it. In section 1 the
   * data is always appended, so the header can be scanned as a whole.
   */
  private boolean fillTransactionBuffer(SmtpTransactionImpl transaction, boolean byClient, byte[] rawdata, int offset, int len)
      throws Exception
  {
    boolean cr = false;

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:fillTransactionBuffer:clientBuffer=" + byClient);

    Traffic traffic = transaction.getTraffic(byClient);

    int section = transaction.getSection();
    if (section == MailTransactionImpl.DATA822_IGNORE_SECTION)
    {
      // No copy of the data in this case.
      traffic.setOriginalData(rawdata, offset, len);
      return true;
    }

    int pos = offset + len - 1;

    // A chunk that ends in CRLF completes a line. With nothing already buffered, the chunk is
    // referenced in place rather than copied.
    if (section != MailTransactionImpl.HDR822_SECTION && len > 1 && rawdata[pos - 1] == '\r' && rawdata[pos] == '\n')
    {
      // CR received then LF
      if (traffic.isPendingData())
      {
        addData(transaction, traffic, rawdata, offset, len);
      }
      else
      {
        // Only register rawdata, no copy of original data
        traffic.setOriginalData(rawdata, offset, len);
      }
      cr = true;
    }
    else
    {
      addData(transaction, traffic, rawdata, offset, len);

      // Case where only the LF arrives after the CR in the last block
      if (len == 1 && rawdata[pos] == '\n')
      {
        // Handles a lone LF whose CR ended the previous chunk; 13 is the CR byte.
        int size = traffic.getLength();
        if (size > 1 && traffic.getData()[size - 2] == 13)
        {
          // CR received then LF
          if (getTracer().isEnabled(7))
            getTracer().logDebug("MailAgent:fillTransactionBuffer:CR received then LF");
          cr = true;
        }
      }
    }

    // In section 1, a complete line is not enough; the header is complete only at a blank line.
    if (section == MailTransactionImpl.HDR822_SECTION)
    {
      // searching end of header
      cr = searchEndOfHeader(traffic) > 0;

      // The message end arrived without any blank line. It is treated as a message with an empty
      // header, and processing jumps straight to section 2.
      if (!cr)
      {
        // \r\n.\r\n received
        // Ex: telnet session. We still have to consider this as an msg.
        traffic.saveLastBytes();
        boolean endOfMsg = traffic.checkEndOfMessage();
        if (endOfMsg)
        {
          if (getTracer().isEnabled(7))
            getTracer().logDebug("MailAgent:fillTransactionBuffer:no RFC822 header detected");

          MailHeaderImpl headerImpl = new MailHeaderImpl();

          traffic.setHeaderLen(0);
          transaction.setAttribute("%HEADER", headerImpl);
          new MailRequestImpl(headerImpl).setTransaction(transaction);
          transaction.setSection(MailTransactionImpl.DATA822_SECTION);
          cr = true;
        }
      }
      else
        // \r\n\r\n received
        traffic.setHeaderLen(0);
    }
    else
      if (cr && section == MailTransactionImpl.SMTP_SECTION)
    {
      // In section 0, a line that ends in CRLF is still incomplete while the last line is a "NNN-"
      // continuation line.
      cr = isEndOfResponse(traffic);
    }

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:fillTransactionBuffer returns " + cr);

    return cr;
  }

  private void addData(final SmtpTransactionImpl transaction, Traffic traffic, byte[] rawdata, int offset, int len)
      throws Exception
  {
    // The buffer is capped at bufferSize. On overflow the transaction drops into section 3 and the
    // bytes buffered so far go to the MTA. The exception makes tcpSocketData relay the current
    // chunk.
    if (!traffic.addData(rawdata, offset, len))
    {
      incrCpt(COUNT_TOO_BIG_MSG);
      transaction.setSection(MailTransactionImpl.DATA822_IGNORE_SECTION);
      forwardToServer(transaction);
      throw new Exception("mail message to big: cannot proceed, transfer directly the message to the server");
    }
  }

  /**
   * The remaining characters have to be like:
   * "NNN at the beginning of a line and not NNN-"
   */
  private boolean isEndOfResponse(Traffic traffic)
  {
    // Scans back from four bytes before the end, which skips the CRLF of the final line, to the LF
    // that starts that line. If there is no earlier LF, dd ends at offset - 1 and the first line
    // is tested. Example: "250-a\r\n250 b\r\n" has its LF at 6, and byte 10 is ' ', so the reply
    // is complete.
    byte[] rawdata = traffic.getData();
    int offset = traffic.getOffset();
    int dd, last = offset + traffic.getLength() - 4;

    for (dd = last; dd >= offset; dd--)
    {
      if (rawdata[dd] == '\n')
        break;
    }

    // The fourth byte of a reply line is '-' only on a continuation line, so more lines are still
    // to come.
    if (rawdata[dd + 4] == '-')
      return false;

    return true;
  }

  /**
   * Returns the position of the last octet of \r\n\r\n.
   * 
   * @param traffic
   * @return -1 if \r\n\r\n not found
   */
  private int searchEndOfHeader(Traffic traffic)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:searchEndOfHeader()");

    // Returns the index of the last LF of the blank line that ends the header, or -1. The scan
    // starts at the saved resume position and is raised to at least 2 so that rawdata[i - 2] stays
    // inside the array. Example: a buffer "A\r\n\r\n" at offset 0 gives last = 3 and i = 2;
    // rawdata[2] is LF and rawdata[0] is not, but rawdata[4] is LF, so the result is 4.
    byte[] rawdata = traffic.getData();
    int offset = traffic.getOffset();
    int len = traffic.getLength();

    // last octet of the buffer minus \r\n\r\n
    int last = offset + len - 2;

    // Start at previous
    int i = offset + traffic.getHeaderLen();
    // We may be validating that previous CR was an EndOfHeader
    if (i < 2)
      i = 2;
    if (getTracer().isEnabled(7))
      getTracer().logDebug(
          "MailAgent:searchEndOfHeader:index=" + i + ", lastIndex=" + last + ", len=" + len + ", hdrLen=" + traffic.getHeaderLen());

    // Steps two bytes at a time. A CR moves the cursor onto the byte after it, so every LF is
    // still reached, whether line endings are CRLF or a bare LF.
    while (i < last)
    {
      // Try to resist to the worst case:
      // CR,crap,crap,LF,crap,CR,CR,LF,CR,LF
      // CR,CR,CR,CR,LF,LF,LF,LF
      char c = (char) rawdata[i];
      if (c == '\r')
      {
        i++;
        c = (char) rawdata[i];
      }
      if (c == '\n')
      {
        // An LF two bytes back or two bytes ahead of this LF means an empty line: LF,CR,LF or
        // LF,x,LF.
        if (rawdata[i - 2] == '\n')
        {
          if (getTracer().isEnabled(7))
            getTracer().logDebug("MailAgent:searchEndOfHeader:HDR822:LF:" + i);

          return i;
        }
        else
          if (rawdata[i + 2] == '\n')
        {
          if (getTracer().isEnabled(7))
            getTracer().logDebug("MailAgent:searchEndOfHeader:HDR822:LF1:" + i);
          return i + 2;
        }

        i += 2;
      }
      i += 2;
    }
    // When nothing is found, the header length is set to i - offset - 2. The next call then
    // restarts two bytes back, so a blank line split across two chunks is still found.
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:searchEndOfHeader:HDR822 not yet completed");

    // To speed up the process when we wake up to process more data, remember
    // the crap we've already processed
    traffic.setHeaderLen(i - offset - 2);

    return -1;
  }

  private void cleanContext(SimpleTcpSocket socket)
  {
    SimpleTcpSocket socketToFwd = null;
    SmtpTransactionImpl transaction;
    if (!socket.isClientSocket())
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:cleanContext(SERVER):connId=" + socket.getConnectionId());

      synchronized (_transactionMap)
      {
        // Removing the transaction from the map before closing the peer socket means the close
        // event for the peer finds nothing. The events and the free then happen only once.
        transaction = (SmtpTransactionImpl) _transactionMap.remove(socket.getConnectionId());
      }
      if (transaction == null)
      { // The client socket is already destroyed
        getTracer().logDebug("MailAgent:cleanContext:on ServerSocket:no registered transaction. Nothing done");
        return;
      }
      socketToFwd = transaction.getClientSocket();
      if (socketToFwd != null)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug(
              "MailAgent:cleanContext:sendClose on the ClientSocket, id=" + socketToFwd.getSockId());
        socketToFwd.close();
      }
    }
    else
    {

      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:cleanContext(CLIENT):sockId=" + socket.getSockId());

      synchronized (_transactionMap)
      {
        transaction = (SmtpTransactionImpl) _transactionMap.remove(socket.getSockId());
      }
      if (transaction == null)
      {
        getTracer().logDebug("MailAgent:cleanContext:on ClientSocket:no registered transaction. Nothing done");
        return;
      }

      socketToFwd = transaction.getSocketToMTA();
      // An MTA socket is closed only when it has a nonzero id.
      if (socketToFwd != null && socketToFwd.getSockId() != 0)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug(
              "MailAgent:cleanContext:sendClose on the ServerSocket, id=" + socketToFwd.getSockId());
        socketToFwd.close();
      }
    }

    // If the last command was not QUIT, pending requests get abort events and the connection
    // counts as aborted.
    if (transaction.getCommandCode() != SmtpRequest.CommandCode.QUIT)
    {
      SmtpRequestImpl req = (SmtpRequestImpl) transaction.getSmtpRequest();
      if (req != null)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:cleanContext:Fire the AbortEvent on SmtpRequest");
        try
        {
          SmtpAbortEvent evt = new SmtpAbortEvent(req.getProxyletContext(), req);
          req.fireProxyletEvent(evt, false);
        }
        catch (Exception ex)
        {
        }
      }
      MailRequestImpl mailReq = (MailRequestImpl) transaction.getMailRequest();
      if (mailReq != null)
      {
        if (getTracer().isEnabled(7))
          getTracer().logDebug("MailAgent:cleanContext:Fire the AbortEvent on MailRequest");
        try
        {
          MailAbortEvent evt = new MailAbortEvent(mailReq.getProxyletContext(), mailReq);
          mailReq.fireProxyletEvent(evt, false);
        }
        catch (Exception ex)
        {
        }
      }
      incrCpt(COUNT_CNX_ABORTED);
    }
    else
    {
      incrCpt(COUNT_CNX_CLOSED);
    }
    fireTransactionDestruction(transaction);
    transaction.free();

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:cleanContext:returns");
  }

  /**
   * Only closes the sockets. The map entry stays until tcpSocketClosed calls cleanContext.
   */
  private void abort(SmtpTransactionImpl transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:abort()");

    SimpleTcpSocket socket = transaction.getSocketToMTA();
    if (socket != null && socket.getSockId() != 0)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:abort:sendClose socket to MTA, sockId=" + socket.getSockId());
      socket.close();
    }
    socket = transaction.getClientSocket();
    if (socket != null)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:abort:sendClose socket to client, sockId=" + socket.getSockId());
      socket.close();
    }

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:abort returns");
  }

  private void fireTransactionCreation(SmtpTransaction transaction)
  {

    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:fireTransactionCreation");

    try
    {
      SmtpTransactionEvent evt = new SmtpTransactionEvent(transaction);
      ArrayList transactionProxylets = _proxyletContainer.getSmtpTransactionListener();
      // Listeners are called in reverse order. An exception stops the remaining listeners and is
      // only traced.
      for (int i = transactionProxylets.size() - 1; i >= 0; i--)
      {
        SmtpTransactionListener listener = (SmtpTransactionListener) transactionProxylets.get(i);
        listener.transactionCreated(evt);
      }
    }
    catch (Exception ex)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:fireTransactionCreation:aborted");
    }
  }

  private void fireTransactionDestruction(SmtpTransaction transaction)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:fireTransactionDestruction");

    SmtpTransactionEvent evt = new SmtpTransactionEvent(transaction);

    ArrayList transactionProxylets = _proxyletContainer.getSmtpTransactionListener();
    for (int i = transactionProxylets.size() - 1; i >= 0; i--)
    {
      SmtpTransactionListener listener = (SmtpTransactionListener) transactionProxylets.get(i);
      listener.transactionDestroyed(evt);
    }
  }

  private static final int CMD_RESET_COUNTERS = 1;

  public void commandEvent(int cmd, int[] intArgs, String[] stringArgs)
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:commandEvent():" + cmd);

    if (cmd == CMD_RESET_COUNTERS)
      resetCounters();
  }

  /**
   * Configuration changed.
   * 
   * @param config
   * @param names
   * @throws ConfigException
   */
  public void propertyChanged(Config config, String[] names) throws ConfigException
  {
    if (getTracer().isEnabled(7))
      getTracer().logDebug("MailAgent:configEvent");

    // readProperties runs at most once per event, however many names changed. A proxylet change
    // rebuilds the container after the loop.
    boolean readDone = false;
    boolean changePxlet = false;
    for (int i = 0; i < names.length; i++)
    {
      if (getTracer().isEnabled(7))
        getTracer().logDebug("MailAgent:configEvent:property changed:" + names[i]);

      if (names[i].equals("mailAgent.pxlet"))
        changePxlet = true;
      else
        if (!readDone)
      {
        readProperties(config);
        _proxyletContainer.getMailProxyletContext().setAttribute("asMTA", new Boolean(_smtpBanner != null));
        readDone = true;
        setStackInstance();
      }
    }
    if (changePxlet)
    {
      try
      {
        createContainer(config);
      }
      catch (Exception ex)
      {
        throw new ConfigException("Cannot create Container:" + ex);
      }
    }
  }

  /**
   * Set the instance id to match only stacks of this type.
   */
  private void setStackInstance()
  {
    String[] ids;
    // "*" gives an empty array. Otherwise the ids are split on whitespace; for example "a b" gives
    // {"a", "b"}.
    if (!_stacksList.equals("*"))
    {
      StringTokenizer st = new StringTokenizer(_stacksList);
      ids = new String[st.countTokens()];
      int i = 0;
      while (st.hasMoreTokens())
      {
        ids[i] = st.nextToken();
        i = i + 1;
      }
    }
    else
    {
      ids = new String[0];
    }
    getMuxConfiguration().put(CONF_STACK_INSTANCE, ids);
  }
}
