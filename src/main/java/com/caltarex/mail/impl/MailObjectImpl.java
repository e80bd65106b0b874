/*
 * Supplies request and transaction links, an abstract getSize, and traced attribute access to the
 * mail objects built on ProxyletDataImpl.
 */
package com.caltarex.mail.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.impl.ProxyletDataImpl;
import com.caltarex.proxylet.mail.MailObject;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.MailTransaction;

/**
 * Adds a link to the owning request and transaction. Attributes set here stay on this object;
 * a name not set here is read from the transaction.
 */
public abstract class MailObjectImpl
    extends ProxyletDataImpl
    implements MailObject
{
  private MailRequest _mailRequest;

  private MailTransaction _transaction;

  public MailRequest getMailRequest()
  {
    return _mailRequest;
  }

  public void setMailRequest(MailRequest mailRequest)
  {
    this._mailRequest = mailRequest;
  }

  public MailTransaction getTransaction()
  {
    return _transaction;
  }

  public void setTransaction(MailTransaction transaction)
  {
    this._transaction = transaction;
  }
  
  /**
   * Each subclass reports its own size; MailRequestImpl returns -1 when it holds no message.
   */
  public abstract int getSize();

  /**
   * {@inheritDoc}
   */
  public void setAttribute(String name, Object value)
  {
    // The level 7 check keeps the log string from being built when debug tracing is off.
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailObjetcImpl:setAttribute:" + name + ":>>" + value);
    }
    super.setAttribute(name, value);
  }

  /**
   * {@inheritDoc}
   */
  public Object getAttribute(String name)
  {
    Object value = super.getAttribute(name);
    // A name whose local value is null counts as unset, so the transaction's value is used; with
    // no transaction attached, null is returned.
    if (value == null && _transaction != null)
    {
      value = _transaction.getAttribute(name);
    }
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailObjetcImpl:getAttribute:" + name + ":>>" + value);
    }
    return value;
  }

}
