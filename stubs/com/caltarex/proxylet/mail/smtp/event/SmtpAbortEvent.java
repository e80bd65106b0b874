// Stand-in for the host platform's SMTP proxylet API: the session of an SMTP request dropped.
package com.caltarex.proxylet.mail.smtp.event;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;

public class SmtpAbortEvent extends ProxyletEvent
{
  public SmtpAbortEvent(ProxyletContext context, SmtpRequest request)
  {
    super(context, request);
  }
}
