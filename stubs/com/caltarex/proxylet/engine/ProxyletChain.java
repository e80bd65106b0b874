// Stand-in for the host platform's proxylet engine: an ordered chain of proxylets with their
// environments and criteria, and the moves of a transaction's position along it.
package com.caltarex.proxylet.engine;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.engine.criterion.Criterion;

import java.util.List;

public class ProxyletChain
{
  /**
   * Tracks a transaction's position in a chain: the index in the low 30 bits, the subclass may
   * flag it with 0x40000000.
   */
  public interface ProxyletStateTracker
  {
    int getProxyletState();

    void setProxyletState(int state);

    void initProxyletState();
  }

  private static final int INDEX_MASK = 0x3fffffff;

  protected Proxylet[] proxylets = new Proxylet[0];
  protected ProxyletEnv[] proxyletEnvs = new ProxyletEnv[0];
  protected Criterion[] criteria = new Criterion[0];

  private final Context _context;
  private final int _type;

  public ProxyletChain(Context context, int type)
  {
    _context = context;
    _type = type;
  }

  /** Fills the chain from a list of ProxyletEnv, in order. */
  public void setValue(List<?> envs)
  {
    int n = envs.size();
    Proxylet[] p = new Proxylet[n];
    ProxyletEnv[] e = new ProxyletEnv[n];
    Criterion[] c = new Criterion[n];
    for (int i = 0; i < n; i++)
    {
      e[i] = (ProxyletEnv) envs.get(i);
      p[i] = e[i].getProxylet();
      c[i] = e[i].getCriterion();
    }
    proxyletEnvs = e;
    criteria = c;
    proxylets = p;
  }

  public int getSize()
  {
    return proxylets.length;
  }

  public void init() throws ProxyletException
  {
    for (int i = 0; i < proxylets.length; i++)
    {
      if (_context.isDebugEnabled())
        _context.debug("Initializing proxylet " + proxyletEnvs[i].getProxyletName());
      proxylets[i].init(proxyletEnvs[i]);
    }
  }

  public void destroy()
  {
    for (int i = 0; i < proxylets.length; i++)
      proxylets[i].destroy();
  }

  /** Moves n proxylets on from the current index, unflagged (n = 0 runs the same one again). */
  public void shift(ProxyletStateTracker tracker, int n)
  {
    tracker.setProxyletState((tracker.getProxyletState() & INDEX_MASK) + n);
  }

  /** Back to the first proxylet. */
  public void reset(ProxyletStateTracker tracker)
  {
    tracker.setProxyletState(0);
  }

  /** Past the last proxylet: the chain is done for this transaction. */
  public void pad(ProxyletStateTracker tracker)
  {
    tracker.setProxyletState(proxylets.length);
  }
}
