/*
 * Drives a mail proxylet chain over one SMTP request, SMTP response or mail message. Each handle
 * method uses the request or response object as the chain's state tracker and asks the chain for
 * the next matching proxylet. It calls that proxylet's accept method and, when accepted, its
 * processing method. It then moves the tracker with shift, reset or pad and loops, or stops on a
 * final code. Request-side handlers may run handleSmtpResponse on a stored response before
 * returning; handleHeaderMessage runs only the accept phase and resets the tracker afterwards.
 */
package com.caltarex.mail.agent.engine;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.mail.impl.MailRequestImpl;
import com.caltarex.mail.smtp.impl.SmtpRequestImpl;
import com.caltarex.mail.smtp.impl.SmtpResponseImpl;
import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.engine.ProxyletChain.ProxyletStateTracker;
import com.caltarex.proxylet.engine.ProxyletContainer;
import com.caltarex.proxylet.engine.ProxyletEngine;
import com.caltarex.proxylet.engine.ProxyletEngineException;
import com.caltarex.proxylet.mail.BufferedMailRequestProxylet;
import com.caltarex.proxylet.mail.MailMessage;
import com.caltarex.proxylet.mail.MailRequestProxylet;
import com.caltarex.proxylet.mail.StreamedMailRequestProxylet;
import com.caltarex.proxylet.mail.smtp.BufferedSmtpRequestProxylet;
import com.caltarex.proxylet.mail.smtp.SmtpResponseProxylet;
import com.caltarex.proxylet.mail.smtp.StreamedSmtpRequestProxylet;

/**
 * The <code>MailProxyletEngine</code> is not static and belongs to a given
 * <code>MailProxyletContainer</code>.
 */
public class MailProxyletEngine extends ProxyletEngine {

  /**
   * Results of handleHeaderMessage; each value is also the index of its name in
   * _handleHeaderReturns, which the debug output uses.
   */
  public static final int TO_BE_IGNORED = 0;

  public static final int TO_BE_PROCESSED = 1;

  public static final int CREATE_THREAD = 2;
  
  private final static String[] _handleHeaderReturns = { "TO_BE_IGNORED", "TO_BE_PROCESSED", "CREATE_THREAD" };

  /**
   * Results of the other handle methods; each value indexes its name in _handleReturns, so the
   * constants and the array must stay in the same order.
   */
  public static final int ABORT = 0;

  public static final int RESPONSE = 1;
  
  public static final int OK = 2;

  private final static String[] _handleReturns = { "ABORT", "RESPONSE", "OK"};

  /**
   * The container this engine belongs to
   */
  private MailProxyletContainer _container;

  /**
   * Constructor. It is associated with the passed in container.
   * 
   * @param container The container this engine belongs to
   */
  public MailProxyletEngine(MailProxyletContainer container) {
    // The container builds this engine in a field initializer, before its load method has set a
    // context, so nothing here may read the container's context.
    _container = container;
  }

  public ProxyletContainer getProxyletContainer() {
    return _container;
  }

  /**
   * Check that the unique context can be loaded
   */
  public final void checkLicense() throws NoValidLicenseException {
    // The context is null until the container has loaded its configuration; in that case no
    // license check is made and no exception is thrown.
    MailProxyletContext context = _container.getMailProxyletContext();
    if (context != null)
      checkLicenseForContext(context);
  }

