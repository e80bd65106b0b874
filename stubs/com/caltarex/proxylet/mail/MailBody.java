// Stand-in for the host platform's mail proxylet API: the body of a mail, text or multipart.
package com.caltarex.proxylet.mail;

public interface MailBody
{
  String getText();

  void setText(String s) throws UnsupportedOperationException;

  MailMultipart getMultipart();
}
