package com.caltarex.mail.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.proxylet.mail.CTHeader;
import com.caltarex.proxylet.mail.HeaderMgt;
import com.caltarex.wspcodec.WSPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Headers are kept as name -> list of values. The bytes given to setData are reused as they are
 * until a setter sets _headerChanged. After that, getDataHeader() rebuilds the block in HashMap
 * iteration order, not in the original order.
 */
public class HeaderMgtImpl extends MailObjectImpl implements HeaderMgt, CTHeader {
  protected HashMap _headerMap;
  private StringBuffer _headerLine;

  protected boolean _headerChanged;
  protected boolean _dataChanged;


  /**
   * Creates an empty header set.
   */
  public HeaderMgtImpl() {
    _headerChanged = false;
    _dataChanged = false;
    _headerMap = new HashMap();
    _headerLine = new StringBuffer(1024);
  }

  public void free() {
    _dataHeader = null;
    _headerLine = null;
    _headerMap = null;
  }

  /**
   * Sets the new content to this object
   * 
   * @param data
   *          the binary value
   * @param offset
   *          the start index in the binary array
   * @param length
   *          the length of the new value
   * @return the end position of the header block, or 0 on an empty header
   */
  public int setData(byte[] data, int offset, int length) {
    int start = offset;
    int end = offset + 1;
    int len = length;
    _offset = offset;
    _dataHeader = data;
    int maxlen = offset + length;
    // handle multiline headers (with tab/spaces on newlines)

    while (end < maxlen && data[end] != '\r' && data[end] != '\n') {
      // getEOL gives the index just past the next '\n'. A following line that starts with a tab or
      // space continues the same header. For example, "Subject: a\r\n b\r\nTo: x\r\n" gives one
      // addLine call for "Subject: a\r\n b".
      do {
	end = getEOL(data, end);
      } while (end != -1 && end < data.length &&
	       (data[end] == '\t' || data[end] == ' '));

      // -1 means no '\n' before the end of the array. The whole block is then treated as empty,
      // and 0 is returned.
      if (end == -1) {
        if (MailAgent.getStaticTracer().isEnabled(7))
	{
          MailAgent.getStaticTracer().logDebug("MailAgent:HeaderMgtImpl:setData():empty header");
        }
        end = 0;
        break;
      }

      // The line terminator is left out of the length: 2 bytes for CRLF, 1 for a bare LF. For
      // example, start=0 and "To: x\r\n" give end=7 and len=5.
      if (data[end -2] == '\r') {
	len = end - start - 2;
      } else {
	len = end - start - 1;
      }

      try {
        addLine(data, start, len);
      }
      catch (Exception e) {
        if (MailAgent.getStaticTracer().isEnabled(7))
	{
          MailAgent.getStaticTracer().logDebug("MailAgent:HeaderMgtImpl:setData():empty header");
        }
        end = 0;
        break;
      }
      start = end;
    }

    // Skips the terminating empty line's CR and LF, so the returned position points at the first
    // body byte.
    if (end > 0) {
      validCT();
      if (end < data.length && data[end] == '\r')
	end++;
      end++;
    }

    _headerLen = (end > 0) ? end - offset : 0;
    // validCT() goes through the field setters, which set _headerChanged and _changeCT. Resetting
    // both here keeps freshly parsed data unaltered, so getDataHeader() keeps returning the
    // original bytes.
    _headerChanged = false;
    _changeCT = false;
    return end;
  }

  /**
   * The scan runs to the end of the array, not to the length given to setData.
   */
  private static int getEOL(byte[] buff, int start) {
    for (int i = start; i < buff.length; i++) {
      if (buff[i] == '\n')
	return (i + 1);
    }

    return (-1);
  }

  /**
   * Get the current size of this object.
   * 
   * @return the current size
   */
  public int getSize() {
    return getHeaderLen();
  }

  private int _headerLen;

  public int getHeaderLen() {
    if (_headerChanged)
      getDataHeader();
    return _headerLen;
  }

