package com.caltarex.mail.agent.engine.criterion;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.engine.criterion.Criterion;
import com.caltarex.proxylet.engine.criterion.CriterionException;
import com.caltarex.proxylet.engine.criterion.RegexpCriterion;
import com.caltarex.proxylet.engine.criterion.TrueCriterion;
import com.caltarex.proxylet.mail.MailObject;
import com.caltarex.proxylet.mail.smtp.SmtpMailFrom;

/**
 * A criterion matching a sender.<br>
 * Used in rules:<br>
 * <br>
 * 
 * <pre>
 *  (sender assignto="administration")
 *  (brand sender="user@mail.example" servers="[smtp://s1:10]")
 * </pre>
 */
public class SenderCriterion
  extends RegexpCriterion
{
  /**
   * Rule keyword this criterion is declared under, as in the class example above.
   */
  public final static String SENDER = "sender";

  private String _sender;

  /**
   * Creates a SenderCriterion.
   * 
   * @param sender
   */
  public SenderCriterion(String sender)
    throws CriterionException
  {
    super(sender);
    _sender = sender;
  }

  protected String getSender()
  {
    return _sender;
  }

  /**
   * 
   * @param pd
   *            #see com.caltarex.proxylet.ProxyletData
   */
  public int match(ProxyletData pd)
  {
    // Only MailObject data is accepted; any other ProxyletData fails here with ClassCastException.
    MailObject mo = (MailObject) pd;
    // The MAIL FROM command is read from the "%MAIL" attribute. Before it is set, the result is 0.
    SmtpMailFrom mail = (SmtpMailFrom) mo.getTransaction().getAttribute("%MAIL");
    String sender;
    boolean b = false;
    if (mail != null)
    {
      sender = mail.getReversePath();
      if (MailAgent.getStaticProxyletTracer().isEnabled(7))
        MailAgent.getStaticProxyletTracer().logDebug(
                                                     "SenderCriterion:match():MAIL_FROM in transaction=" + sender
                                                         + ", criteria=" + _sender);
      // The reverse path is handed to the inherited regexp test.
      b = match(sender);
    }

    if (MailAgent.getStaticProxyletTracer().isEnabled(7))
      MailAgent.getStaticProxyletTracer().logDebug("SenderCriterion:match():returns " + (b == true));
    return b == true ? 1 : 0;
  }

  /**
   * @return [sender=sender]
   */
  public String toString()
  {
    return "[sender=" + _sender + "]";
  }

  /**
   * Returns a SenderCriterion.
   * 
   * @param sender
   * @return TrueCriterion if sender is *, else a SenderCriterion.
   */
  public static Criterion getInstance(String sender)
    throws CriterionException
  {
    // "*" yields the shared TrueCriterion instead of a regexp criterion.
    if ("*".equals(sender))
    {
      return TrueCriterion.getInstance();
    }
    return new SenderCriterion(sender);
  }

  /**
   * Tests if the SenderCriterion includes <code>crit</code>.<br>
   * The comparison is done on the sender (it must be a sub-string)
   */
  public boolean includes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " includes ? " + crit);
    if (crit instanceof SenderCriterion)
    {
      String other = ((SenderCriterion) crit).getSender();
      return _sender.indexOf(other) != -1;
    }
    return super.includes(crit);
  }

  /**
   * Tests if the SenderCriterion excludes <code>crit</code>.<br>
   * The comparison is done on the sender (it must not be a sub-string)
   */
  public boolean excludes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + crit);
    if (crit instanceof SenderCriterion)
    {
      String other = ((SenderCriterion) crit).getSender();
      return _sender.indexOf(other) == -1;
    }
    return super.excludes(crit);
  }

  /**
   * Tests if the SenderCriterion is equal to <code>obj</code>.<br>
   * The comparison is done on the sender.
   */
  public boolean equals(Object obj)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + obj.toString());
    if (obj instanceof SenderCriterion)
    {
      // Equal only when the sender pattern strings are identical.
      return _sender.equals(((SenderCriterion) obj).getSender());
    }
    return false;
  }

  /**
   * Returns 1.
   */
  public int getDepth()
  {
    return 1;
  }

}
