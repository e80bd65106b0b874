/*
 * Parses the argument text of one SMTP MAIL, RCPT, AUTH or VRFY command, or one EXPN reply line,
 * into fields that proxylets read and change through several interface views backed by this one
 * object. AUTH text splits into mechanism and initial response, and the other kinds split into
 * user name, path, parameters and email. Setters mark the object altered, and toString rebuilds
 * the argument text from the current fields.
 */
package com.caltarex.mail.smtp.impl;

import com.caltarex.mail.agent.MailAgent;
import com.caltarex.proxylet.mail.smtp.SmtpAddress;
import com.caltarex.proxylet.mail.smtp.SmtpAuth;
import com.caltarex.proxylet.mail.smtp.SmtpMailFrom;
import com.caltarex.proxylet.mail.smtp.SmtpRcptTo;
import com.caltarex.proxylet.mail.smtp.SmtpVrfy;

public class SmtpCommand implements SmtpMailFrom, SmtpRcptTo, SmtpAuth, SmtpVrfy, SmtpAddress {

	public static final int CMD_MAIL = 1;
	public static final int CMD_RCPT = 2;
	public static final int CMD_AUTH = 3;
	public static final int CMD_VRFY = 4;
	
	/**
	 * Copies bytes until len runs out or a byte below 32 appears, so the trailing CR LF never
	 * reaches the parameter line.
	 */
	public SmtpCommand(int cmd, byte [] data, int offset, int len) {
		if(MailAgent.getStaticTracer().isEnabled(7)) {
		      MailAgent.getStaticTracer().logDebug("MailAgent:SmtpCommand:constructor:");
		}
		StringBuffer sb = new StringBuffer(32);
		
		char ch;
	while(len > 0) {
		ch = (char)data[offset];
		if(ch > 31) {
			sb.append(ch);
			offset++;
			len--;
		}
		else {
			break;
		}
	}
		_paramLine = sb.toString();
		_command = cmd;
		if(_command == CMD_AUTH) {
			getMechanism();
			getInitialResponse();
		}
		else {
			parseAddress();
		}
	}
	
	public SmtpCommand (String vrfyInfo) {
		_command = SmtpCommand.CMD_VRFY;	
		_paramLine = vrfyInfo;
		parseAddress();
	}

	
	public boolean isAltered() {
		return _change;
	}
	
	
	public String toString() {
		StringBuffer buf = new StringBuffer(32);
		
		switch(_command) {
			case CMD_MAIL:
			case CMD_RCPT:
				buf.append("<");
				buf.append(_path);
				buf.append(">");
				if(_params != null) {
					buf.append(" ");
					buf.append(_params);
				}	
				break;
			case CMD_AUTH:
				buf.append(_mechanism);
				if(_initialResponse != null) {
					buf.append(" ");
					buf.append(_initialResponse);
				}	
				break;
			case CMD_VRFY:
				if(_userName != null) {
					buf.append(_userName);
					
					if(_email != null) {
						buf.append(" ");
					}	
				}	
				if(_email != null) {
					buf.append("<");
					buf.append(_email);
					buf.append(">");
				}	
				break;
				
		}
		return buf.toString();
	}


	//////////// retreive sender and recipient email addresses ////////
	private String _paramLine;
	private int _command;
	
	private String _email 	= null;
	private String _path 	= null;
	private String _params	= null;
	private String _userName= null;