  /**
   * Returns the string representation of this object
   */
  public String toString() {
    return new String(getDataHeader(), _offset, _headerLen);
  }

  /**
   * Returns the binary value for the Header value
   */
  private static final String DEFAULT_CHARSET = "us-ascii";
  private byte[] _dataHeader;
  private int _offset;

  /**
   * Each value is written as "Name: value\r\n", and the block ends with an empty CRLF line.
   * _offset goes back to 0 because the rebuilt array starts at the header.
   */
  public byte[] getDataHeader() {
    if (!_headerChanged)
      return _dataHeader;

    // This must run before _headerLine is cleared. getContentType() uses the same buffer and
    // writes pending Content-Type field changes into the header map before it is serialized.
    getContentType();
    _headerLine.setLength(0);

    Iterator it = getHeaderNames();
    String key;
    while (it.hasNext()) {
      key = (String) it.next();
      Iterator it2 = getHeaders(key);
      while (it2.hasNext()) {
        _headerLine.append(key);
        _headerLine.append(": ");
        _headerLine.append((String) it2.next());
        _headerLine.append("\r\n");
      }
    }
    _headerLine.append("\r\n");
    _dataHeader = _headerLine.toString().getBytes();
    _headerLen = _dataHeader.length;

    _headerChanged = false;
    _dataChanged = true;
    _offset = 0;

    return _dataHeader;
  }