  /**
   * Handle the current SMTP request
   */
  public int handleSmtpRequest(SmtpRequestImpl currentRequest) 
  throws ProxyletEngineException {
    if (tracer.isEnabled(7)) tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpRequest()");
    // The request object is the state tracker, so the chain position is kept on the request
    // itself, and each nextProxylet call reads and updates it there.
    ProxyletStateTracker smtpProxyletMonitor= currentRequest;
    MailProxyletChain chain = _container.getChain(MailProxyletContext.CHAIN_REQUEST);
    Proxylet proxylet = null;
    int retcode=OK; // kept unless a proxylet ends the chain
    	
    try {
      while ((proxylet = chain.nextProxylet(smtpProxyletMonitor)) != null) {
        // Read the env right after nextProxylet: the chain keeps the index of the proxylet it last
        // returned, and getProxyletEnv looks up the env by that index.
        MailProxyletEnv env = (MailProxyletEnv) chain.getProxyletEnv();
        int proxyletType = env.getMailProxyletType();
        int ret = 0;
        // A type other than the buffered or streamed SMTP request leaves ret at 0, so that
        // proxylet is treated as not accepting and is skipped.
        if (proxyletType == MailProxyletEnv.CHAIN_BUF_SMTP_REQ) {
          if (tracer.isEnabled(7))
            tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpRequest():BufferedProxyletName=" + env.getProxyletName());
          ret = ((BufferedSmtpRequestProxylet) proxylet).accept(currentRequest);
        } else if (proxyletType == MailProxyletEnv.CHAIN_STR_SMTP_REQ) {
          if (tracer.isEnabled(7))
            tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpRequest():StreamedproxyletName=" + env.getProxyletName());
          ret = ((StreamedSmtpRequestProxylet) proxylet).accept(currentRequest);
        }

        // An accept value of 0 moves on, 3 and 7 both run the proxylet's doRequest, and any other
        // value is an error. A continue inside these switches restarts the while loop, while the
        // break after the switch ends it.
        switch (ret) {
          case 0: // not accepted: go on with the next proxylet
            chain.shift(smtpProxyletMonitor, 1);
            continue;
          case 3:
          case 7:
            processedProxylet(proxylet);
            int retcode1;
            if (proxyletType == MailProxyletEnv.CHAIN_BUF_SMTP_REQ) {
              retcode1 = ((BufferedSmtpRequestProxylet) proxylet).doRequest(currentRequest);
            } else {
              retcode1 = ((StreamedSmtpRequestProxylet) proxylet).doRequest(currentRequest);
            }
            // Codes 9999, 10000, 10001 and 10002 move the tracker and keep walking the chain;
            // 10003, 10004 and 10005 set the result and end the walk. For example, doRequest
            // returning 10004 sets retcode to RESPONSE (1), and the two breaks after the switches
            // leave the loop.
            switch (retcode1) {
              case 9999:
              	chain.shift(smtpProxyletMonitor, 0);
                continue;
              case 10000:
              	chain.reset(smtpProxyletMonitor);
                continue;
              case 10001:
              	chain.shift(smtpProxyletMonitor, 1);
                continue;
              case 10002:
          	// pads the transaction to the next special proxylet 
              	chain.pad(smtpProxyletMonitor);
                continue;
              case 10003:
                // run the response chain on the buffered response
                SmtpResponseImpl responseInBuffer =
                  (SmtpResponseImpl) currentRequest.getSmtpResponse();
                // On 10003 the response held by the request goes through the response chain: ABORT
                // there makes this request return ABORT, and any other result makes it return
                // RESPONSE.
                if (handleSmtpResponse(responseInBuffer) == ABORT)
                    	retcode=ABORT;
                else retcode=RESPONSE;
                break;
              case 10004:
            	retcode=RESPONSE;
                break;
              case 10005:
              	retcode=ABORT;
                break;
              default:
                String mess = "Invalid return code from message processing: " + retcode1;
                tracer.logDebug ("MailAgent:handleSmtpRequest:" + mess);
                throw new ProxyletEngineException(chain, proxylet, mess);
            }
            break;
          default:
            String mess = "Invalid value returned from method accept: " + ret;
            tracer.logDebug ("MailAgent:handleSmtpRequest:" + mess);
            throw new ProxyletEngineException(chain, proxylet, mess);
        } // switch ret
        break;
      }
    } catch (Throwable t) {
      // Every Throwable is wrapped with the chain and the current proxylet, including the
      // ProxyletEngineException thrown above for a bad code. The proxylet is null if the first
      // nextProxylet call fails.
      tracer.logDebug ("MailAgent:handleSmtpRequest", t);
      throw new ProxyletEngineException (chain, proxylet, t);
    }
    // If the chain runs out without a final code, retcode stays OK.
    if (tracer.isEnabled(7))
    	tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpRequest:returns:"+_handleReturns[retcode]);
    return retcode;
  }

