// Stand-in for the host platform's mail proxylet API: the parts of a multipart body.
package com.caltarex.proxylet.mail;

public interface MailMultipart
{
  MailPart getPart(int index);

  void addPart(MailPart part);

  int getNumberOfParts();
}
