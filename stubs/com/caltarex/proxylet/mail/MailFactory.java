// Stand-in for the host platform's mail proxylet API: creates addresses and parts for proxylets.
package com.caltarex.proxylet.mail;

import com.caltarex.mail.impl.MailAddressImpl;
import com.caltarex.mail.impl.MailPartImpl;

public class MailFactory
{
  public static MailAddress newMailAddress(String name, String email)
  {
    MailAddressImpl address = new MailAddressImpl();
    address.setUserName(name);
    address.setEmailAddress(email);
    return address;
  }

  public static MailPart newMailPart(String contentType)
  {
    MailPartImpl part = new MailPartImpl();
    part.setContentType(contentType);
    return part;
  }
}