  /**
   * Sends the header block on the given socket.
   */
  public void write(SimpleTcpSocket sock) throws Exception {
    // Nothing is sent while no header has been parsed or set. The debug log shows at most 50
    // bytes.
    byte[] data = getDataHeader();
    if (data == null)
      return;
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      int logLen = _headerLen < 50 ? _headerLen : 50;
      MailAgent.getStaticTracer().logDebug("MailAgent:HeaderMgtImpl:write header:["+_headerLen+" bytes]:sendData to MTA on sockId="+sock.getSockId()+"\n"+new String(data, _offset, logLen));
    }
    sock.sendData(data, _offset, _headerLen, false);
  }

  public boolean isAltered() {
    return (_headerChanged || _dataChanged);
  }

  /**
   * Add a line to this object<br>
   * All the value format check must be done here.
   * 
   * @param data
   *          the line
   */
  public void addLine(byte[] data, int ind, int len) {
    // The name is every byte up to the first ':'. If a space comes first, the line is dropped
    // without notice. One space after the colon is skipped, and the rest, folded CRLFs included,
    // is decoded as us-ascii. Decoding errors are ignored.
    char c = 0;
    int limit = Math.min(ind + len, data.length);
    _headerLine.setLength(0);
    while (ind >= 0 && ind < limit && ((c = (char) data[ind]) != ':') && (c != ' ')) {
      _headerLine.append(c);
      ind++;
      len--;
    }
    if (c == ':') {
      ind++;
      len--;
      String name = _headerLine.toString();
      if (ind < limit && data[ind] == ' ') {
        ind++;
        len--;
      }
      try {
        addHeader(name, new String(data, ind, len, DEFAULT_CHARSET));
      } catch (Exception e) {
      }
    }
  }
  /**
   * Returns the field defined by key in str.<br>
   * e.q: getField("...; boundary="--SET-BOUNDARY--"; ...",
   * "boundary="); will return "--SET-BOUNDARY--"
   * 
   */
  public String getField(String str, String key) {
    // A quoted value ends at the next '"', or at the end of the string when the quote is not
    // closed. An unquoted one ends at ';' or the end of the string and is trimmed. For example,
    // "text/plain; charset=utf-8" with "charset=" gives "utf-8".
    if (str == null)
      return null;
    int ind = 0;
    if ((ind = str.indexOf(key)) < 0)
      return null;
    ind += key.length();

    if (ind < str.length() && str.charAt(ind) == '"') {
      ind++;
      int quote = str.indexOf("\"", ind);
      return (quote < 0) ? str.substring(ind) : str.substring(ind, quote);
    }
    int end = 0;
    if ((end = str.indexOf(";", ind)) < 0)
      return str.substring(ind).trim();
    else
      return str.substring(ind, end).trim();
  }

  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_DISPOSITION = "Content-Disposition";
  public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
  public static final String CONTENT_ID = "Content-ID";
  public static final String CONTENT_DESCRIPTION = "Content-Description";

  /**
   * Gets the first header value for a certain key.
   * 
   * @param key
   *          The key
   * @return The header value, null if the key doesn't exist
   */
  public String getHeader(String key) {
    ArrayList headers = (ArrayList) _headerMap.get(key);
    if (headers == null || headers.isEmpty())
      return null;
    return (String) headers.get(0);
  }

  /**
   * Gets all header values for a certain key.
   * 
   * @param key
   *          The key
   * @return A <Code>java.util.Iterator</Code> of header values or null if the
   *         key doesn't exist
   */
  public Iterator getHeaders(String key) {
    ArrayList headers = (ArrayList) _headerMap.get(key);
    if (headers == null || headers.isEmpty())
      return null;
    return headers.iterator();
  }
  
  /***
   * Set the header field.
   * 
   * @param key   the header key
   * @param value the header value
   */
  public void setHeader(String key, String value) {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug("MailAgent:HeaderMgtImpl:setHeader:"+key+"="+value);
    }
    // A null value removes the header. Otherwise all existing values are replaced by this single
    // one.
    if (value == null) {
      removeHeader(key);
      return;
    }
    ArrayList headers = (ArrayList) _headerMap.get(key);
    if (headers == null || headers.isEmpty()) {
      headers = new ArrayList();
      _headerMap.put(key, headers);
    }
    else
      headers.clear();

    headers.add(value);
    _headerChanged = true;
    }
    
    /**
     * Add the header to the existing header list.
     * 
     * @param key   the header key
     * @param value the header value
     */
    public void addHeader(String key, String value)
    {
      // Appends, keeping earlier values, so repeated headers such as Received are all kept.
      ArrayList headers = (ArrayList) _headerMap.get(key);
      if (headers == null || headers.isEmpty()) {
        headers = new ArrayList();
        _headerMap.put(key, headers);
      }

      if (MailAgent.getStaticTracer().isEnabled(7))
      {
        MailAgent.getStaticTracer().logDebug("MailAgent:HeaderMgtImpl:addHeader:"+key+":"+value);
      }

      headers.add(value);
      _headerChanged = true;
    }
  
    /**
     * Remove header from the header list.
     * @param key   the header key
     */
    public void removeHeader(String key)
    {
      _headerMap.remove(key);
      _headerChanged = true;
    }
    
    /**
     * Returns header iterator.
     * @return Iterator    all the header key
     */
    public Iterator getHeaderNames()
    {
       return _headerMap.keySet().iterator();
    }

  // /////////// CONTENT TYPE :

  /**
   * Checks the Content-Type header, if any. Extracts the mime-type and it's
   * attributes, such as boundary, charset, name, ...<br>
   * This method doesn't have to be called externally
   */
  public void validCT() {
    String temp = getHeader(CONTENT_TYPE);
    if (temp != null) {
      int ind = temp.indexOf(";");
      String mime;
      if (ind > 0)
	mime = temp.substring(0, ind);
      else
	mime = temp;
      setMimeType(mime);
      // The first letter is left off each key so that "Format=" and "format=" both match. The
      // match is the first plain substring hit anywhere in the value.
      setFormat(getField(temp, "ormat="));
      setName(getField(temp, "ame="));
      setCharset(getField(temp, "harset="));
      setBoundary(getField(temp, "oundary="));
    }
  }
  
  private HashMap _contentTypeMap = new HashMap();
  /**
   * Found values are cached. Misses are not cached, so they are looked up again on every call.
   */
  public String getContentTypeField(String name) {
    String s = (String)_contentTypeMap.get(name);
    if (s==null) {
      s = getField(getHeader(CONTENT_TYPE), name + "=");
      if (s!=null) _contentTypeMap.put(name, s);
    }
    return s;
  }
  
  // Content-Type Fields:
  protected boolean _changeCT = false;

  protected String _mimeType;
  protected String _boundary;
  protected String _format;

  ////////// mimeType FIELD
  public String getMimeType() {
    return _mimeType;
  }
  public void setMimeType(String s) {
    _mimeType = s;
    _changeCT = true;
    _headerChanged = true;    
    _contentTypeMap.put("mime-type", s);
    // Splits at the first '/' into type and subtype, for example "text/plain" gives "text" and
    // "plain". A type with no '/' sets neither.
    int ind = s.indexOf("/");
    if (ind >= 0) {
      _contentTypeMap.put("mime-type-name", s.substring(0, ind));
      _contentTypeMap.put("mime-subtype-name", s.substring(ind + 1));
    }
  }
  
  ////////// boundary FIELD
  public String getBoundary() {
    return _boundary;
  }

  public void setBoundary(String s) {
    _boundary = s;
    _changeCT = true;
    _contentTypeMap.put("boundary", s);    
    _headerChanged = true;
  }

  ////////// format FIELD
  public String getFormat() {
    return _format;
  }

  public void setFormat(String s) {
    _format = s;
    _changeCT = true;
    _contentTypeMap.put("format", s);    
    _headerChanged = true;
  }

  ////////// charset FIELD
  protected String _charset = DEFAULT_CHARSET;

  public String getCharset() {
    return _charset;
  }

  public void setCharset(String s) {
    _charset = s;
    _changeCT = true;
    _headerChanged = true;
    _contentTypeMap.put("charset", s);    
  }

  ////////// name FIELD
  protected String _name;

  public String getName() {
    return _name;
  }

  public void setName(String s) {
    _name = s;
    _changeCT = true;
    _headerChanged = true;
    _contentTypeMap.put("name", s);
  }

  ////////// CONTENT_TYPE FIELD
  /**
   * Returns the full content-type value
   * 
   * @return null if the 'Content-Type' header doesn't exist
   */
  public String getContentType() {
    // Returns the stored header until a field setter has run. After that it rebuilds the value
    // from the fields and stores it through setHeader. If no Content-Type header exists, field
    // changes are not written and null is returned. The boundary goes on a folded continuation
    // line.
    if (!_changeCT)
      return getHeader(CONTENT_TYPE);

    if (getHeader(CONTENT_TYPE) != null) {
      _headerLine.setLength(0);
      _headerLine.append(_mimeType);
      if (_charset != null) {
	_headerLine.append("; charset=");
	_headerLine.append(WSPUtils.quoteOnSpecialChars(_charset));
      }
      if (_name != null) {
	_headerLine.append("; name=");
	_headerLine.append(WSPUtils.quoteOnSpecialChars(_name));
      }

      if (_format != null) {
	_headerLine.append("; format=");
	_headerLine.append(WSPUtils.quoteOnSpecialChars(_format));
      }

      if (_boundary != null) {
	_headerLine.append(";\r\n boundary=");
	_headerLine
		.append(WSPUtils.quoteOnSpecialChars(_boundary));
      }
      setHeader(CONTENT_TYPE, _headerLine.toString());
      _changeCT = false;
      return _headerLine.toString();
    }
    return null;
  }

  /**
   * Sets the Content-Type header
   * 
   * @param s
   *          the mime-type
   */
  public void setContentType(String s) {
    // The header is set first so that validCT() parses the new value. A null argument removes the
    // header, and the cached fields stay as they were.
    setHeader(CONTENT_TYPE, s);
    validCT();
  }

  // ////////// ENCODING
  /**
   * Returns the value of the Content-Transfer-Encoding header, or null
   */
  public String getTransferEncoding() {
    return getHeader(CONTENT_TRANSFER_ENCODING);
  }

  /**
   * Sets the Content-Transfer-Encoding header.
   * 
   * @param s -
   *          the encoding value
   */
  public void setTransferEncoding(String s) {
    setHeader(CONTENT_TRANSFER_ENCODING, s);
  }
}