  /**
   * Handle the current SMTP response
   */
  public int handleSmtpResponse(SmtpResponseImpl currentResponse) 
  throws ProxyletEngineException {
    if (tracer.isEnabled(7)) tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpResponse()");
    ProxyletStateTracker smtpProxyletMonitor= currentResponse;
    MailProxyletChain chain = _container.getChain(MailProxyletContext.CHAIN_RESPONSE);
    Proxylet proxylet = null;
    int retcode=OK; // kept unless a proxylet aborts
    
    try {
      while ((proxylet = chain.nextProxylet(smtpProxyletMonitor)) != null) {
        MailProxyletEnv env = (MailProxyletEnv) chain.getProxyletEnv();
        int proxyletType = env.getMailProxyletType();
        int ret = 0;
        // In the response chain only proxylets of type CHAIN_SMTP_RSP get accept called; others
        // keep ret at 0 and are skipped.
        if (proxyletType == MailProxyletEnv.CHAIN_SMTP_RSP) {
            	if (tracer.isEnabled(7)) tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpResponse():proxyletName="+env.getProxyletName());
        	SmtpResponseProxylet aProxylet = (SmtpResponseProxylet) proxylet;
        	ret = aProxylet.accept(currentResponse);
        }
        switch (ret) {
          case 0: // not accepted: go on with the next proxylet
            chain.shift(smtpProxyletMonitor, 1);
            continue;
          case 3:
          case 7:
            processedProxylet(proxylet);
            int retcode1 = ((SmtpResponseProxylet) proxylet).doResponse(currentResponse);
            // Unlike the request handlers, doResponse can end the walk only with 10005. 10003 and
            // 10004 fall to the default case and raise an exception, so the result is either OK or
            // ABORT.
            switch (retcode1) {
              case 9999:
              	chain.shift(smtpProxyletMonitor, 0);
                continue;
              case 10000:
              	chain.reset(smtpProxyletMonitor);
                continue;
              case 10001:
              	chain.shift(smtpProxyletMonitor, 1);
              	continue;
              case 10002:
                // pads the transaction to the next special proxylet 
                chain.pad(smtpProxyletMonitor);
                continue;
              case 10005:
                retcode=ABORT;
                break;
              default:
                String mess = "Invalid return code from message processing: " + retcode1;
                tracer.logDebug ("MailAgent:handleSmtpResponse:" + mess);
                throw new ProxyletEngineException(chain, proxylet, mess);
            } // switch retcode1
            break;
          default:
            String mess = "Invalid value returned from method accept: " + ret;
            tracer.logDebug ("MailAgent:handleSmtpResponse:" + mess);
            throw new ProxyletEngineException(chain, proxylet, mess);
        }
        break;
      }
    } catch (Throwable t) {
      tracer.logDebug ("MailAgent:handleSmtpResponse", t);
      throw new ProxyletEngineException (chain, proxylet, t);
    }
    if (tracer.isEnabled(7))
      tracer.logDebug("MailAgent:MailProxyletEngine:handleSmtpResponse:returns:"+_handleReturns[retcode]);
    return retcode;
  }

  /**
   * Run the accept phase of the request chain on the passed-in mail request
   * and reset its proxylet state afterwards.
   * @param mailRequest the mail request
   * @return a value among TO_BE_IGNORED, TO_BE_PROCESSED and CREATE_THREAD
   */
  public int handleHeaderMessage(MailRequestImpl mailRequest) throws ProxyletEngineException {
    ProxyletStateTracker smtpProxyletMonitor=mailRequest;  
    MailProxyletChain chain = _container.getChain(MailProxyletContext.CHAIN_REQUEST);
    if (tracer.isEnabled(7)) 
    	tracer.logDebug("MailAgent:MailProxyletEngine:handleHeaderMessage()");
    Proxylet proxylet = null;
    int retcode = TO_BE_IGNORED ;
    
    try {
      while ((proxylet = chain.nextProxylet(smtpProxyletMonitor)) != null) {
        MailProxyletEnv env = (MailProxyletEnv) chain.getProxyletEnv();
        if (tracer.isEnabled(7)) 
        	tracer.logDebug("MailAgent:MailProxyletEngine:handleMailMessage():"+env.getProxyletName());
        int chainId = env.getMailProxyletType();
        // Only accept is called in this phase; no processing method runs and processedProxylet is
        // not called.
        int ret = ((MailRequestProxylet) proxylet).accept(mailRequest); // chain=REQUEST
        // The result starts at TO_BE_IGNORED and only rises. An accept of 3 marks TO_BE_PROCESSED
        // but keeps scanning, and a 7 sets CREATE_THREAD and stops. For example, accepts of 0, 3,
        // 0 give TO_BE_PROCESSED, while 3 then 7 gives CREATE_THREAD.
        switch (ret) {
          case 0:
      	    chain.shift(smtpProxyletMonitor, 1);
            continue;
          case 3:
          	if (tracer.isEnabled(7)) 
            	tracer.logDebug("MailAgent:MailProxyletEngine:handleHeaderMessage:chainId="+chainId);
            chain.shift(smtpProxyletMonitor, 1);
            retcode = TO_BE_PROCESSED;
            continue;
          case 7:
            retcode = CREATE_THREAD;
            break;
          default:
            String mess = "Invalid value returned from method accept: " + ret;
            tracer.logDebug ("MailAgent:MailProxyletEngine:handleHeaderMessage:" + mess);
            throw new ProxyletEngineException(chain, proxylet, mess);
        }
	break;
      }
    } catch (Throwable t) {
      tracer.logDebug ("MailAgent:handleSmtpRequest", t);
      throw new ProxyletEngineException(chain, proxylet, t);
    }
    if (tracer.isEnabled(7))
    	tracer.logDebug("MailAgent:MailProxyletEngine:handleHeaderMessage:returns "+_handleHeaderReturns[retcode]);
    // This is reached only on a normal return; if the walk throws, the request keeps the chain
    // position it had reached.
    mailRequest.initProxyletState();
    return retcode;
  }
  
