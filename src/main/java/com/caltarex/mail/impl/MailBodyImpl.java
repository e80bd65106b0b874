/*
 * Holds a message body either as plain text or as a list of parts, chosen by the shared message
 * header's multipart flag. getBufferData renders it to text and write streams it to a socket. Both
 * frame each part with the header's boundary and end with a closing delimiter. A change flag is
 * set by the setters and cleared by builtDone, and isAltered also asks each part. getSize recounts
 * the body only while it is altered, and otherwise returns the cached size.
 */
package com.caltarex.mail.impl;

import alcatel.tess.hometop.gateways.utils.Multipart;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.proxylet.mail.MailBody;
import com.caltarex.proxylet.mail.MailMultipart;
import com.caltarex.proxylet.mail.MailPart;

import java.util.ArrayList;

public class MailBodyImpl extends MailObjectImpl implements MailBody,
		MailMultipart {

	/**
	 * The shared header: its mime type, multipart flag and boundary decide how this body is
	 * checked and framed.
	 */
	private MailHeaderImpl _msgHeader;
	private boolean _changed;
	/**
	 * Set only by builtDone and used here only as a null check, so a multipart body renders as
	 * null until it is set.
	 */
	private Multipart _multipart;
	/**
	 * Cached body size, also used as the starting capacity of the rendering buffer.
	 */
	private int _msgSize;
	private String _text;

	/**
	 * Creates a new MailBody object for the given message header.
	 */
	public MailBodyImpl(MailHeaderImpl header) {
		_changed = false;
		_msgHeader = header;
		_msgSize = 1024;
	}

	/**
	 * After this the part list is null, so it must be the last call made on the body.
	 */
	public void free()
	{
		// Free the MailPartImpls
		for (int i=0; i< this._listOfParts.size(); i++)
		{
			((MailPartImpl)_listOfParts.get(i)).free();
		}
		_listOfParts = null;
		_text = null;
	}

	/**
	 * Creates a body with the given initial size.
	 */
	public MailBodyImpl(MailHeaderImpl header, int initsize) {
		_changed = false;
		_msgHeader = header;
		_msgSize = initsize;
	}

	public byte[] getData() {
		String body = toString();
		// Encoded with the platform default charset.
		return (body == null) ? null : body.getBytes();
	}

	/**
	 * Recomputed only when altered, 0 while there is no body data. Otherwise it returns the size
	 * given at construction (1024 by default), which is also the initial buffer capacity.
	 */
	public int getSize() {
		if (isAltered()) {
			StringBuffer body = getBufferData();
			_msgSize = (body == null) ? 0 : body.length();
		}
		return _msgSize;
	}

	/**
	 * Returns the body as String, or null if not set
	 */
	public String toString() {
		StringBuffer body = getBufferData();

		if (body == null)
			return null;
		return body.toString();
	}

	public StringBuffer getBufferData() {
		// For boundary B with two parts this gives the preamble and CRLF, then "\r\n--B\r\n"
		// before each part, then "\r\n--B--\r\n".
		if (_msgHeader.isMultipart()) {
			if (_multipart == null)
				return null;

			StringBuffer out = new StringBuffer(_msgSize);
			if (_preamble != null) {
				out.append(_preamble);
				out.append("\r\n");
			}

			for (int i = 0; i < _listOfParts.size(); i++) {
				out.append("\r\n--");
				out.append(_msgHeader.getBoundary());
				out.append("\r\n");
				out.append(((MailPartImpl) _listOfParts.get(i)).toString());
			}

			out.append("\r\n--");
			out.append(_msgHeader.getBoundary());
			out.append("--\r\n");
			return out;

		} else {
			if (_text == null)
				return null;

			return new StringBuffer(_text);
		}
	}

	/**
	 * Sends the same framing as getBufferData, but the per-part delimiter bytes are built once and
	 * each part writes itself.
	 */
	public void write(SimpleTcpSocket sock)
			throws Exception {
		StringBuffer temp = new StringBuffer(256);
		if (_msgHeader.isMultipart()) {
			temp.append("\r\n--");
			temp.append(_msgHeader.getBoundary());
			temp.append("\r\n");
			if (MailAgent.getStaticTracer().isEnabled(7))
			{
			  MailAgent.getStaticTracer().logDebug("MailAgent:MailBodyImpl:write:Multipart:boundary="+temp.toString());
			}
			
			byte[] boundary = temp.toString().getBytes();
			if (_preamble != null) {
				byte[] preamble = (_preamble + "\r\n").getBytes();
				sock.sendData(preamble, 0, preamble.length, false);
			}

			for (int i = 0; i < _listOfParts.size(); i++) {
				sock.sendData(boundary, 0, boundary.length, false);
				((MailPartImpl) _listOfParts.get(i)).write(sock);
			}

			// turn the trailing CRLF into the closing "--" delimiter
			temp.setLength(temp.length() - 2);
			// For boundary B the buffer goes from "\r\n--B\r\n" to "\r\n--B--\r\n".
			temp.append("--\r\n");

      byte[] b = temp.toString().getBytes();
			sock.sendData(b, 0, b.length, false);
		} else {
			// A text body with no text sends nothing.
			byte[] body = _text != null ? _text.getBytes() : null;
			if (body != null) 
	    {
	      if (MailAgent.getStaticTracer().isEnabled(7))
	      {
	        MailAgent.getStaticTracer().logDebug("MailAgent:MailBodyImpl:write:Text:["+body.length+" bytes]:sendData to MTA on sockId="+sock.getSockId()+"\n"+_text);
	      }
				sock.sendData(body, 0, body.length, false);
			}
		}
	}

	/**
	 * Notification for Multipart initializing and checking
	 * 
	 * @param mtp
	 */
	public void builtDone(Multipart mtp) {
		// Clears the change flag, so a freshly built body reports unaltered until a setter runs or
		// a part changes.
		_changed = false;
		_multipart = mtp;
	}

	/**
	 * Returns the multipart interface for this object.
	 * 
	 * @return the MailMultipart interface.
	 */
	public MailMultipart getMultipart() {
		// Returned whatever the mime type is; the multipart methods work on the same part list.
		return this;
	}

	// /////////////////////////////////////////////////////////
	// BODY INTERFACE
	// /////////////////////////////////////////////////////////
	public String getText() {
		return _text;
	}

	public void setText(String s) throws UnsupportedOperationException {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug("MailAgent:MailBodyImpl:setText()");
    }
		String type = _msgHeader.getMimeType();
		// A missing mime type is accepted; any type not starting with "text/" is rejected.
		if (type != null && !type.startsWith("text/"))
			throw new UnsupportedOperationException("Not a text message: "
					+ type);
		_text = s;
		_changed = true;
	}

	// sets the text without mime-type check and without marking the body as changed
	public void setInitialText(String s) {
		_text = s;
	}

	// /////////////////////////////////////////////////////////
	// MULTIPART INTERFACE
	// /////////////////////////////////////////////////////////
	private ArrayList _listOfParts = new ArrayList();

	public MailPart getPart(int index) {
		return (MailPart) _listOfParts.get(index);
	}

	public void addPart(MailPart part) {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug("MailAgent:MailBodyImpl:addPart()");
    }
		// Rendering, writing and isAltered cast every part to MailPartImpl, so parts of any other
		// MailPart type fail there.
		_listOfParts.add(part);
		_changed = true;
	}

	public void removePart(int index) throws IndexOutOfBoundsException {
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug("MailAgent:MailBodyImpl:removePart()");
    }
		// An out-of-range index throws here, before the change flag is set.
		_listOfParts.remove(index);
		_changed = true;
	}

	public int getNumberOfParts() {
		return _listOfParts.size();
	}

	private String _preamble = null;

	public void setPreamble(String s) {
		_preamble = s;
    if (MailAgent.getStaticTracer().isEnabled(7))
    {
      MailAgent.getStaticTracer().logDebug("MailAgent:MailBodyImpl:setPreamble()");
    }
		_changed = true;
	}

	public String getPreamble() {
		return _preamble;
	}

	/// Return if the content have been modified or not
	public boolean isAltered() {
		// Any altered part makes the whole body altered, even after builtDone cleared the flag.
		if (_changed)
			return true;
		for (int i = _listOfParts.size() - 1; i >= 0; i--) {
			if (((MailPartImpl) _listOfParts.get(i)).isAltered())
				return true;
		}
		return false;
	}

}
