package com.caltarex.mail.smtp;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.mail.MailAddress;
import com.caltarex.proxylet.mail.MailHeader;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.smtp.SmtpException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * The <b>SendMail</b> class establishes a SMTP connection and send a mail
 * message to the users listed in the RCPT TO lines of the MailMessage.
 */
public class SendMail {

	private String host = "localhost";

	/**
	 * the domain returned to the server when entering the SMTP HELO command.
	 */
	private String _domain;

	private int port = 25;

	/**
	 * SMTP lines end with CRLF whatever the platform line separator is.
	 */
	private static final byte[] CRLF = "\r\n".getBytes();

	/**
	 * The socket used for making the connection to the SMTP server
	 */
	private Socket socket = null;

	/**
	 * Used by the client to write to the retrieved SMTP socket
	 */
	private BufferedOutputStream clientSays = null;

	/**
	 * reads from the server response received in the client socket
	 */
	private BufferedReader serverResponds = null;

	private boolean debug = false;

	/** Creates a new instance of SendMail */
	public SendMail() {
		initDefaultDomain();
	}

	/**
	 * Creates a new instance of SendMail initialized with the specified host and port
	 * @param host the SMTP server host
	 * @param port the SMTP server port
	 */
	public SendMail(String host, int port) {
		setHost(host);
		setPort(port);
		initDefaultDomain();
	}

	/**
	 * The result is sent in HELO. A fixed text is used when the local host name can't be resolved.
	 */
	private void initDefaultDomain() {
		try {
			_domain = java.net.InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			_domain = "Unknown domain";
		}
	}
	
	/**
	 * 
	 * @param value the smtp server domain name
	 */
	public void setDomain(String value) {
		_domain = value;
	}

	private ProxyletContext _proxyletContext = null;

	/**
	 * Sets the context for debugging
	 * @param pc the context used for debug output
	 */
	public void setContext(ProxyletContext pc) {
		_proxyletContext = pc;
	}


	/**
	 * Returns the port to connect to
	 * @return int
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port to connect to
	 * @param port the port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns host to connect to
	 * @return String
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the host to connect to
	 * @param host the host
	 */
	public void setHost(String host) {
		this.host = host;
	}


	/**
	 * send the `message'
	 *
	 */
	public void send(MailMessage message) throws SmtpException {
		// debug is only ever set to true here, so it stays on for later sends from this instance.
		if (_proxyletContext != null) {
			if (_proxyletContext.isDebugEnabled()) {
				debug = true;
				_proxyletContext.debug("SendMail:send:" + host + ":" + port);
			}
		}
		try {
			startConnection();
			sendMessage(message);

			endConnection();

		} catch (UnknownHostException e) {
			throw new SmtpException(SmtpException.ERR_HOST, getHost() + ":"
					+ getPort(), e);

		} catch (IOException e) {
			throw new SmtpException(SmtpException.ERR_IO, getHost() + ":"
					+ getPort(), e);

		} finally {
			// All three closes share one catch. If one throws, as with a null stream after a
			// failed connect, the remaining closes are skipped silently.
			try {
				clientSays.close();
				if (debug)
					_proxyletContext.debug("SendMail:send:client stream closed");
				serverResponds.close();
				if (debug)
					_proxyletContext.debug("SendMail:send:server stream closed");
				socket.close();
				if (debug)
					_proxyletContext.debug("SendMail:send:socket closed");
			} catch (Exception e) {
			}
		}
	}
	private String _originator = null;
	
	/**
	 * force the FROM: address to be `originator'
	 * if `originator' is null, then it is NOT forced
	 * @param originator the email of the sender
	 */
	public void setOriginator(String originator) {
		_originator = originator;
	}

	/**
	 * Recipients accumulate across sends and are never cleared. When any are present, the header
	 * recipients are ignored.
	 */
	private ArrayList _recipients = new ArrayList();
	
	/**
	 * use this method to override the recipients determination from the MailMessage
	 * just call it several times
	 */
	public void addRecipient(String recipient) {
		if (recipient != null)
			_recipients.add(recipient);
	}	
	
