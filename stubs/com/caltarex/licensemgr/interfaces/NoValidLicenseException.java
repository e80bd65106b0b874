// Stand-in for the licence manager's refusal.
package com.caltarex.licensemgr.interfaces;

public class NoValidLicenseException extends Exception
{
  public NoValidLicenseException(String message)
  {
    super(message);
  }
}
