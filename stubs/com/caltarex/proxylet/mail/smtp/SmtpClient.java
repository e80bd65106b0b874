// Stand-in for the host platform's SMTP proxylet API: a client that sends a message to an SMTP server.
package com.caltarex.proxylet.mail.smtp;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.mail.MailMessage;

public interface SmtpClient
{
  void setContext(ProxyletContext context);

  void setServer(String server);

  void setOriginator(String originator) throws SmtpException;

  void addRecipient(String recipient) throws SmtpException;

  void send(MailMessage message) throws SmtpException;
}