	private void sendMessage(MailMessage message) throws SmtpException,
			IOException {
		// Send MAIL FROM
		// Send one RCPT TO line for each recipient
		// Send DATA
		// Send the message including the header
		// Send a <CRLF>.<CRLF> to indicate that the message is over

		String sender;
		MailHeader headers = message.getHeaders();

		// Send MAIL FROM
		Object[] origEmails = null;
		// When set, _originator replaces the From header as envelope sender. With neither,
		// ERR_MAIL_FROM is thrown before any RCPT TO is sent.
		if (_originator == null) {
			MailAddress sendAddr = headers.getFrom();
			if (sendAddr == null)
				throw new SmtpException(SmtpException.ERR_MAIL_FROM,
						"From: missing");
			sender = sendAddr.getEmailAddress();
		} else
			sender = _originator;
		write("MAIL FROM: <" + sender + ">");
		this.checkServerResponse(SmtpException.ERR_MAIL_FROM, "250");

		// Send RCPT TO
		if (_recipients.size() == 0) {
			MailAddress[] recs = headers.getRecipients();
			if (recs.length == 0) {
				throw new SmtpException(SmtpException.ERR_RCPT_TO,
						"RcptTo: missing");
			}
			// Each RCPT TO reply must start with 250. The first other reply, such as 251, aborts
			// the whole send.
			for (int i = 0; i < recs.length; i++) {
				String targetEmail = recs[i].getEmailAddress();
				if (debug)
					_proxyletContext
						.debug("SendMail:sendMessage:wanting to send to " + targetEmail);
				write("RCPT TO: <" + targetEmail + ">");
				checkServerResponse(SmtpException.ERR_RCPT_TO, "250");
			}
		} else {
			for (int i = 0; i < _recipients.size(); i++) {
				String targetEmail = (String)_recipients.get(i);
				if (debug)
					_proxyletContext
						.debug("SendMail:sendMessage:wanting to send to RCPTO"
								+ targetEmail);
				write("RCPT TO: <" + targetEmail + ">");
				checkServerResponse(SmtpException.ERR_RCPT_TO, "250");
			}
		}
		// Send DATA
		write("DATA");
		checkServerResponse(SmtpException.ERR_DATA, "354");

		// The message text goes out in one write, each of its lines that begins with "." getting one
		// more "." in front, and the lone "." line ends DATA. A 250 reply is then required for
		// acceptance.
		String text = message.toString();
		write((text.startsWith(".") ? "." : "") + text.replace("\n.", "\n.."));
		write(".");
		checkServerResponse(SmtpException.ERR_822, "250");

	}
	
	private void write(String str) throws IOException {
		// getBytes uses the platform default charset. Each write flushes, so the command reaches
		// the server before its reply is read.
		byte[] bytes = str.getBytes();
		clientSays.write(bytes, 0, bytes.length);
		clientSays.write(CRLF, 0, 2);
		clientSays.flush();
		if (debug)
			_proxyletContext.debug("SendMail:write:" + str);
	}

	private void startConnection() throws SmtpException,
			UnknownHostException, IOException {

		// Establishes the connection
		socket = new Socket(getHost(), getPort());
		// 5 * 60 * 1000 = 300000 ms. A read waiting longer throws an IOException, which send
		// reports as ERR_IO.
		socket.setSoTimeout(5 * 60 * 1000); // 5 mins
		OutputStream oStream = socket.getOutputStream();
		clientSays = new BufferedOutputStream(oStream);
		InputStream iStream = socket.getInputStream();
		serverResponds = new BufferedReader(new InputStreamReader(iStream));

		// Checks connection
		checkServerResponse(SmtpException.ERR_CONNECT, "220");

		write("HELO " + _domain);
		String response;
		// The HELO reply may span lines. "250-" lines are skipped until the final line, which must
		// start with 250; a closed stream (null) gives ERR_HELO.
		do {
			response = serverResponds.readLine();
		} while (response != null && response.startsWith("250-"));
		if (response == null || !response.startsWith("250"))
			throw new SmtpException(SmtpException.ERR_HELO, response);
	}

	/**
	 * The mail has already been accepted at this point, so any failure of the QUIT reply is
	 * ignored.
	 */
	private void endConnection() throws SmtpException, IOException {
		write("QUIT");
		try {
			checkServerResponse(SmtpException.ERR_QUIT, "221");
		} catch (Throwable exc) {}
	}

	/**
	 * The "NNN-" lines of a reply are skipped, and its last line is matched by prefix. A null line
	 * means the server closed the connection and is thrown with err.
	 */
	private void checkServerResponse(int err, String expectedCode)
			throws SmtpException, IOException {
		String srvResponse;
		do {
			srvResponse = serverResponds.readLine();
		} while (srvResponse != null && srvResponse.length() > 3 && srvResponse.charAt(3) == '-');
		if (debug)
			_proxyletContext.debug("SendMail:checkServerResponse:expected="
					+ expectedCode + ":received=" + srvResponse);
		if ((srvResponse != null) && (srvResponse.startsWith(expectedCode)))
			return;
		throw new SmtpException(err, srvResponse);
	}	
}