  public int handleMailMessage(MailRequestImpl mailRequest) throws ProxyletEngineException {
    ProxyletStateTracker smtpProxyletMonitor=mailRequest;
    MailProxyletChain chain = _container.getChain(MailProxyletContext.CHAIN_REQUEST);
    if (tracer.isEnabled(7)) 
        tracer.logDebug("MailAgent:MailProxyletEngine:handleMailMessage()");
    // The message is fetched once before the walk, so every proxylet in this call receives the
    // same MailMessage object.
    MailMessage message = mailRequest.getMailMessage();
    Proxylet proxylet = null;
    int retcode = OK ;
    
    try {
      while ((proxylet = chain.nextProxylet(smtpProxyletMonitor)) != null) {
        MailProxyletEnv env = (MailProxyletEnv) chain.getProxyletEnv();
        if (tracer.isEnabled(7)) 
          tracer.logDebug("MailAgent:MailProxyletEngine:handleMailMessage():"+env.getProxyletName());
        int chainId = env.getMailProxyletType();
        int ret = ((MailRequestProxylet) proxylet).accept(mailRequest); // chain=REQUEST
        switch (ret) {
          case 0:
      	    chain.shift(smtpProxyletMonitor, 1);
            continue;
          case 3:
          case 7:
            processedProxylet(proxylet);
            int retcode1;
            // Buffered proxylets get the whole message in one doData call; streamed ones get
            // doDataHeaders and then doDataBody with the size it returned. A type matching
            // neither, such as CHAIN_SMTP_RSP, yields -1, which the default case turns into an
            // exception.
            if ((chainId == MailProxyletEnv.CHAIN_BUF_MAIL_REQ)||(chainId == MailProxyletEnv.CHAIN_BUF_SMTP_REQ)) {
      		retcode1 = ((BufferedMailRequestProxylet)proxylet).doData(message);
            } else if ((chainId == MailProxyletEnv.CHAIN_STR_MAIL_REQ)||(chainId == MailProxyletEnv.CHAIN_STR_SMTP_REQ)) {
            	int sz = ((StreamedMailRequestProxylet)proxylet).doDataHeaders(message.getHeaders());
            	retcode1 = ((StreamedMailRequestProxylet)proxylet).doDataBody(message.getBody(), true,sz);
            } else {
            	retcode1=-1;
            }
            switch (retcode1) {
              case 9999:
                chain.shift(smtpProxyletMonitor, 0);
                continue;
              case 10000:
                chain.reset(smtpProxyletMonitor);
                continue;
              case 10001:
                chain.shift(smtpProxyletMonitor, 1);
                continue;
              case 10002:
                // pads the transaction to the next special proxylet 
                chain.pad(smtpProxyletMonitor);
                continue;
              case 10003:
                // run the response chain on the response stored in the transaction
                SmtpResponseImpl responseInBuffer = (SmtpResponseImpl)mailRequest.getTransaction().getAttribute("%RESPONSE");
                if (handleSmtpResponse(responseInBuffer) == ABORT)
                	retcode=ABORT;
                else retcode=RESPONSE;
                break;
              case 10004:
                retcode=RESPONSE;
                break;
              case 10005:
                retcode=ABORT;
                break;
              default:
                String mess = "Invalid return code from message processing: " + retcode1;
                tracer.logDebug ("MailAgent:MailProxyletEngine:handleMailMessage:" + mess);
                throw new ProxyletEngineException(chain, proxylet, mess);
            } // switch retcode1
            break;
          default:
            String mess = "Invalid value returned from method accept: " + ret;
            tracer.logDebug ("MailAgent:MailProxyletEngine:handleMailMessage:" + mess);
            throw new ProxyletEngineException(chain, proxylet, mess);
        }
        break;
      }
    } catch (Throwable t) {
      tracer.logDebug ("MailAgent:handleMailMessage", t);
      throw new ProxyletEngineException(chain, proxylet, t);
    }
    if (tracer.isEnabled(7))
    	tracer.logDebug("MailAgent:MailProxyletEngine:handleMailMessage:returns "+_handleReturns[retcode]);
    return retcode;
  }
  
}
