// Stand-in for the host platform's SMTP proxylet API: the parameters of an AUTH command.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpAuth
{
}
