/*
 * Holds the state of one mail exchange relayed between a client and an MTA: a time-based id, named
 * attributes, both sockets, the SMTP section being handled, size limits, and one Traffic buffer
 * per direction. Traffic either points at a caller's event array without copying it
 * (setOriginalData) or builds packets up in its own array (addData), copying any referenced bytes
 * in first. getData, getOffset and getLength then describe whichever array is current. Traffic
 * also keeps the last five bytes seen across calls, so checkEndOfMessage can find CR LF . CR LF
 * even when it is split over packets, and it has a cursor that walks the current bytes line by
 * line and groups lines into paragraphs.
 */
package com.caltarex.mail.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.mail.MailRequest;
import com.caltarex.proxylet.mail.MailTransaction;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MailTransactionImpl
	implements MailTransaction
{

	/**
	 * The id is the creation time in milliseconds times this value, plus a counter that cycles
	 * from 0 to 9, so up to ten transactions created in the same millisecond get distinct ids; for
	 * example, time 1000 with counter 3 gives id 10003.
	 */
	private final static int MAX_TRANSACTION_PER_MS = 10;
	/**
	 * This counter is shared by every instance and advances once per construction.
	 */
	private static int _makeUniqueId = 0;

	private Traffic _clientTraffic;
	private Traffic _serverTraffic;
	private long _id;

	private MailRequest _mailReq;
	private long _creationTime, _accessTime;
	private String _remoteAddr;
	private String _remoteHost;
	private ProxyletContext _pxlCtx;

	protected HashMap _attributes;

	public MailTransactionImpl(int mailBufferSize)
	{
		_creationTime = new Date().getTime();
		try
		{
			_id = _creationTime * MAX_TRANSACTION_PER_MS;
			_id += _makeUniqueId;
			_makeUniqueId = (_makeUniqueId + 1) % MAX_TRANSACTION_PER_MS;
		}
		catch (Exception e)
		{
			_id = _creationTime;
		}
		// The client side's growth limit comes from the constructor argument, while the MTA side
		// is fixed at 10000 bytes; addData uses this value when it picks or grows a buffer.
		_clientTraffic = new Traffic(true, mailBufferSize);
		_serverTraffic = new Traffic(false, 10000);
		_attributes = new HashMap<>(10);
		// The level check avoids building the debug string when level 7 tracing is off.
		if (MailAgent.getStaticTracer().isEnabled(7))
			MailAgent.getStaticTracer().logDebug("MailAgent:MailTransactionImpl:constructor done:" + _id);
	}

	/**
	 * After this call isValid returns false, and the attribute methods would throw
	 * NullPointerException because _attributes is null.
	 */
	public void free()
	{
		_clientTraffic.freeData();
		_serverTraffic.freeData();
		_attributes = null;
		_mailReq = null;
		_pxlCtx = null;
		_serverSocket = null;
		_clientSocket = null;
	}

	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		try
		{
			strBuf.append("Transaction:" + _id);
			strBuf.append(",Creation:" + new Date(getCreationTime()));
			strBuf.append(",isClosing=" + isClosing());
			strBuf.append(",isValid=" + isValid());
			if (_clientTraffic != null)
				strBuf.append(",isClientPending=" + _clientTraffic.isPendingData());
			if (_serverTraffic != null)
				strBuf.append(",isMTAPending=" + _serverTraffic.isPendingData());
		}
		catch (Exception ex)
		{
			// Exceptions while formatting are logged as warnings, and whatever text was appended
			// before the exception is still returned.
			MailAgent.getStaticTracer().logWarn("TRANSACTION:", ex);
		}
		return strBuf.toString();
	}

	// MailTransaction interface
	public boolean isValid()
	{
		// Validity is tied to the attribute map, which only free sets to null.
		return (_attributes != null);
	}

	public long getId()
	{
		return _id;
	}

	public void setMailRequest(MailRequest mailRequest)
	{
		_mailReq = mailRequest;
	}

	public MailRequest getMailRequest()
	{
		return _mailReq;
	}

	public void setProxyletContext(ProxyletContext ctx)
	{
		MailAgent.getStaticTracer().logDebug("MailAgent:MailTransactionImpl:setProxyletContext:" + ctx);
		_pxlCtx = ctx;
	}

	public ProxyletContext getProxyletContext()
	{
		return _pxlCtx;
	}

	public long getCreationTime()
	{
		return _creationTime;
	}

	public long getLastAccessedTime()
	{
		return _accessTime;
	}

	public void setAccessTime()
	{
		// Until this is first called, getLastAccessedTime returns 0.
		_accessTime = new Date().getTime();
	}

	public String getRemoteAddr()
	{
		return _remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr)
	{
		_remoteAddr = remoteAddr;
	}

	public String getRemoteHost()
	{
		return _remoteHost;
	}

	public void setRemoteHost(String remoteHost)
	{
		_remoteHost = remoteHost;
	}

	// Attributes set

	public Object getAttribute(String name)
	{
		return _attributes.get(name);
	}

	public Iterator getAttributeNames()
	{
		return _attributes.keySet().iterator();
	}

	public void setAttribute(String name, Object value)
	{
		_attributes.put(name, value);
	}

	public Object removeAttribute(String name)
	{
		return _attributes.remove(name);
	}

	public void resetAttributes()
	{
		_attributes.clear();
	}

	// MUX Mail section in a SMTP dialog
	final public static int SMTP_SECTION = 0;
	final public static int HDR822_SECTION = 1;
	final public static int DATA822_SECTION = 2;
	// this section means that all the data coming from the client will
	// be ignored.
	final public static int DATA822_IGNORE_SECTION = 3;

	/**
	 * This array is indexed by the section constants, so getSectionName throws
	 * ArrayIndexOutOfBoundsException if setSection was given a value outside 0 to 3.
	 */
	private final static String _sectionName[] =
		{
		"SMTP_SECTION",
		"HDR822_SECTION",
		"DATA822_SECTION",
		"DATA822_IGNORE_SECTION"
	};

	public String getSectionName()
	{
		return _sectionName[_section];
	}

	private int _section = SMTP_SECTION;

	public void setSection(int newSection)
	{
		_section = newSection;
	}

	public int getSection()
	{
		return _section;
	}

	private boolean _closing = false;

	public void setClosing(boolean closing)
	{
		if (MailAgent.getStaticTracer().isEnabled(7))
			MailAgent.getStaticTracer().logDebug("MailAgent:MailTransactionImpl:setClosing:" + closing);
		_closing = closing;
	}

	public boolean isClosing()
	{
		return _closing;
	}

	private int _msgSize;

	/**
	 * addData uses this length as the preferred size of a newly allocated buffer when it is
	 * positive and large enough for the bytes being queued.
	 */
	public void setMsgLength(int length)
	{
		if (MailAgent.getStaticTracer().isEnabled(7))
			MailAgent.getStaticTracer().logDebug("MailAgent:MailTransactionImpl:setMsgLength:" + length);
		_msgSize = length;
	}

	public int getMsgLength()
	{
		return _msgSize;
	}

	// MUX setting
	private int _maxMsgSize = 10000000;

	/**
	 * addData refuses to grow a buffer once the queued total reaches this value; the default is
	 * 10000000.
	 */
	public void setMaxMsgLength(int maxLength)
	{
		if (MailAgent.getStaticTracer().isEnabled(7))
			MailAgent.getStaticTracer().logDebug("MailAgent:MailTransactionImpl:setMaxMsgLength:" + maxLength);
		_maxMsgSize = maxLength;
	}

	public int getMaxMsgLength()
	{
		return _maxMsgSize;
	}

	private SimpleTcpSocket _serverSocket;

	public void setSocketToMTA(SimpleTcpSocket socket)
	{
		_serverSocket = socket;
	}

	public SimpleTcpSocket getSocketToMTA()
	{
		return _serverSocket;
	}

	private boolean _thread = false;

	public void setIsThread(boolean isThread)
	{
		_thread = isThread;
	}

	public boolean isThread()
	{
		return _thread;
	}

	private SimpleTcpSocket _clientSocket;

	public void setClientSocket(SimpleTcpSocket socket)
	{
		_clientSocket = socket;
	}

	public SimpleTcpSocket getClientSocket()
	{
		return _clientSocket;
	}

	public Traffic getClientTraffic()
	{
		return _clientTraffic;
	}

	public Traffic getServerTraffic()
	{
		return _serverTraffic;
	}

	public Traffic getTraffic(boolean isClient)
	{
		if (isClient)
			return _clientTraffic;
		else
			return _serverTraffic;
	}

	// data related to traffic sent or received by the gateway
	public class Traffic
	{

		private byte[] _data; // buffer data (built from original data)
		private byte[] _originalData; // original event data buffer
		/**
		 * Start and count of the current bytes, inside whichever array getData returns.
		 */
		private int _offsetData, _lenData;
		private boolean _clientBuffer;
		private int _bufferMaxSize;
		private final static int SMTP_BUFFER_SIZE = 512;
		private final static int MAIL_BUFFER_SIZE = 8192;
		private final static int FINAL_BYTES_LEN = 5;

		public Traffic(boolean clientBuffer, int bufferMaxSize)
		{
			_clientBuffer = clientBuffer;
			_bufferMaxSize = bufferMaxSize;
		}

		public void freeData()
		{
			_originalData = null;
			_data = null;
		}

		// called with original data to queue
		public void setOriginalData(byte data[], int offset, int len)
		{
			if (MailAgent.getStaticTracer().isEnabled(7)) {
				int logLen = (len < 50) ? len : 50;
				MailAgent.getStaticTracer().logDebug(
						"MailAgent:Traffic:setOriginalData:[" + len + " bytes]" + " starts with:"
						+ new String(data, offset, logLen));
			}
			// The array is kept by reference; its bytes are copied only when addData is called
			// next.
			_originalData = data;
			_offsetData = offset;
			_lenData = len;
			_pendingData = true;
		}

		// called with packet data to queue
		// return false if the queued data would reach the max message length
		public boolean addData(byte data[], int offset, int inLen)
		{
			if (MailAgent.getStaticTracer().isEnabled(7)) {
				int logLen = (inLen < 50) ? inLen : 50;
				MailAgent.getStaticTracer().logDebug(
						"MailAgent:Traffic:addData:[" + inLen + " bytes]" + " starts with:"
						+ new String(data, offset, logLen));
			}
			// Total after the append, which counts bytes already held or still referenced from
			// setOriginalData.
			int inBufSize = inLen + _lenData;
			// A buffer left from earlier data that is too small for the pending original data is
			// allocated again, as if there were none.
			if (_data == null || (_originalData != null && inBufSize > _data.length))
			{
				// The message length is used when it is known and fits; otherwise a client buffer
				// takes 8192 bytes, or the larger of the total and its limit once the total
				// reaches 8192, and an MTA buffer takes the larger of the total and 512. For
				// example, a client total of 3000 with no message length gives 8192.
				int realBufSize = MailTransactionImpl.this.getMsgLength();
				if (MailAgent.getStaticTracer().isEnabled(7))
				{
					MailAgent.getStaticTracer().logDebug("MailAgent:Traffic:addData:realBufSize=" + realBufSize);
				}
				if (realBufSize <= 0 || inBufSize > realBufSize)
				{
					if (_clientBuffer)
						if (inBufSize >= MAIL_BUFFER_SIZE)
							realBufSize = (inBufSize > _bufferMaxSize) ? inBufSize : _bufferMaxSize;
						else
							realBufSize = MAIL_BUFFER_SIZE;
					else
						realBufSize = (inBufSize > SMTP_BUFFER_SIZE) ? inBufSize : SMTP_BUFFER_SIZE;
				}
				if (MailAgent.getStaticTracer().isEnabled(7))
				{
					MailAgent.getStaticTracer().logDebug(
							"MailAgent:Traffic:addData:allocating a buffer of " + realBufSize + " bytes");
				}
				_data = new byte[realBufSize];
			}
			if (_originalData != null)
			{
				// Referenced bytes move to the start of the own buffer, so the offset becomes 0
				// and getData now returns _data.
				System.arraycopy(_originalData, _offsetData, _data, 0, _lenData);
				_offsetData = 0;
				_originalData = null;
			}
			else if (_pendingData == false)
			{
				// With nothing pending, for instance after purgeData, a reused buffer starts
				// filling again at index 0.
				_offsetData = 0;
				_lenData = 0;
				_pendingData = true;
			}
			if (inBufSize > _data.length)
			{
				// Growth is refused with false when the total reaches the maximum message length;
				// nothing is appended then, though referenced bytes have already been copied in.
				int mailMaxBufSize = MailTransactionImpl.this.getMaxMsgLength();
				boolean enoughFreeBytes = (inBufSize >= mailMaxBufSize) ? false : true;
				if (!enoughFreeBytes)
				{
					if (MailAgent.getStaticTracer().isEnabled(7))
						MailAgent.getStaticTracer().logDebug(
								"MailAgent:Traffic:addData:returns false [" + inBufSize + "/" + _data.length
										+ " bytes]");
					return false;
				}
				// The new size always holds the total: if the total is below the side's limit,
				// that limit is used; otherwise the maximum message length is used, which was just
				// shown to be larger. For example, a limit of 20000 and a total of 9000 give
				// 20000.
				int biggerBufSize = (inBufSize >= _bufferMaxSize) ? mailMaxBufSize : _bufferMaxSize;
				if (MailAgent.getStaticTracer().isEnabled(7))
				{
					MailAgent.getStaticTracer()
							.logDebug(
									"MailAgent:Traffic:addData:allocating a bigger buffer of " + biggerBufSize
											+ " bytes");
				}
				byte bigData[] = new byte[biggerBufSize];
				System.arraycopy(_data, 0, bigData, 0, _lenData);
				_data = bigData;
			}
			System.arraycopy(data, offset, _data, _lenData, inLen);
			_lenData += inLen;
			if (MailAgent.getStaticTracer().isEnabled(7))
				MailAgent.getStaticTracer().logDebug(
						"MailAgent:Traffic:addData returns true [" + _lenData + "/" + _data.length + " bytes]");
			return true;
		}

		/**
		 * Returns the referenced event array while it is still uncopied, and the own buffer
		 * otherwise; read it with getOffset and getLength.
		 */
		public byte[] getData()
		{
			return (_originalData != null) ? _originalData : _data;
		}

		public int getOffset()
		{
			return _offsetData;
		}

		public int getLength()
		{
			return _lenData;
		}

		/**
		 * The own buffer stays allocated for reuse. The header length is reset to 0, whereas a new
		 * Traffic starts at -1.
		 */
		public void purgeData()
		{
			if (MailAgent.getStaticTracer().isEnabled(7))
				MailAgent.getStaticTracer().logDebug("MailAgent:Traffic:purgeData");
			_offsetData = 0;
			_lenData = 0;
			_pendingData = false;
			_originalData = null;
			_hdrLen = 0;
		}

		/**
		 * Set by setOriginalData and addData, and cleared only by purgeData.
		 */
		private boolean _pendingData = false;

		public boolean isPendingData()
		{
			return _pendingData;
		}

		private int _hdrLen = -1;
		private boolean _endOfMsg;

		public void setHeaderLen(int hdrLen)
		{
			if (MailAgent.getStaticTracer().isEnabled(7))
				MailAgent.getStaticTracer().logDebug("MailAgent:Traffic:setHeaderLen:" + hdrLen);
			_hdrLen = hdrLen;
		}

		public int getHeaderLen()
		{
			return _hdrLen;
		}

		public boolean isEndOfMsg()
		{
			return _endOfMsg;
		}

		// save last FINAL_BYTES_LEN bytes received by a side. It used for
		// internal purpose, typically to detect '\r\n.\r\n' at end of a message.
		private byte _lastBytes[] = new byte[FINAL_BYTES_LEN];
		/**
		 * Number of valid bytes in _lastBytes, from 0 to FINAL_BYTES_LEN.
		 */
		private int _indexFree;

		/**
		 * Call this once for each chunk received. A chunk of five bytes or more replaces the saved
		 * bytes with its own last five. A shorter chunk first shifts out the oldest saved bytes so
		 * that it fits, then is appended. For example, saved "abcde" plus chunk "xy" gives delta 3
		 * and shift 2, which leaves "cde" and then "cdexy". An empty chunk leaves the saved bytes
		 * unchanged.
		 */
		public void saveLastBytes()
		{
			if (MailAgent.getStaticTracer().isEnabled(7))
				MailAgent.getStaticTracer().logDebug("MailAgent:Traffic:saveLastBytes()");
			byte bytes[] = getData();
			if (_lenData >= FINAL_BYTES_LEN)
			{
				_indexFree = 0;
				for (int i = 0, s = _offsetData + _lenData - FINAL_BYTES_LEN; i < FINAL_BYTES_LEN; i++, s++)
				{
					_lastBytes[i] = bytes[s];
				}
				_indexFree = FINAL_BYTES_LEN;
				if (MailAgent.getStaticTracer().isEnabled(7))
					MailAgent.getStaticTracer().logDebug(
							"MailAgent:Traffic:saveLastBytes:FINAL_BYTES_LEN:"
									+ new String(_lastBytes, 0, FINAL_BYTES_LEN));
			}
			else
			{
				int delta = ((FINAL_BYTES_LEN - _lenData));
				int indexLeftShift = (_indexFree - delta);
				// A shift of zero or less means the saved bytes and the new chunk fit together, so
				// nothing is dropped. For example, a saved "\r\n.\r" plus "\n" becomes
				// "\r\n.\r\n".
				if (indexLeftShift > 0)
				{
					for (int i = 0; i < delta; i++)
						_lastBytes[i] = _lastBytes[i + indexLeftShift];
					_indexFree = delta;
				}
				for (int i = 0; i < _lenData; i++)
				{
					_lastBytes[_indexFree] = bytes[_offsetData + i];
					_indexFree++;
				}
				if (MailAgent.getStaticTracer().isEnabled(7))
					MailAgent.getStaticTracer().logDebug(
							"MailAgent:Traffic:saveLastBytes:" + new String(_lastBytes, 0, _indexFree));
			}
		}

		public boolean checkEndOfMessage()
		{
			// This returns false whenever fewer than five bytes have been saved, even if the saved
			// bytes end with a terminator.
			_endOfMsg = false;
			if (_indexFree == FINAL_BYTES_LEN)
			{
				// here we should have \r\n.\r\n
				if (_lastBytes[4] == '\n' && _lastBytes[3] == '\r' && _lastBytes[2] == '.'
						&& _lastBytes[1] == '\n' && _lastBytes[0] == '\r')
				{
					_endOfMsg = true;
				}
			}
			return _endOfMsg;
		}

		// ---------------------------------------------------------------------------
		// the following part allows to parse in one stroke a buffer containing
		// several lines
		// ---------------------------------------------------------------------------
		private int _indexCurrentLine, _indexFirstLine;
		private int _lineLen, _paraLen;
		/**
		 * Exclusive end index of the bytes being parsed.
		 */
		private int _endOfBuffer;
		/**
		 * Snapshot of the array taken by startLineParsing(true), so later addData calls are not
		 * seen until parsing restarts.
		 */
		private byte[] _dataLine;

		/**
		 * Call this with true before the first hasMoreLine, because only that call sets the array,
		 * bounds and cursor. Calling it with false starts a new paragraph just after the last line
		 * found and keeps the cursor where it is.
		 */
		public void startLineParsing(boolean firstParagraph)
		{
			if (firstParagraph)
			{
				_indexCurrentLine = _offsetData;
				_indexFirstLine = _offsetData;
				_dataLine = getData();
				_endOfBuffer = _offsetData + _lenData;
				_lineLen = 0;
				_paraLen = 0;
			}
			else
			{
				_indexFirstLine = _indexCurrentLine + _lineLen;
				_paraLen = 0;
			}
		}

		/**
		 *
		 * @return true if a whole line has been found or not.
		 */
		public boolean hasMoreLine()
		{
			// Each call first skips the previous line, then scans up to and including the next LF.
			// The line length counts the LF and any CR before it. For example, "HELO
			// x\r\nMAIL\r\n" gives a line at 0 of length 8, then a line at 8 of length 6, with a
			// paragraph length of 14.
			_indexCurrentLine += _lineLen;
			_lineLen = 0;
			for (int i = _indexCurrentLine; i < _endOfBuffer; ++i)
			{
				++_lineLen;
				if (_dataLine[i] == '\n')
				{
					_paraLen += _lineLen;
					return true;
				}
			}
			// When no LF is found, the length drops to 0 and the cursor stays at the start of the
			// partial line, so it is not counted and later calls keep returning false.
			_lineLen = 0;
			return false;
		}

		public int getLineOffset()
		{
			return _indexCurrentLine;
		}

		public int getParagraphOffset()
		{
			return _indexFirstLine;
		}

		public int getParagraphLength()
		{
			return _paraLen;
		}

		public int getLineLength()
		{
			return _lineLen;
		}

	}
}
