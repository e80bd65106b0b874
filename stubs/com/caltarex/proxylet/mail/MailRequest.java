// Stand-in for the host platform's mail proxylet API: the request side of a mail exchange.
package com.caltarex.proxylet.mail;

public interface MailRequest extends MailObject
{
}
