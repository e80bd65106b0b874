// Stand-in for the host platform's WSP codec helpers.
package com.caltarex.wspcodec;

public class WSPUtils
{
  private static final String TSPECIALS = "()<>@,;:\\\"/[]?= \t";

  /** Quotes a MIME parameter value that holds a tspecial or a space (RFC 2045). */
  public static String quoteOnSpecialChars(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      if (TSPECIALS.indexOf(s.charAt(i)) >= 0)
        return "\"" + s + "\"";
    }
    return s;
  }
}
