// Stand-in for the host platform's mail proxylet API: access to the header fields of a mail or a part.
package com.caltarex.proxylet.mail;

public interface HeaderMgt
{
  String getHeader(String key);

  String getTransferEncoding();

  void setTransferEncoding(String s);
}
