package com.caltarex.mail.agent.engine.criterion;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.engine.criterion.Criterion;
import com.caltarex.proxylet.engine.criterion.CriterionException;
import com.caltarex.proxylet.engine.criterion.RegexpCriterion;
import com.caltarex.proxylet.engine.criterion.TrueCriterion;
import com.caltarex.proxylet.mail.MailObject;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;

import java.util.ArrayList;

/**
 * A criterion matching a recipient.<br>
 * Used in rules:<br>
 * <br>
 * 
 * <pre>
 *  (recipient assignto="administration")
 *  (brand recipient="user@mail.example" servers="[smtp://s1:10]")
 * </pre>
 */
public class RecipientCriterion
  extends RegexpCriterion
{
  /**
   * Rule keyword this criterion is declared under, as in the class example above.
   */
  public final static String RECIPIENT = "recipient";

  private String _recipient;

  /**
   * Creates a RecipientCriterion.
   * 
   * @param recipient
   */
  public RecipientCriterion(String recipient)
    throws CriterionException
  {
    super(recipient);
    _recipient = recipient;
  }

  protected String getRecipient()
  {
    return _recipient;
  }

  /**
   * 
   * @param pd
   *            #see com.caltarex.proxylet.ProxyletData
   */
  public int match(ProxyletData pd)
  {
    MailObject mo = (MailObject) pd;
    // all RCPT TO of the transaction are checked, last one first
    Object o = mo.getTransaction().getAttribute("%RCPT");
    String rcpt;
    if (o != null)
    {
      SmtpRcptTo rt;
      // The post-decrement visits size-1 down to 0: a size of 3 checks indexes 2, 1 and 0. An
      // empty list skips the loop.
      int index = ((ArrayList) o).size();
      while (index-- > 0)
      {
        rt = (SmtpRcptTo) ((ArrayList) o).get(index);
        rcpt = rt.getForwardPath();
        if (MailAgent.getStaticProxyletTracer().isEnabled(7))
          MailAgent.getStaticProxyletTracer().logDebug(
                                                       "RecipientCriterion:match():RCPT TO in transaction=" + rcpt
                                                           + ", criteria=" + _recipient);
        // The first matching forward path returns 1 at once. Earlier-added recipients are then not
        // checked, and no "returns" trace is written.
        if (match(rcpt))
          return 1;
      }
    }
    if (MailAgent.getStaticProxyletTracer().isEnabled(7))
      MailAgent.getStaticProxyletTracer().logDebug("RecipientCriterion:match():returns FALSE");
    // Reached with no "%RCPT" attribute or when no recipient matched.
    return 0;
  }

  /**
   * @return "[recipient=recipient]"
   */
  public String toString()
  {
    return "[recipient=" + _recipient + "]";
  }

  /**
   * Returns a RecipientCriterion.
   * 
   * @param name
   * @return TrueCriterion if name is *, else a RecipientCriterion.
   */
  public static Criterion getInstance(String name)
    throws CriterionException
  {
    // "*" yields the shared TrueCriterion instead of a regexp criterion.
    if ("*".equals(name))
    {
      return TrueCriterion.getInstance();
    }
    return new RecipientCriterion(name);
  }

  /**
   * Tests if the RecipientCriterion includes <code>crit</code>.<br>
   * The comparison is done on the recipient (it must be a sub-string)
   */
  public boolean includes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " includes ? " + crit);
    if (crit instanceof RecipientCriterion)
    {
      String other = ((RecipientCriterion) crit).getRecipient();
      return _recipient.indexOf(other) != -1;
    }
    return super.includes(crit);
  }

  /**
   * Tests if the RecipientCriterion excludes <code>crit</code>.<br>
   * The comparison is done on the recipient (it must not be a sub-string)
   */
  public boolean excludes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + crit);
    if (crit instanceof RecipientCriterion)
    {
      String other = ((RecipientCriterion) crit).getRecipient();
      return _recipient.indexOf(other) == -1;
    }
    return super.excludes(crit);
  }

  /**
   * Tests if the RecipientCriterion is equal to <code>obj</code>.<br>
   * The comparison is done on the recipient.
   */
  public boolean equals(Object obj)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + obj.toString());
    if (obj instanceof RecipientCriterion)
    {
      // Equal only when the recipient pattern strings are identical.
      return _recipient.equals(((RecipientCriterion) obj).getRecipient());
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
