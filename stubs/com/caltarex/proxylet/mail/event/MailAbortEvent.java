// Stand-in for the host platform's mail proxylet API: the session of a mail request dropped.
package com.caltarex.proxylet.mail.event;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.mail.MailRequest;

public class MailAbortEvent extends ProxyletEvent
{
  public MailAbortEvent(ProxyletContext context, MailRequest request)
  {
    super(context, request);
  }
}