	private boolean _change = false;

	
	/**
	 * Splits _paramLine around its angle brackets: the text before "<" minus one trailing
	 * character is the user name, the bracketed text is the path, and anything after the next
	 * blank is the parameter string. For "Joe <j@x> SIZE=1", "<" at 4 gives pos 5 and user "Joe",
	 * and ">" at 8 gives path "j@x" and params "SIZE=1".
	 */
	private void parseAddress() {
		if(MailAgent.getStaticTracer().isEnabled(7)) {
			MailAgent.getStaticTracer().logDebug("MailAgent:SmtpCommand:parseAddress:" + _paramLine);
		}

		
		int pos 	= 0;
        int esppos = pos + 1;
		int gtpos = 0;
		int atpos = _paramLine.indexOf("@");
		if (atpos == -1 && _command == CMD_VRFY) {
			_userName = _paramLine;
			_email = _paramLine; // since this is a vrfy command
			_path = _paramLine;
			return;
		} 
        pos = _paramLine.indexOf("<") + 1; 
		if (pos > 1) {
			_userName = _paramLine.substring (0, pos - 2);
		} 
        
		gtpos = _paramLine.indexOf(">");
        // Without ">" the path runs from pos to the first blank, so "a@b SIZE=1" gives path "a@b"
        // and params "SIZE=1"; with no blank at all the path is the rest of the line.
        if (gtpos == -1) {
            // no closing bracket: the path ends at the next blank
            if (pos < _paramLine.length() && _paramLine.charAt (pos) == ' ') {
                pos++;
            }    
            esppos = _paramLine.indexOf (" ", pos);
            gtpos = esppos;
        } else {
            esppos = _paramLine.indexOf(" ", gtpos);
        }
        
		if (gtpos > 0) {
			_path = _paramLine.substring(pos, gtpos);
			if (esppos > 0) {
				_params = _paramLine.substring(esppos + 1);
			}
		} else {
			_path = _paramLine.substring(pos);
		}
		

        	
		// A colon placed after the line's first "@" marks a source route such as "@relay:u@h",
		// whose email is the part after the colon, "u@h"; otherwise the email is the whole path.
		int colonpos 		= _path.indexOf(":");
		if(colonpos > atpos) {
			_email = _path.substring(colonpos + 1);
		}
		else {
			_email = _path;
		}
	}
	
	/////////// SmtpAddress ///////////
	
	public SmtpAddress getSmtpAddress() {
		return this;
	}
	
	public String getReversePath() {
		return _path;
	}
	public void setReversePath(String address) {
		_change = true;
		_path = address;
			int colonpos 		= _path.indexOf(":");
			if(colonpos > _path.indexOf("@")){
				_email = _path.substring(colonpos + 1);
			}	
			else {
				_email = _path;
			}	
	}
	/////////// SmtpMailFrom ///////////
	
	public String getMailParameters() {
		return _params;
	}
	/**
	 * Finds the first occurrence of param, skips it and one separator, and returns up to the next
	 * blank: for "SIZE=100 BODY=8BITMIME" and "SIZE" it returns "100". Returns null with no
	 * parameters or no match.
	 */
	public String getMailParameter(String param) {
		
		if(_params != null) {
			int ix = _params.indexOf(param);

			if(ix >= 0) {
				ix += (param.length() + 1);
				int ret = _params.indexOf(" ", ix);
				if(ret == -1) {
				return _params.substring(ix);
				}
				else {
					return _params.substring(ix, ret);
				}	
			}
		}
		return null;
	}	
	public void setMailParameters(String params) {
		_change = true;
		_params = params;
	}		

	/////////// SmtpAuth ///////////
	private String _mechanism;
	private String _initialResponse;

		
	/**
	 * Lazily takes the text before the first blank, or the whole line when there is none or the
	 * line starts with one; "PLAIN abc" gives "PLAIN".
	 */
	public String getMechanism() {
		if(_mechanism == null) { 
			int pos = _paramLine.indexOf(" ");
			if(pos > 0) {
			_mechanism = _paramLine.substring(0, pos);
			}
			else {
				_mechanism = _paramLine;
			}	
		}	
		return _mechanism;
	}
	public void setMechanism(String mech) {
        _change = true;
        _mechanism = mech;
	}	
	
	public String getInitialResponse() {
		if (_initialResponse == null) {
			int pos = _paramLine.indexOf(" ");
			if(pos > 0) {
				_initialResponse = _paramLine.substring(pos + 1);
			}
		}	
		return _initialResponse;
	}
	
	public void setInitialResponse(String authData) {
        _change = true;
        _initialResponse = authData;
	}		
	
	/////////// SmtpVrfy ///////////
   
	public String getEmailAddress() {
		return _email;
	}
	/**
	 * Keeps the path in step: a source-routed path keeps its route prefix up to the colon and gets
	 * the new address after it, and any other path is replaced by the address.
	 */
	public void setEmailAddress(String email) {
		_change = true;
		_email = email;
		if (_path != null) {
			int colonpos = _path.indexOf(":");
			if(colonpos > _path.indexOf("@")) {
				_path = _path.substring(0, colonpos + 1) + email;
			}	
			else {
				_path = _email;
			}	
		}	
		
	}
	/////////// SmtpRcptTo ///////////
	public String getUserName() {
		return _userName;
	}	
	public void setUserName(String name) {
		_change = true;
		_userName = name;
	}		
	
	public String getForwardPath() {
		return getReversePath();
	}	
	public void setForwardPath(String address) {
		setReversePath(address);
	}
	
	public String getRcptParameters() {
		return _params;
	}
	public void setRcptParameters(String params) {
		_change = true;
		_params = params;
	}
}
