package com.caltarex.mail.agent.engine.criterion;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.engine.criterion.Criterion;
import com.caltarex.proxylet.engine.criterion.CriterionException;
import com.caltarex.proxylet.engine.criterion.RegexpCriterion;
import com.caltarex.proxylet.engine.criterion.TrueCriterion;
import com.caltarex.proxylet.mail.MailObject;

/**
 * A criterion matching a client-ip. The ip may be a regular expression.<br>
 * Used in rules:<br>
 * <br>
 * 
 * <pre>
 *  (client-ip assignto="marketing")
 *  (brand client-ip="203.0.113.([12345])" servers="[smtp://s1:10]")
 * </pre>
 */
public class ClientIpCriterion
  extends RegexpCriterion
{
  /**
   * Rule keyword this criterion is declared under, as in the class example above.
   */
  public final static String CLIENT_IP = "client-ip";

  private String _mailClientIP;

  /**
   * Creates a ClientIpCriterion.
   * 
   * @param mailClientIP
   */
  public ClientIpCriterion(String mailClientIP)
    throws CriterionException
  {
    // The superclass takes the raw string as its pattern; any CriterionException comes from there,
    // since nothing else in this constructor throws.
    super(mailClientIP);
    _mailClientIP = mailClientIP;
  }

  protected String getClientIp()
  {
    return _mailClientIP;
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
    String ip = mo.getTransaction().getRemoteAddr();
    boolean b = false;
    // A transaction with no remote address never matches and returns 0 rather than failing.
    if (ip != null)
    {
      if (MailAgent.getStaticProxyletTracer().isEnabled(7))
        MailAgent.getStaticProxyletTracer().logDebug(
                                                     "ClientIpCriterion:match():ClientIpAddress in transaction=" + ip
                                                         + ", criteria=" + _mailClientIP);
      // This calls the inherited match(String) regexp test, not this method.
      b = match(ip);
    }

    if (MailAgent.getStaticProxyletTracer().isEnabled(7))
      MailAgent.getStaticProxyletTracer().logDebug("ClientIpCriterion:match():returns " + (b == true));
    return b == true ? 1 : 0;
  }

  /**
   * @return [client-ip=ip]
   */
  public String toString()
  {
    return "[client-ip=" + _mailClientIP + "]";
  }

  /**
   * Returns a ClientIpCriterion.
   * 
   * @param ipOrPattern
   *            a regexp of Ip or an Ip, or *
   * @return TrueCriterion if "*", else a ClientIpCriterion.
   */
  public static Criterion getInstance(String ipOrPattern)
    throws CriterionException
  {
    MailAgent.getStaticProxyletTracer().logDebug("ClientIpCriterion:getInstance(" + ipOrPattern + ")");
    // A plain "*" becomes the shared TrueCriterion, so a wildcard is never turned into a
    // ClientIpCriterion.
    if ("*".equals(ipOrPattern))
    {
      return TrueCriterion.getInstance();
    }
    return new ClientIpCriterion(ipOrPattern);
  }

  /**
   * Tests if the ClientIpCriterion includes <code>crit</code>.<br>
   * The comparison is done on the client-ip (it must be a sub-string)
   */
  public boolean includes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " includes ? " + crit);
    if (crit instanceof ClientIpCriterion)
    {
      String other = ((ClientIpCriterion) crit).getClientIp();
      return _mailClientIP.indexOf(other) != -1;
    }
    return super.includes(crit);
  }

  /**
   * Tests if the ClientIpCriterion excludes <code>crit</code>.<br>
   * The comparison is done on the client-ip (it must not be a sub-string)
   */
  public boolean excludes(Criterion crit)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + crit);
    if (crit instanceof ClientIpCriterion)
    {
      String other = ((ClientIpCriterion) crit).getClientIp();
      return _mailClientIP.indexOf(other) == -1;
    }
    return super.excludes(crit);
  }

  /**
   * Tests if the ClientIpCriterion is equal to <code>obj</code>.<br>
   * The comparison is done on the client-ip.
   */
  public boolean equals(Object obj)
  {
    MailAgent.getStaticProxyletTracer().logDebug("\t" + this + " excludes ? " + obj.toString());
    if (obj instanceof ClientIpCriterion)
    {
      // Equal only when the pattern strings are identical.
      return _mailClientIP.equals(((ClientIpCriterion) obj).getClientIp());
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
