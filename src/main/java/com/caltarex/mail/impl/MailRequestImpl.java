/*
 * Ties a parsed mail header and, once set, its message to the proxylet chain, and keeps the
 * chain's per-request state as an int that starts at 0.
 */
package com.caltarex.mail.impl;

import com.caltarex.proxylet.engine.ProxyletChain;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailRequest;

public class MailRequestImpl
    extends MailObjectImpl
    implements MailRequest, ProxyletChain.ProxyletStateTracker
{
  private MailMessageImpl _message;

  private MailHeaderImpl _header;

  public MailRequestImpl(MailHeaderImpl header) {
    _header = header;
    // Links the header back to this request, and the request names itself as its own mail request.
    header.setMailRequest(this);
    setMailRequest(this);
  }

  private int _state = 0;

  public int getProxyletState()
  {
    return _state;
  }

  public void setProxyletState(int state)
  {
    _state = state;
  }

  public void initProxyletState()
  {
    _state = 0;
  }

  public MailHeader getHeaders()
  {
    return _header;
  }

  public MailMessage getMailMessage()
  {
    return _message;
  }

  public void setMailMessage(MailMessageImpl message)
  {
    _message = message;
    message.setMailRequest(this);
    // The transaction is copied at this moment, so one set on the request later does not reach a
    // message that is already attached.
    message.setTransaction(getTransaction());
  }

  public MailBody getMailBody()
  {
    // setMailMessage must have been called first.
    return _message.getBody();
  }

  public int getSize()
  {
    // -1 signals that no message is attached yet.
    if (_message!=null)
      return _message.getSize();
    else
      return -1;
  }
  
  public void free() {
    if (_message!=null)
      _message.free();
    _message=null;
    _header=null;
  }
}
