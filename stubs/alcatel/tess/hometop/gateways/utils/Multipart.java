// Stand-in for the host platform's multipart splitter; the parsing itself is javax.mail's.
package alcatel.tess.hometop.gateways.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import javax.mail.Header;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class Multipart
{
  private final ArrayList<Part> _parts = new ArrayList<Part>();

  /** Splits len bytes of data from offset on the boundary; what stands before the first one is preamble. */
  public Multipart(String mimeType, String boundary, byte[] data, int offset, int len)
  {
    try
    {
      byte[] body = Arrays.copyOfRange(data, offset, offset + len);
      MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(body, mimeType + "; boundary=\"" + boundary + "\""));
      for (int i = 0; i < mp.getCount(); i++)
        _parts.add(new Part((MimeBodyPart) mp.getBodyPart(i)));
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot split the multipart body: " + e, e);
    }
  }

  public int getPartsSize()
  {
    return _parts.size();
  }

  public Part getPart(int i)
  {
    return _parts.get(i);
  }

  public static class Part
  {
    private final MimeBodyPart _part;
    private final byte[] _data;
    private String _charset;

    Part(MimeBodyPart part) throws Exception
    {
      _part = part;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = part.getRawInputStream();
      in.transferTo(out);
      _data = out.toByteArray();
      String ct = getContentType();
      if (ct != null)
        _charset = new ContentType(ct).getParameter("charset");
    }

    public Enumeration getHeaderNames()
    {
      Vector<String> names = new Vector<String>();
      try
      {
        Enumeration<Header> headers = _part.getAllHeaders();
        while (headers.hasMoreElements())
        {
          String name = headers.nextElement().getName();
          if (!names.contains(name))
            names.add(name);
        }
      }
      catch (Exception e)
      {
      }
      return names.elements();
    }

    public String getHeader(String name)
    {
      try
      {
        String[] values = _part.getHeader(name);
        return values == null ? null : values[0];
      }
      catch (Exception e)
      {
        return null;
      }
    }

    public String getContentType()
    {
      return getHeader("Content-Type");
    }

    public String getCharacterEncoding()
    {
      return _charset;
    }

    public void setCharacterEncoding(String charset)
    {
      _charset = charset;
    }

    public byte[] getData()
    {
      return _data;
    }
  }
}
