// Stand-in for the host platform's mail proxylet API: the Content-Type of a mail or a part.
package com.caltarex.proxylet.mail;

public interface CTHeader
{
  String getMimeType();

  void setCharset(String s);

  void setName(String s);

  String getContentTypeField(String name);

  void setContentType(String s);
}
