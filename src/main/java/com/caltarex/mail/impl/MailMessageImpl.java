/*
 * Represents one mail message as a MailHeaderImpl plus a MailBodyImpl built from raw message
 * bytes. The constructors let the header parse its part of the buffer and report where the body
 * begins. parseBytes then builds the body either as MailPartImpl parts for multipart content or as
 * decoded text. The body is always constructed with the same header object the message holds.
 * write sends the header and then the body to a socket, while toString, getSize and isAltered
 * combine both halves.
 */
package com.caltarex.mail.impl;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailMultipart;

import java.io.UnsupportedEncodingException;

public class MailMessageImpl
    extends MailObjectImpl
    implements MailMessage
{
  private MailHeaderImpl _mailHeader;

  private MailBodyImpl _mailBody;

  public MailMessageImpl()
  {
    _mailHeader = new MailHeaderImpl();
    // The header must exist first because the body is constructed with it.
    _mailBody = new MailBodyImpl(_mailHeader);
  }

  public void free()
  {
    if (_mailHeader != null)
      _mailHeader.free();
    if (_mailBody != null)
      _mailBody.free();
  }

  public MailMessageImpl(byte[] data) throws UnsupportedEncodingException
  {
    _mailHeader = new MailHeaderImpl();
    // setData parses the header lines and returns the offset where the body starts; the body then
    // runs to the end of the array.
    int start = _mailHeader.setData(data, 0, data.length);
    parseBytes(data, start, data.length);
  }

  public MailMessageImpl(byte[] data, int size)
      throws UnsupportedEncodingException
  {
    _mailHeader = new MailHeaderImpl();
    // Only the first size bytes of data are parsed, so a larger buffer can be passed.
    setData(data, size);
  }

  public void setData(byte[] data, int size)
      throws UnsupportedEncodingException
  {
    // Parses into the existing _mailHeader, so the constructor must have created it; parseBytes
    // then builds a new body.
    int start = _mailHeader.setData(data, 0, size);
    parseBytes(data, start, size);
  }

  public MailMessageImpl(MailHeaderImpl header, byte[] data, int bodyStart,
      int bodyEnd) throws UnsupportedEncodingException
  {
    // The caller has already parsed the header, so only the range bodyStart to bodyEnd of data is
    // read.
    _mailHeader = header;
    parseBytes(data, bodyStart, bodyEnd);
  }

  private void parseBytes(byte[] data, int bodyStart, int bodyEnd)
      throws UnsupportedEncodingException
  {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailMessageImpl:parseBytes(offset=" + bodyStart
              + ", len=" + bodyEnd + ")");
    }

    _mailBody = new MailBodyImpl(_mailHeader, bodyEnd);
    String body;
    // Example: bodyStart 120 and bodyEnd 500 give a 380-byte body; zero or a negative value means
    // there is no body.
    int bodySize = bodyEnd - bodyStart;
    if (_mailHeader.isMultipart())
    {
      Multipart multi = null;
      if (bodySize > 0)
      {
        // The parser receives the MIME type, the boundary and the buffer from index 0 up to
        // bodyEnd, not from bodyStart.
        multi = new Multipart(_mailHeader.getMimeType(),
            _mailHeader.getBoundary(), data, 0, bodyEnd);
        int size = multi.getPartsSize();
        MailMultipart mp = _mailBody.getMultipart();
        for (int i = 0; i < size; i++)
        {
          Multipart.Part part = multi.getPart(i);
          // Text/plain parts that declare no charset are given UTF-8; the type is lower-cased
          // first, so "Text/Plain" also matches.
          if (part.getCharacterEncoding() == null
              && part.getContentType() != null
              && part.getContentType().toLowerCase().startsWith("text/plain"))
          {
            part.setCharacterEncoding("UTF-8");
          }
          if (MailAgent.getStaticTracer().isEnabled(7))
          {
            MailAgent.getStaticTracer().logDebug(
                "MailAgent:MailMessageImpl:parseBytes:building a new Part:"
                    + (i + 1) + "/" + size);
          }
          mp.addPart(new MailPartImpl(part));
        }
      }
      // Also called for an empty multipart body, with multi still null.
      _mailBody.builtDone(multi);
    }
    else
    {
      if (bodySize <= 0)
      {
        body = "";
      }
      else
      {
        // An offset or length past the end of data is caught below and leaves an empty body
        // instead of failing.
        try
        {
          // Falls back to us-ascii when no charset is named; an unsupported charset name throws
          // UnsupportedEncodingException out to the constructor's caller.
          String charset = _mailHeader.getCharset();
          if (charset != null)
          {
            body = new String(data, bodyStart, bodySize, charset);
          }
          else
          {
            body = new String(data, bodyStart, bodySize, "us-ascii");
          }
        }
        catch (IndexOutOfBoundsException e)
        {
          // get back to empty body
          body = "";
          if (MailAgent.getStaticTracer().isEnabled(7))
          {
            MailAgent.getStaticTracer().logDebug(
                "MailAgent:MailMessageImpl:parseBytes:body size out of bounds");
          }
        }
      }
      _mailBody.setInitialText(body);
    }
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug(
          "MailAgent:MailMessageImpl:parseBytes:returns");
    }
  }

  /**
   * {@inheritDoc}
   * 
   */
  public MailHeader getHeaders()
  {
    return _mailHeader;
  }

  /**
   * {@inheritDoc}
   * 
   */
  public MailBody getBody()
  {
    return _mailBody;
  }

  /**
   * 
   * {@inheritDoc}
   */
  public String toString()
  {
    // Without a serialized header only the body text is returned; a null body string yields just
    // the header.
    if (_mailHeader.getDataHeader() == null)
    {
      return _mailBody.toString();
    }
    String body = _mailBody.toString();
    if (body == null)
    {
      return _mailHeader.toString();
    }
    return _mailHeader.toString() + body;
  }

  
  /**
   * {@inheritDoc}
   */
  public int getSize()
  {
    return _mailHeader.getSize() + _mailBody.getSize();
  }

  public boolean isAltered()
  {
    // Either half being altered marks the whole message altered; MailPartImpl relies on this to
    // decide whether to reserialize an embedded message.
    return _mailBody.isAltered() || _mailHeader.isAltered();
  }

  /**
   * CRLF, dot, CRLF is the SMTP end-of-data sequence.
   */
  private final static byte[] END_OF_MAIL = "\r\n.\r\n".getBytes();

  /**
   * addCrLf controls whether the end-of-data marker follows. MailPartImpl passes false for an
   * embedded message, so the marker appears only at the end of the outer mail.
   */
  public void write(SimpleTcpSocket sock, boolean addCrLf)
  {
    try
    {
      _mailHeader.write(sock);
      _mailBody.write(sock);
      if (addCrLf)
      {
        sock.sendData(END_OF_MAIL, 0, END_OF_MAIL.length, false);
      }
    }
    catch (Exception e)
    {
      // Any failure, including a socket error, is logged and swallowed, so the caller gets no sign
      // that the write failed.
      MailAgent.getStaticTracer().logErr(
          "MailAgent:MailMessageImpl:write:socket.write failure", e);
    }
  }
}
