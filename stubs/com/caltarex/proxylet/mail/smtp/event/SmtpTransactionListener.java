// Stand-in for the host platform's SMTP proxylet API: told when an SMTP session starts and ends.
package com.caltarex.proxylet.mail.smtp.event;

public interface SmtpTransactionListener
{
  void transactionCreated(SmtpTransactionEvent event);

  void transactionDestroyed(SmtpTransactionEvent event);
}
