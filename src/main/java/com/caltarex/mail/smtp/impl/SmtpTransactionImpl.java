/*
 * Keeps the SMTP-specific state of one mail transaction on top of the generic transaction: message
 * byte counts, recipient and EHLO extension attributes, the current command code, the request and
 * response, the TLS state and the AUTH flag. Bytes are added through incrSize while a message is
 * read. storeMessageSizeAttr then turns them into attributes, once per message.
 */
package com.caltarex.mail.smtp.impl;

import com.caltarex.mail.impl.MailTransactionImpl;
import com.caltarex.proxylet.mail.smtp.SmtpRequest;
import com.caltarex.proxylet.mail.smtp.SmtpResponse;
import com.caltarex.proxylet.mail.smtp.SmtpTransaction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implementation of SmtpTransaction.
 */
public class SmtpTransactionImpl extends MailTransactionImpl implements
		SmtpTransaction {

	private int _msgSize = 0;
	private int _msgsSize = 0;
	private int _msgNb = 0;
	private SmtpRequest.CommandCode _cmdCode;
	private SmtpRequest _smtpReq;
	private SmtpResponseImpl _smtpResp;

	public SmtpTransactionImpl(int mailBufferSize) {
		super(mailBufferSize);
	}

	/**
	 * Bytes are counted only while the current section is not SMTP_SECTION.
	 */
	public void incrSize(int sz) {
		if (getSection() != SMTP_SECTION)
			_msgSize += sz;
	}

	/**
	 * Publishes the current message size, a running total and the message count, then resets the
	 * per-message counter. For example, messages of 100 and 250 bytes end with %MSGS1=250,
	 * %MSGS2=350 and %MSGSN=2.
	 */
	public void storeMessageSizeAttr() {
		setAttribute("%MSGS1", Integer.valueOf(_msgSize));
		_msgsSize += _msgSize;
		setAttribute("%MSGS2", Integer.valueOf(_msgsSize));
		_msgSize = 0;
		_msgNb += 1;
		setAttribute("%MSGSN", Integer.valueOf(_msgNb));
	}

	/**
	 * Under "%RCPT" every command is appended to a list, so each recipient is kept. Any other key
	 * replaces the previous value.
	 */
	public void addInnerAttribute(String key, SmtpCommand smtpCommand) {
		// The RCPT commands are stored in a List.
		if ("%RCPT".equals(key)) {
			@SuppressWarnings("unchecked")
			ArrayList<SmtpCommand> list = (ArrayList<SmtpCommand>) _attributes
					.get(key);
			if (list == null) {
				list = new ArrayList<SmtpCommand>();
				_attributes.put(key, list);
			}
			list.add(smtpCommand);
		} else {
			_attributes.put(key, smtpCommand);
		}
	}

	// Extension ESMTP of the EHLO response are stored as a Map
	public void addEhloAttribute(String ext) {
		// The map is created even when ext is null. Names are stored upper-cased, so "size" and
		// "SIZE" share one entry.
		@SuppressWarnings("unchecked")
		HashMap<String, Boolean> map = (HashMap<String, Boolean>) _attributes
				.get("%EHLO");
		if (map == null) {
			map = new HashMap<String, Boolean>();
			_attributes.put("%EHLO", map);
		}
		if (ext != null) {
			map.put(ext.toUpperCase(), Boolean.TRUE);
		}
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(super.toString());
		b.append(",cmd=" + _cmdCode);
		return b.toString();
	}

	public void setCommandCode(SmtpRequest.CommandCode cc) {
		_cmdCode = cc;
	}

	public SmtpRequest.CommandCode getCommandCode() {
		return _cmdCode;
	}

	public void setSmtpRequest(SmtpRequest smtpRequest) {
		_smtpReq = smtpRequest;
	}

	public SmtpRequest getSmtpRequest() {
		return _smtpReq;
	}

	public void setSmtpResponse(SmtpResponseImpl smtpResponse) {
		_smtpResp = smtpResponse;
	}

	public SmtpResponse getSmtpResponse() {
		return _smtpResp;
	}

	/**
	 * Starts at NO_TLS. setTLS stores any int without checking it against the constants below.
	 */
	private int _tls = NO_TLS;

	public void setTLS(int securityState) {
		_tls = securityState;
	}

	public int getTLS() {
		return _tls;
	}

	private boolean _auth = false;

	public void setAUTH(boolean a) {
		_auth = a;
	}

	public boolean isAUTH() {
		return _auth;
	}

	public static final int NO_TLS = 0;
	public static final int TLS_REQUIRED = 1;
	public static final int TLS_ACCEPTED = 2;
}
