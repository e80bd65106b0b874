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
 * A criterion matching a specified mime-type within a mail header.<br>
 * Used in rules:<br>
 * <br>
 * 
 * <pre>
 *  (header contentType="text/plain" assignto="text")
 *  (brand contentType="text/html;.*" servers="[http://s1:10]")
 * </pre>
 */
public class ContentTypeCriterion
  extends RegexpCriterion
{
  private String _hdrValue;
  /**
   * _hdrName is the name given to the constructor; _hdrValue holds the pattern.
   */
  private String _hdrName;

  /**
   * Creates a ContentTypeCriterion
   * 
   * @param name
   *            header name (Content-Type here)
   * @param pattern
   *            pattern that the header must match
   */
  public ContentTypeCriterion(String name, String pattern)
    throws CriterionException
  {
    // The superclass compiles the pattern; the header name plays no part in it.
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
      // A null from the lookup means the named field is absent, which also gives 0.
      String value = head.getContentTypeField(_hdrName);
      if (value != null)
      {
        if (MailAgent.getStaticProxyletTracer().isEnabled(7))
          MailAgent.getStaticProxyletTracer().logDebug(
                                                       "ContentTypeCriterion:match():[" + _hdrName + "=" + _hdrValue
                                                           + "], header in mail=" + value);
        // This calls the inherited regexp test on the field value.
        match = match(value);
      }
    }

    if (MailAgent.getStaticProxyletTracer().isEnabled(7))
      MailAgent.getStaticProxyletTracer().logDebug("ContentTypeCriterion:match():returns " + (match == true));
    return match == true ? 1 : 0;
  }

  /**
   * @return "[contentType hdrName=pattern]"
   */
  public String toString()
  {
    return "[contentType " + _hdrName + "=" + _hdrValue + "]";
  }

  /**
   * Returns a ContentTypeCriterion.
   * 
   * @param name
   *            header name (Content-Type here)
   * @param pattern
   *            pattern for value of header
   * @return TrueCriterion if "*", else a ContentTypeCriterion.
   */
  public static Criterion getInstance(String name, String pattern)
    throws CriterionException
  {
    // Only the pattern is tested for "*"; the header name is then discarded along with it.
    if ("*".equals(pattern))
    {
      return TrueCriterion.getInstance();
    }
    return new ContentTypeCriterion(name, pattern);
  }

  /**
   * Tests if the ContentTypeCriterion includes <code>crit</code>.<br>
   * The comparison is done on the value (it must be a sub-string)
   */
  public boolean includes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " includes ? " + crit);
    if (crit instanceof ContentTypeCriterion)
    {
      String other = ((ContentTypeCriterion) crit).getValue();
      // Only the patterns are compared, never the header names, so criteria on different headers
      // can still include one another.
      return _hdrValue.indexOf(other) != -1;
    }
    return super.includes(crit);
  }

  /**
   * Tests if the ContentTypeCriterion excludes <code>crit</code>.<br>
   * The comparison is done on the value (it must not be a sub-string)
   */
  public boolean excludes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + crit);
    if (crit instanceof ContentTypeCriterion)
    {
      String other = ((ContentTypeCriterion) crit).getValue();
      return _hdrValue.indexOf(other) == -1;
    }
    return super.excludes(crit);
  }

  /**
   * Tests if the ContentTypeCriterion is equal to <code>obj</code>.<br>
   * The comparison is done on the value.
   */
  public boolean equals(Object obj)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + obj.toString());
    if (obj instanceof ContentTypeCriterion)
    {
      // Equality ignores the header name as well.
      return _hdrValue.equals(((ContentTypeCriterion) obj).getValue());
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
