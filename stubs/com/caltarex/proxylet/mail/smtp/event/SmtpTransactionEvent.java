// Stand-in for the host platform's SMTP proxylet API: an SMTP session started or ended.
package com.caltarex.proxylet.mail.smtp.event;

import com.caltarex.proxylet.mail.smtp.SmtpTransaction;
import java.util.EventObject;

public class SmtpTransactionEvent extends EventObject
{
  public SmtpTransactionEvent(SmtpTransaction transaction)
  {
    super(transaction);
  }
}
