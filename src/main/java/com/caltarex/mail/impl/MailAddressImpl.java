/*
 * Holds a mail address as a display name and an email part, parsed from text such as "name
 * <email>" and rebuilt by toString. Setters mark the address as altered, and the display name can
 * be stored MIME-encoded and decoded on read.
 */
package com.caltarex.mail.impl;

import com.caltarex.proxylet.mail.MailAddress;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

public class MailAddressImpl implements MailAddress {

  public MailAddressImpl(String addr) {
    parseAddress(addr);
  }

  public MailAddressImpl() {
  }
  
  public boolean isAltered () { return _change; }

  private String _email = null;
  private String _userName = null;
  private boolean _change = false;
  private void parseAddress(String addr) {
    if (addr.indexOf("@") == -1) {
      _userName = addr;
    } else {
      int start = addr.indexOf("<") + 1;
      if (start > 1)
	_userName = addr.substring(0, start - 1).trim();
      // A quoted display name is kept without its quotes, which toString puts back.
      if (_userName != null && _userName.length() > 1 && _userName.startsWith("\"") && _userName.endsWith("\""))
	_userName = _userName.substring(1, _userName.length() - 1);
      int ind = addr.indexOf(">");
      if (ind > 0)
	_email = addr.substring(start, ind);
      else
	_email = addr.substring(start);
    }
  }

  public String getEmailAddress() {
    return _email;
  }

  public void setEmailAddress(String s) {
    _change = true;
    _email = s;
  }

  public String getUserName() {
    try {
      // On a decoding failure the stored name is returned as it is.
      return MimeUtility.decodeText(_userName);
    }
    catch (Exception e) {
    }
    return _userName;
  }

  public void setUserName(String s) {
    _change = true;
    _userName = s;
  }

  public void setUserName (String s, String encoding) throws UnsupportedEncodingException {
    _change = true;
    // Kept Q-encoded, so toString writes the encoded form while getUserName decodes it.
    _userName = MimeUtility.encodeText (s, encoding, "Q");
  }
  
  /**
   * Quotes and angle brackets are added only when both parts are set.
   */
  public String toString() {
    if (_userName == null)
      return _email;
    else if (_email == null)
      return _userName;
    else
      return "\"" + _userName + "\" <" + _email + ">";
  }
}
