package com.caltarex.mail.agent.engine.criterion;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.engine.criterion.Criterion;
import com.caltarex.proxylet.engine.criterion.CriterionException;
import com.caltarex.proxylet.engine.criterion.RegexpCriterion;
import com.caltarex.proxylet.engine.criterion.TrueCriterion;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailObject;

/**
 * A criterion matching a specified header from a mail's header.<br>
 * Used in rules:<br>
 * <br>
 * 
 * <pre>
 *  (header contentType="text/plain" assignto="text")
 *  (brand contentType="text/html" servers="[http://s1:10]")
 * </pre>
 */
public class Rfc822HeaderCriterion
  extends RegexpCriterion
{
  private String _hdrValue;
  /**
   * _hdrName is the name given to the constructor; _hdrValue holds the pattern.
   */
  private String _hdrName;

  /**
   * Creates an Rfc822HeaderCriterion
   * 
   * @param name
   *            header name
   * @param pattern
   *            pattern that the header must match
   */
  public Rfc822HeaderCriterion(String name, String pattern)
    throws CriterionException
  {
    // The superclass compiles the pattern; the header name is only used for the lookup in match.
    super(pattern);
    _hdrName = name;
    _hdrValue = pattern;
  }

  protected String getValue()
  {
    return _hdrValue;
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
    // The parsed header is read from the "%HEADER" transaction attribute. If it is not set, the
    // result is 0.
    MailHeader head = (MailHeader) mo.getTransaction().getAttribute("%HEADER");
    boolean match = false;
    if (head != null)
    {
      // The header is looked up by the configured name. A null means it is absent, which gives 0.
      String value = head.getHeader(_hdrName);
      if (value != null)
      {
        if (MailAgent.getStaticProxyletTracer().isEnabled(7))
          MailAgent.getStaticProxyletTracer().logDebug(
                                                       "Rfc822HeaderCriterion:match():[" + _hdrName + "=" + _hdrValue
                                                           + "], header in mail=" + value);
        // This calls the inherited regexp test on the header value.
        match = match(value);
      }
    }

    if (MailAgent.getStaticProxyletTracer().isEnabled(7))
      MailAgent.getStaticProxyletTracer().logDebug("Rfc822HeaderCriterion:match():returns" + (match == true));
    return match == true ? 1 : 0;
  }

  /**
   * @return "[rfc822header hdrName=pattern]"
   */
  public String toString()
  {
    return "[rfc822header " + _hdrName + "=" + _hdrValue + "]";
  }

  /**
   * Returns a Rfc822HeaderCriterion.
   * 
   * @param name
   *            header name
   * @param pattern
   *            pattern for value of header
   * @return TrueCriterion if "*", else a Rfc822HeaderCriterion.
   */
  public static Criterion getInstance(String name, String pattern)
    throws CriterionException
  {
    // Only the pattern is tested for "*"; a wildcard drops the header name entirely.
    if ("*".equals(pattern))
    {
      return TrueCriterion.getInstance();
    }
    return new Rfc822HeaderCriterion(name, pattern);
  }

  /**
   * Tests if the Rfc822HeaderCriterion includes <code>crit</code>.<br>
   * The comparison is done on the value (it must be a sub-string)
   */
  public boolean includes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " includes ? " + crit);
    if (crit instanceof Rfc822HeaderCriterion)
    {
      String other = ((Rfc822HeaderCriterion) crit).getValue();
      // Criteria on different headers never include one another.
      return _hdrName.equals(((Rfc822HeaderCriterion) crit)._hdrName) && _hdrValue.indexOf(other) != -1;
    }
    return super.includes(crit);
  }

  /**
   * Tests if the Rfc822HeaderCriterion excludes <code>crit</code>.<br>
   * The comparison is done on the value (it must not be a sub-string)
   */
  public boolean excludes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + crit);
    if (crit instanceof Rfc822HeaderCriterion)
    {
      String other = ((Rfc822HeaderCriterion) crit).getValue();
      return _hdrValue.indexOf(other) == -1;
    }
    return super.excludes(crit);
  }

  /**
   * Tests if the Rfc822HeaderCriterion is equal to <code>obj</code>.<br>
   * The comparison is done on the header name and the value.
   */
  public boolean equals(Object obj)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + obj.toString());
    if (obj instanceof Rfc822HeaderCriterion)
    {
      return _hdrName.equals(((Rfc822HeaderCriterion) obj)._hdrName) && _hdrValue.equals(((Rfc822HeaderCriterion) obj).getValue());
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
