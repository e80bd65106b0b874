// Stand-in for the host platform's SMTP proxylet API: an SMTP session.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.proxylet.mail.MailTransaction;

public interface SmtpTransaction extends MailTransaction
{
  /** The last command of the session, null before the first one. */
  SmtpRequest.CommandCode getCommandCode();
}
