package com.caltarex.mail.impl;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailPart;

import java.util.Enumeration;

/**
 * Implementation of {@link MailPart} interface.
 * 
 */
public class MailPartImpl
    extends HeaderMgtImpl
    implements MailPart
{

  /** Buffer to store header field content. */
  private StringBuffer _headerPart = new StringBuffer(256); // reusable buffer

  /**
   * Default constructor.
   */
  public MailPartImpl()
  {
    super();
    // NOTHING TO DO
  }

  /**
   * {@inheritDoc}
   */
  public void free()
  {
    _contents = null;
    _headerPart = null;
    super.free();
  }

  /**
   * 
   * Constructor with a {@link Multipart} part in input. Initializes this part
   * from this input part.
   * 
   * @param part
   *          : input part
   */
  public MailPartImpl(Multipart.Part part)
  {
    // Copies every header of the parsed part, then the part's raw data.
    super();

    String name;
    Enumeration enu = part.getHeaderNames();
    while (enu.hasMoreElements() == true)
    {
      name = (String) enu.nextElement();
      if (MailAgent.getStaticTracer().isEnabled(7))
      {
        MailAgent.getStaticTracer().logDebug(
            "MailAgent:MailPartImpl:" + name + "=" + part.getHeader(name));
      }
      setHeader(normalizeName(name), part.getHeader(name));
    }

    validCT();

    _contents = part.getData();
    // The changed flag is set before getDataHeader() so the header bytes are built from the copied
    // fields. _changeCT and _dataChanged are cleared afterwards: a freshly parsed part is unaltered.
    _headerChanged = true;
    getDataHeader();
    _changeCT = false;
    _dataChanged = false;
  }

  /**
   * 
   * Normalize a header {@link String} name.
   * 
   * @param name
   *          the {@link String} to normalize
   * @return the normalized {@link String}
   */
  private String normalizeName(String name)
  {
    StringBuffer value = new StringBuffer(name);
    value.setCharAt(0, (char) (name.charAt(0) & 0xDF));
    int idx = 1;
    while ((idx = name.indexOf('-', idx + 1)) > 0)
    {
      value.setCharAt(idx + 1, (char) (name.charAt(idx + 1) & 0xDF));
    }
    return value.toString();
  }

  /**
   * {@inheritDoc}
   */
  public String toString()
  {
    if (getDataHeader() == null)
    {
      return new String(getContent());
    }
    else
    {
      return new String(getDataHeader()) + new String(getContent());
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getContentDisposition()
  {
    return getField(getHeader("Content-Disposition"), "");
  }

  /**
   * {@inheritDoc}
   */
  public void setContentDisposition(String disposition)
  {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailPartImpl:setContentDisposition:" + disposition);
    }
    // Keeps the current filename while replacing the disposition.
    setFullDispo(disposition, getFileName());
  }

  /**
   * Returns the filename of the current part.
   * 
   * @return the filename of the current part
   */
  public String getFileName()
  {
    return getField(getHeader("Content-Disposition"), "ilename=");
  }

  /**
   * {@inheritDoc}
   */
  public void setFileName(String name)
  {
    // Keeps the current disposition while replacing the filename.
    setFullDispo(getContentDisposition(), name);
  }

  /**
   * 
   * Inner method to set the Content-Disposition header. Uses the buffer
   * {@link #_headerPart}.
   * 
   * @param disp
   *          the new disposition
   * @param name
   *          the new disposition file name
   */
  private void setFullDispo(String disp, String name)
  {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailPartImpl:setFullDispo:" + disp + ";" + name);
    }
    // The shared buffer is reset on each call. toString() copies it before the next reuse.
    _headerPart.setLength(0);
    _headerPart.append(disp);
    if (name != null)
    {
      // The filename is quoted and folded onto a continuation line (CRLF plus a space).
      _headerPart.append(";\r\n filename=\"");
      _headerPart.append(name);
      _headerPart.append("\"");
    }
    setHeader("Content-Disposition", _headerPart.toString());
  }

  /**
   * Inner encapsulated {@link MailMessage} if the method
   * {@link #getMail()} was ever called.
   */
  private MailMessageImpl _innerMsg = null;

  /**
   * binary content of the part
   */
  private byte[] _contents;

  /**
   * {@inheritDoc}
   */
  public MailMessage getMail()
  {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailPartImpl:getMail()");
    }

    if (_innerMsg != null)
    {
      return _innerMsg;
    }
    try
    {
      // Only an exact "message/rfc822" is parsed. A missing type or a parse failure returns null
      // and is not cached, so a later call tries again.
      if (!getMimeType().equals("message/rfc822"))
        return null;

      _innerMsg = new MailMessageImpl(_contents);
      return _innerMsg;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getContent()
  {
    // An altered inner message is serialized back into _contents using the platform default
    // charset. It then overrides any content set by setContent.
    if (_innerMsg != null && _innerMsg.isAltered())
    {
      _contents = _innerMsg.toString().getBytes();
    }
    return _contents;
  }

  /**
   * {@inheritDoc}
   */
  public int getSize()
  {
    // Once the inner message has been parsed, its size is reported instead of the raw length.
    if (_innerMsg != null)
      return _innerMsg.getSize();
    if (_contents != null)
      return _contents.length;
    return 0;
  }

  /**
   * {@inheritDoc} A part is also altered when its inner message is.
   */
  public boolean isAltered()
  {
    return super.isAltered() || (_innerMsg != null && _innerMsg.isAltered());
  }

  /**
   * {@inheritDoc}
   */
  public void setContent(byte[] data)
  {
    _contents = data;
    _dataChanged = true;
  }

  /**
   * 
   * {@inheritDoc}
   */
  public void write(SimpleTcpSocket sock) throws Exception
  {
    if (_innerMsg != null && _innerMsg.isAltered())
    {
      // The part's own header goes first, then the inner message's header and body, without the
      // end-of-data marker, which belongs only at the end of the whole mail.
      super.write(sock);
      _innerMsg.write(sock, false);
    }
    else
    {
      super.write(sock);
      
      if (MailAgent.getStaticTracer().isEnabled(7))
      {
        // The debug trace shows at most the first 50 bytes.
        int length = _contents.length < 50 ? _contents.length : 50;
        MailAgent.getStaticTracer().logDebug("MailAgent:MailPartImpl:write:"
            + "[" + _contents.length + " bytes]:"
            + "sendData to MTA on sockId=" + sock.getSockId() + "\n"
            + new String(_contents, 0, length));
      }
      
      sock.sendData(_contents, 0, _contents.length, false);
    }
  }
}
