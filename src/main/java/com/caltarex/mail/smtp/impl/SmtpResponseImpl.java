/*
 * Represents one SMTP server reply as a three-character code plus the text of each line, parsed
 * from the current paragraph of server traffic or built empty for proxylets to fill. While parsing
 * an EHLO reply it also records the advertised SIZE limit and the other extensions on the
 * transaction. Lines can be replaced or, for EXPN, wrapped as SmtpCommand objects, and any change
 * makes getData, getDataLen and getDataOffset rebuild the reply.
 */
package com.caltarex.mail.smtp.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mail.impl.MailTransactionImpl;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.engine.ProxyletChain;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;
import com.caltarex.proxylet.mail.smtp.SmtpTransaction;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SmtpResponseImpl
  extends SmtpObjectImpl
  implements SmtpResponse, ProxyletChain.ProxyletStateTracker {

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

  private ArrayList _respLines;
  private String _code;
  private byte[] _data;
  private int _dataLen;
  /**
   * Position of the paragraph inside _data, which starts out as the shared traffic buffer; it
   * becomes 0 once the reply is rebuilt.
   */
  private int _offset;

  public SmtpResponseImpl(SmtpTransactionImpl transaction) {
    MailTransactionImpl.Traffic servertraffic = transaction.getServerTraffic();
    byte[] data = servertraffic.getData();
    _dataLen = servertraffic.getParagraphLength();
    _offset = servertraffic.getParagraphOffset();
    int offset = _offset;
    
    if (MailAgent.getStaticTracer().isEnabled(7)) {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:SmtpResponseImpl:"
              + new String(data, offset, _dataLen) + ":size=" + _dataLen);
    }
    _data = data;

    try {
      _code = new String(data, offset, 3, "us-ascii");
    } catch (UnsupportedEncodingException e) {
    }
    if (MailAgent.getStaticTracer().isEnabled(7)) {
      MailAgent.getStaticTracer().logDebug("MailAgent:SmtpResponseImpl:code="+_code);
    }
    _respLines = new ArrayList();

    int i;
    int end = Math.min(_offset + _dataLen, data.length);
    boolean terminated = true;
		SmtpRequest.CommandCode cmdCode = transaction.getCommandCode();
    // Each pass reads one line, whose text starts four bytes in and runs to the CR. For
    // "250-PIPELINING\r\n250 SIZE 1000\r\n" the first pass sees "-" and moves offset past the CR
    // LF to 16; the second pass reads "SIZE 1000", sees a blank and stops.
    do {
      // scan to the end of the current line
      int start = Math.min(offset + 4, end);
      for (i = start; i < end && data[i] != 0x0d; i++) {
    	
      }
      String params = null;
      try {
	params = new String(data, start, i - start, "us-ascii");
      } catch (UnsupportedEncodingException e) {
      }
      if(cmdCode == SmtpRequest.CommandCode.EHLO) {
    	  	// A line containing "SIZE " sets the maximum length and the %SIZE attribute from the
    	  	// number after it; a non-numeric value is ignored, and that line is not kept as an
    	  	// EHLO attribute either.
    	  	int sizeIndex = params.indexOf("SIZE ");
    	  	if(sizeIndex >= 0) {
    	  		sizeIndex += 5;
    	  		String ehloSize = params.substring(sizeIndex);
    	  		try {
    		  		Integer size = new Integer(ehloSize);
    		  		transaction.setMaxMsgLength(size);
    		  		transaction.setAttribute("%SIZE",size);
    	  		} catch (Exception e) {  }
    	  	}	else {
    	  			transaction.addEhloAttribute(params);
    	  	}
      }	 	

      _respLines.add(params);
      // Parsing stops at the first line whose fourth byte is not "-", or when no bytes remain past
      // its CR LF.
      if (offset + 3 >= end || data[offset + 3] != '-' || i + 2 >= end) {
	terminated = true;
      } else {
	terminated = false;
	offset = i + 2;
      }
    } while (!terminated);

    setSmtpResponse(this);

    setTransaction(transaction);
    setSmtpRequest(transaction.getSmtpRequest());
    setProxyletContext(transaction.getProxyletContext());
  }

  /**
   * Empty reply for a request, registered on that request; the code stays null until a proxylet
   * sets it.
   */
  public SmtpResponseImpl(SmtpRequestImpl req) {
    _code = null;
    _respLines = new ArrayList();
    setSmtpResponse(this);
    setSmtpRequest(req);

    setTransaction(req.getTransaction());
    req.setSmtpResponse(this);
    setProxyletContext(req.getTransaction().getProxyletContext());
  }

  public SmtpResponseImpl(SmtpTransactionImpl transaction, ProxyletContext prt) {
    _code = null;
    _respLines = new ArrayList();
    setSmtpResponse(this);

    setTransaction(transaction);
    setProxyletContext(prt);
  }

  public String getCode() {
    return _code;
  }

  public void setCode(String code) {
    _code = code;
  }

  public int getNumberOfLines() {
    return _respLines.size();
  }

  public String getLine(int row) {
    return (String) _respLines.get(row);
  }

  public void setLine(String s, int row) {
    // A row at or past the end appends, so an out-of-range row lands right after the last line
    // rather than at that index.
    if (row >= _respLines.size()) {
      _respLines.add(s);
    } else {
      _respLines.set(row, s);
    }

    _altered = true;

    if (MailAgent.getStaticTracer().isEnabled(7)) {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:SmtpResponseImpl:setLine[" + row + "]:" + s);
    }
  }

  /**
   * For EXPN the line is parsed as a VRFY argument and kept, so edits to the returned command
   * reach the line later; a previously wrapped command is flushed first.
   */
  public Object getServerResponse(int row) {
  	SmtpTransaction sT = (SmtpTransaction)getTransaction();
  	SmtpRequest.CommandCode cmdCode = sT.getCommandCode();
    if(cmdCode == SmtpRequest.CommandCode.EXPN) {
        keepCommandChange();
    	_smtpCommand = new SmtpCommand(getLine(row));
        _smtpCommandRow = row;
        return _smtpCommand;
    }	
    return getLine(row);
    
  }

  private SmtpCommand _smtpCommand = null;
  private int _smtpCommandRow;
  private boolean _altered = false;

  /**
   * A change made through the command of a row goes into that row's line, which the data is
   * rebuilt from; the command is then let go.
   */
  private void keepCommandChange() {
    if (_smtpCommand != null && _smtpCommand.isAltered())
      setLine(_smtpCommand.toString(), _smtpCommandRow);
    _smtpCommand = null;
  }
  
  public boolean isAltered() {
    return _altered || ( (_smtpCommand != null) && _smtpCommand.isAltered());
  }

  /**
   * Flushes a pending command edit into its line before rebuilding, then points _offset at the
   * start of the fresh buffer.
   */
  public byte[] getData() {
    if (isAltered()) {
      try {
        keepCommandChange();
        _data = toString().getBytes("us-ascii");
        _altered = false;
        _dataLen = _data.length;
        _offset = 0;
      } catch (Exception e) {
      }
    }
    return _data;
  }

  @Override
  public int getSize() {
    return getDataLen();
  }

  public int getDataLen() {
    if (isAltered()) {
      getData();
    }
    return _dataLen;
  }

  public int getDataOffset() {
    if (isAltered()) {
      getData();
    }
    return _offset;
  }

  /**
   * toString returns a string representing the (potentially new) response
   */
  public String toString() {
    // Expects at least one line: every line but the last is written as code, hyphen, text, and the
    // last as code, blank, text, each ending in CR LF.
    int size = _respLines.size();
    StringBuffer strbuf = new StringBuffer(256);
    for (int i = 0; i < size - 1; i++) {
      strbuf.append(_code).append("-").append((String) _respLines.get(i)).append(
          "\r\n");
    }
    strbuf.append(_code).append(" ").append((String) _respLines.get(size - 1))
        .append("\r\n");
    return strbuf.toString();
  }
}
