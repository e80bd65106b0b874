// Stand-in for the host platform's SMTP proxylet API: an SMTP reply, a code and its lines.
package com.caltarex.proxylet.mail.smtp;

public interface SmtpResponse extends SmtpObject
{
  String getCode();

  void setCode(String code);

  /** Replaces line row, or adds a line when row is past the last one. */
  void setLine(String s, int row);
}
