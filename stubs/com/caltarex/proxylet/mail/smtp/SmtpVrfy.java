// Stand-in for the host platform's SMTP proxylet API: the parameters of a VRFY command.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpVrfy
{
}
