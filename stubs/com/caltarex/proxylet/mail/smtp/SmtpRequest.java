// Stand-in for the host platform's SMTP proxylet API: one SMTP command from the client.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpRequest extends SmtpObject
{
  /** The SMTP commands; getName() is the command as written on the wire, up to its parameters. */
  enum CommandCode
  {
    AUTH("AUTH"),
    DATA("DATA"),
    EHLO("EHLO"),
    EXPN("EXPN"),
    HELO("HELO"),
    HELP("HELP"),
    MAIL_FROM("MAIL FROM:"),
    SEND_FROM("SEND FROM:"),
    SOML_FROM("SOML FROM:"),
    SAML_FROM("SAML FROM:"),
    NOOP("NOOP"),
    QUIT("QUIT"),
    RCPT_TO("RCPT TO:"),
    RSET("RSET"),
    STARTTLS("STARTTLS"),
    VRFY("VRFY");

    private final String _name;

    CommandCode(String name)
    {
      _name = name;
    }

    public String getName()
    {
      return _name;
    }
  }

  CommandCode getCommandCode();

  /** An SmtpMailFrom, SmtpRcptTo, ... for the commands that have one, else the parameter text. */
  Object getCommandParameters();
}
