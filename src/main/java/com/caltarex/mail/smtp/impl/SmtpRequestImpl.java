/*
 * Decodes one SMTP command line from the client traffic into a command code, the raw parameter
 * text and, for MAIL-style, RCPT, AUTH and VRFY commands, a parsed SmtpCommand. The first four
 * bytes are looked up in a static table that gives the code, the keyword length to skip and
 * whether the parameters stay raw. The constructor also records the command on the transaction and
 * creates an empty response. After proxylets change the parameters or the parsed command, getData
 * rebuilds the line from toString.
 */
package com.caltarex.mail.smtp.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mail.impl.MailTransactionImpl;
import com.caltarex.proxylet.engine.ProxyletChain;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SmtpRequestImpl
  extends SmtpObjectImpl
  implements SmtpRequest, ProxyletChain.ProxyletStateTracker {

  public int getProxyletState() {
    return _state;
  }

  public void setProxyletState(int state) {
    this._state = state;
  }

  public void initProxyletState() {
    this._state = 0;
  }
  private int _state;

  /**
   * Per-keyword decoding rule: keyLen is the length of the command prefix skipped before the
   * arguments, such as 10 for "MAIL FROM:"; smtpCode -1 means no SmtpCommand is built;
   * attrTransaction names the transaction attribute that stores the parsed command.
   */
  private static class FastDecoder {
    public FastDecoder(int clen, boolean params, CommandCode c, int smtpCode,
        String attrTransaction) {
      init(clen, params, c, smtpCode, attrTransaction);
    }

    public FastDecoder(int clen, boolean params, CommandCode c, int smtpCode) {
      init(clen, params, c, smtpCode, null);
    }

    public FastDecoder(int clen, boolean params, CommandCode c) {
      init(clen, params, c, -1, null);
    }

    private void init(int clen, boolean params, CommandCode c, int smtpCode,
        String attrTransaction) {
      keyLen = clen;
      withParam = params;
      this.smtpCode = smtpCode;
      command = c;
      this.attrTransaction = attrTransaction;
    }

    public int smtpCode;
    public boolean withParam;
    public CommandCode command;
    public int keyLen;
    public String attrTransaction;
  }

  /**
   * Keyed by the first four characters, uppercased, so "STAR" stands for STARTTLS, and SEND, SOML
   * and SAML all parse like MAIL FROM.
   */
  private static HashMap _fastMap = new HashMap(12);
  static {
    FastDecoder fd;
    fd = new FastDecoder(5, false, CommandCode.AUTH, SmtpCommand.CMD_AUTH,
        "%AUTH");
    _fastMap.put("AUTH", fd);
    fd = new FastDecoder(4, false, CommandCode.DATA);
    _fastMap.put("DATA", fd);
    fd = new FastDecoder(5, true, CommandCode.EHLO);
    _fastMap.put("EHLO", fd);
    fd = new FastDecoder(5, true, CommandCode.EXPN);
    _fastMap.put("EXPN", fd);
    fd = new FastDecoder(5, true, CommandCode.HELO);
    _fastMap.put("HELO", fd);
    fd = new FastDecoder(5, true, CommandCode.HELP);
    _fastMap.put("HELP", fd);
    fd = new FastDecoder(10, false, CommandCode.MAIL_FROM, SmtpCommand.CMD_MAIL,
        "%MAIL");
    _fastMap.put("MAIL", fd);
    fd = new FastDecoder(10, false, CommandCode.SEND_FROM, SmtpCommand.CMD_MAIL,
        "%MAIL");
    _fastMap.put("SEND", fd);
    fd = new FastDecoder(10, false, CommandCode.SOML_FROM, SmtpCommand.CMD_MAIL,
        "%MAIL");
    _fastMap.put("SOML", fd);
    fd = new FastDecoder(10, false, CommandCode.SAML_FROM, SmtpCommand.CMD_MAIL,
        "%MAIL");
    _fastMap.put("SAML", fd);
    fd = new FastDecoder(5, true, CommandCode.NOOP);
    _fastMap.put("NOOP", fd);
    fd = new FastDecoder(4, false, CommandCode.QUIT);
    _fastMap.put("QUIT", fd);
    fd = new FastDecoder(8, false, CommandCode.RCPT_TO, SmtpCommand.CMD_RCPT,
        "%RCPT");
    _fastMap.put("RCPT", fd);
    fd = new FastDecoder(4, false, CommandCode.RSET);
    _fastMap.put("RSET", fd);
    fd = new FastDecoder(8, false, CommandCode.STARTTLS);
    _fastMap.put("STAR", fd);
    fd = new FastDecoder(5, false, CommandCode.VRFY, SmtpCommand.CMD_VRFY);
    _fastMap.put("VRFY", fd);
  }

  // --- data ----
  private SmtpCommand _smtpCommand;

  /**
   * Either the parsed SmtpCommand or, for keywords marked withParam, the raw parameter string;
   * null for keywords with neither.
   */
  private Object _commandParameters;
  private String _cmdName;
  private CommandCode _cmdCode;
  private String _parameters;
  private byte[] _data;
  private int _dataLen;

  /**
   * The transaction is set before the SmtpResponseImpl is created because that constructor reads
   * it back from this request.
   */
  public SmtpRequestImpl(SmtpTransactionImpl transaction) {
    transaction.setSmtpRequest(this);
    setSmtpRequest(this); // will be used for first proxylet
    setTransaction(transaction);
    setProxyletContext(transaction.getProxyletContext());
    setSmtpResponse(new SmtpResponseImpl(this));
    MailTransactionImpl.Traffic clienttraffic = transaction.getClientTraffic();
    byte[] data = clienttraffic.getData();
    int lineLen = clienttraffic.getLineLength();
    int offset = clienttraffic.getLineOffset();
    if (MailAgent.getStaticTracer().isEnabled(7)) {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:SmtpRequestImpl:"
              + new String(data, offset, lineLen) + ":size=" + lineLen);
    }
    _data = data;
    _dataLen = lineLen;
    try {
      _cmdName = new String(data, offset, 4, "us-ascii").toUpperCase();
    } catch (UnsupportedEncodingException e) {
      MailAgent.getStaticTracer().logErr("MailAgent:SmtpRequestImpl:invalid SMTP command");
      transaction.setCommandCode(null);
      return;
    }
    // Only the uppercased four-byte prefix is looked up, so "mail" matches MAIL; an unknown prefix
    // clears the transaction's command code and leaves this request without a code or parameters.
    FastDecoder fd = (FastDecoder) _fastMap.get(_cmdName);
    if (fd == null) {
      MailAgent.getStaticTracer().logErr("MailAgent:SmtpRequestImpl:unknown SMTP command:" + _cmdName);
      transaction.setCommandCode(null);
      return;
    }
    _cmdCode = fd.command;
    // STARTTLS only flags TLS as required and returns before the command code is set on the
    // transaction.
    if (_cmdCode == CommandCode.STARTTLS) {
      if (MailAgent.getStaticTracer().isEnabled(7)) {
      	MailAgent.getStaticTracer().logDebug("MailAgent:SmtpRequestImpl:TLS REQUIRED");
      }
      transaction.setTLS(SmtpTransactionImpl.TLS_REQUIRED);
      return;
    } else if (_cmdCode == CommandCode.RSET) {
      transaction.resetAttributes();
    }
    transaction.setCommandCode(_cmdCode);
    _cmdName = _cmdCode.getName();
    // The SmtpCommand gets the bytes after the keyword; its own scan stops at the CR, so the CR LF
    // counted in that length is not copied.
    if (fd.smtpCode != -1) {
      _smtpCommand = new SmtpCommand(fd.smtpCode, data, offset + fd.keyLen,
          _dataLen - fd.keyLen);
      _commandParameters = _smtpCommand;
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:SmtpRequestImpl:returns, smtpCommand="
              + _smtpCommand.toString());

      if (fd.attrTransaction != null) {
        transaction.addInnerAttribute(fd.attrTransaction, _smtpCommand);
        // A new MAIL FROM drops the stored recipients and reads its SIZE parameter as the message
        // length; a missing or non-numeric SIZE makes the Integer constructor throw, which is
        // ignored.
        if (_cmdCode == CommandCode.MAIL_FROM) {
          transaction.removeAttribute("%RCPT");
          String size = _smtpCommand.getMailParameter("SIZE");
          try {
          	transaction.setMsgLength(new Integer(size));
          }	
          catch(Exception e) { }
          
        }
      }
    } else {
      _smtpCommand = null;
    }

    // The raw parameters leave out the keyword and the final two bytes, taken as CR LF: "EHLO
    // host\r\n" with keyLen 5 gives "host". A line too short for that gives a negative length,
    // which throws and leaves null.
    try {
      _parameters = new String(data, offset + fd.keyLen, _dataLen - fd.keyLen
          - 2, "us-ascii");
    } catch (Exception e) {
    	 MailAgent.getStaticTracer().logDebug("MailAgent:SmtpRequestImpl:set null to _parameters"); 
    	_parameters = null;
    }

    if (fd.withParam) {
      _commandParameters = _parameters;
    }
    if (MailAgent.getStaticTracer().isEnabled(7)) {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:SmtpRequestImpl:returns, _parameters=" + _parameters);
    }
  }

  public String getCommandName() {
    return _cmdName;
  }

  public CommandCode getCommandCode() {
    return _cmdCode;
  }

  public Object getCommandParameters() {
    return _commandParameters;
  }

  public String getParameters() {
    return _parameters;
  }

  private boolean _isAltered = false;

  public boolean isAltered() {
    return _isAltered || ((_smtpCommand != null) && _smtpCommand.isAltered());
  }

  public void setParameters(String s) {
    _parameters = s;
    _isAltered = true;
  }

  /**
   * returns this entire SMTP request, including command like RCPT/MAIL/AUTH etc.
   */
  public byte[] getData() {
    // Rebuilds the bytes from toString when either the raw parameters or the parsed command were
    // changed, and takes the new length; only _isAltered is cleared here, not the command's own
    // flag.
    if (_isAltered || ((_smtpCommand != null) && _smtpCommand.isAltered())) {
      try {
        _data = toString().getBytes("us-ascii");
        _isAltered = false;
        _dataLen = _data.length;
      } catch (Exception e) {
      }
    }
    return _data;
  }

  /**
   * Until getData rebuilds the bytes, this is the original line length with CR LF included.
   */
  @Override
  public int getSize() {
    return _dataLen;
  }

  /**
   * returns the full length of this SMTP request data block, command included.
   */
  public int getDataLen() {
    return _dataLen;
  }

  /**
   * toString constructs a new SMTP request string using current field values,
   * which might have been updated. it returns this entire SMTP request,
   * including command like RCPT/MAIL/AUTH etc
   */
  public String toString() {
    // A raw parameter change made through setParameters wins over the parsed command, and no blank
    // is inserted after a command name that ends with a colon.
    StringBuffer strbuf = new StringBuffer(64);

    strbuf.append(_cmdName);
    if (_isAltered) {
      if (_parameters != null) {
			    if(!_cmdName.endsWith(":")) {
        strbuf.append(" ");
			    }
        strbuf.append(_parameters);
      }
    } else if (_commandParameters != null) {
		      if(!_cmdName.endsWith(":")) {
        strbuf.append(" ");
		      }	
        strbuf.append(_commandParameters.toString());
    }

    strbuf.append("\r\n");

    return strbuf.toString();
  }
}
