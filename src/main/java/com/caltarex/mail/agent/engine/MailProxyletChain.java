package com.caltarex.mail.agent.engine;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.engine.Context;
import com.caltarex.proxylet.engine.ProxyletChain;
import com.caltarex.proxylet.engine.ProxyletEnv;

/**
 * The <code>MailProxyletChain</code> is the chain implementation for the
 * <code>MailAgent</code>'s proxylets.
 */
public class MailProxyletChain extends ProxyletChain {
  /**
   * Create a new <code>MailProxyletChain</code> belonging to the passed-in
   * context.
   */
  public MailProxyletChain (Context context) {
    // The -1 is passed to ProxyletChain as it stands.
    super(context, -1);
  }
  
  /**
   * The index of the current proxylet in the chain
   */
  private int _index = 0;
  
  /**
   * Return the current proxylet environment.
   */
  public ProxyletEnv getProxyletEnv() {
    // Valid only after nextProxylet has returned a proxylet: _index holds the position of the last
    // proxylet this chain handed out.
    return (ProxyletEnv)proxyletEnvs[_index];
  }
  
  /**
   * Return the next proxylet in the chain that matches the transaction
   * described by the state tracker
   */
  public Proxylet nextProxylet (ProxyletStateTracker proxyletDatas) {
    int state = proxyletDatas.getProxyletState();
    // The low 30 bits hold the chain index and bit 0x40000000 flags an index that already matched.
    // For example, 0x40000003 gives index 3, already matched.
    int maskIndex = state & 0x3fffffff;
    // Tests if we've already searched for a proxylet in this state
    if (state != maskIndex) {
      // Already matched: hand back the same proxylet without running its criteria again.
      _index = maskIndex;
      return proxylets[maskIndex];
    }
    for (int i = maskIndex;i < proxylets.length;i++) {
      if (match(i, proxyletDatas)) {
        proxyletDatas.setProxyletState((0x40000000 | i));
        _index = i;
        return proxylets[i];
      }
    }
    // No match: the state becomes the chain length with no flag, so later calls skip the loop and
    // return null again.
    proxyletDatas.setProxyletState(proxylets.length);
    return null;
  }
  
  /**
   * Return true if the proxylet with the passed-in index matches the
   * transaction described by the passed-in state tracker.
   * @param index the index of the proxylet in the chain
   * @param proxyletDatas the state tracker describing the current transaction
   * @return true if the proxylet matches
   */
  private boolean match (int index, ProxyletStateTracker proxyletDatas) {
    int m = criteria[index].match((ProxyletData)proxyletDatas);
    // Only a criteria result of exactly 1 counts as a match.
    if (m == 1) return true;
    return false;
  }
  
}
