/*
 * Holds the request and response links that SMTP objects expose to proxylets; subclasses set them
 * in their constructors, pointing the link of their own kind at themselves.
 */
package com.caltarex.mail.smtp.impl;

import com.caltarex.mail.impl.MailObjectImpl;
import com.caltarex.proxylet.mail.smtp.SmtpObject;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;

public abstract class SmtpObjectImpl
  extends MailObjectImpl
  implements SmtpObject {
  
  public SmtpRequest getSmtpRequest() {
    return _req;
  }

  public void setSmtpRequest(SmtpRequest req) {
    _req = req;
  }
  
  public SmtpResponse getSmtpResponse() {
    return _resp;
  }

  public void setSmtpResponse(SmtpResponse resp) {
    _resp = resp;
  }

  private SmtpRequest _req;
  private SmtpResponse _resp;
}
