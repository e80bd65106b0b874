// Stand-in for the host platform's mail proxylet API: a mail address with its display name.
package com.caltarex.proxylet.mail;

public interface MailAddress
{
  String getEmailAddress();

  void setEmailAddress(String s);

  void setUserName(String s);
}
