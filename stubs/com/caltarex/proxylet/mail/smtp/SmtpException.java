// Stand-in for the host platform's SMTP proxylet API: a send that failed, with the step it failed at.
package com.caltarex.proxylet.mail.smtp;

public class SmtpException extends Exception
{
  public static final int ERR_HOST = 1;
  public static final int ERR_IO = 2;
  public static final int ERR_CONNECT = 3;
  public static final int ERR_HELO = 4;
  public static final int ERR_MAIL_FROM = 5;
  public static final int ERR_RCPT_TO = 6;
  public static final int ERR_DATA = 7;
  public static final int ERR_822 = 8;
  public static final int ERR_QUIT = 9;

  private final int _code;

  public SmtpException(int code, String message)
  {
    super(message);
    _code = code;
  }

  public SmtpException(int code, String message, Throwable cause)
  {
    super(message, cause);
    _code = code;
  }

  public int getErrorCode()
  {
    return _code;
  }
}
