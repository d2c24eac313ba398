/*
 * Implements the communicator over a transport and an encoder/decoder pair. All three must be set
 * before startCommunication, since init rejects any that is missing and then starts the transport
 * session. Each exchange connects, then runs the send and receive on a worker thread while the
 * communicator thread waits on it with a deadline. The worker reports its own outcome unless it
 * was interrupted; in that case exchangeAsync reports the timeout instead.
 */
package mdd.irbis.libs.mpos.comms;

import java.util.Date;

import mdd.irbis.libs.mpos.transp.TranspBasic;
import mdd.irbis.libs.mpos.utils.LogWriter;
import mdd.irbis.libs.mpos.wrappers.coders.DecoderBasic;
import mdd.irbis.libs.mpos.wrappers.coders.EncoderBasic;

public class CommNative extends CommBasic {
	/**
	 * Margin added to the message timer when waiting for the worker, so the worker's own
	 * timer-bounded loop normally ends and reports first; for a 3000 ms timer the wait is 8000 ms.
	 */
	private static final int DELTA_TIMER_MSEC = 5 * 1000;	// +5sec on wait
	private static final int WAIT_INTERRUPT_TIMER_MSEC = 500;		// 0.5sec for interrupt
	private static final int WAIT_CLOSE_TIMER_MSEC = 1000;		// 1sec for close on interrupt
	
	private TranspBasic m_transp = null;
	private EncoderBasic m_encoder = null;
	private DecoderBasic m_decoder = null;
	
	public CommNative() {		
	}
	
	public void setTransport(TranspBasic transp) {
		m_transp = transp;
	}
	
	public void setCoders(EncoderBasic encoder, DecoderBasic decoder) {
		m_encoder = encoder;
		m_decoder = decoder;
	}
	
	public void setTransportConfigValue(String conf, String value) {
		m_transp.setConfValue(conf, value);
	}
	
	protected void init() throws Exception {
		if (m_transp == null)
			throw new Exception("Transport not set");
		if (m_encoder == null)
			throw new Exception("Encoder not set");
		if (m_decoder == null)
			throw new Exception("Decoder not set");		
		m_transp.startSession();
	}
	
	protected void exchange(CommMessage commMessage) throws Exception {
		exchangeAsync(commMessage);		
	}
		
	protected void finishCommunicator() {
		LogWriter.writeD("CommNative. finishCommunicator");
		m_transp.stopSession();		
	}
		
	
	public class ExchangeAsyncThread extends Thread {
		private CommMessage m_commMessage = null;
		
		public ExchangeAsyncThread() {			
		}
		
		public void init(CommMessage commMessage) {
			m_commMessage = commMessage;
		}
		
		public void run() {
			try {
				int recvRequest = 0;
				LogWriter.writeHexDump("Exchange. Send:", m_commMessage.getData());				
				byte[] toEncode = m_commMessage.getData();
				byte[] toWrite = m_encoder.encode(toEncode);
				if (m_commMessage.getNoResp() == false) 
					m_transp.readPrepare();				
				try {
					m_transp.writeToChannel(toWrite, 0, toWrite.length);
					if (m_commMessage.getNoResp() == false) {
						int recvNum = 0;
						// decode(null,0,0) gives the byte count to request first. Each later
						// decode over all bytes received so far gives how many are still needed,
						// and zero or less means a frame is complete. At that point getDecoded is
						// null if the frame could not be decoded.
						recvRequest = m_decoder.decode(null, 0, 0);
						// Responses accumulate in this fixed 1024-byte buffer, each read landing
						// at offset recvNum.
						byte[] recvWork = new byte[1024];
						long timerStart = (new Date()).getTime();
						// When the timer expires without a complete frame, the exception below
						// stops the session and sends CODE_FAILED_TIMEOUT.
						while (((new Date()).getTime() - timerStart) <= m_commMessage.getTimer()) {
			        		int receiveNow = m_transp.readFromChannel(recvWork, recvNum, recvRequest);
		        			Thread.sleep(100);
		        			if (receiveNow > 0) {
		        				recvNum += receiveNow;
		        				recvRequest = m_decoder.decode(recvWork, 0, recvNum);
		        				if (recvRequest <= 0) {
				        			// An interrupted worker means exchangeAsync has already given
				        			// up and sends the timeout itself, so only the session is
				        			// stopped here.
				        			if (isInterrupted() == false) {
						        		if (m_decoder.getDecoded() != null) {
						        			LogWriter.writeHexDump("Exchange. Recv:", m_decoder.getDecoded());
					        				CommMessage resultMessage = new CommMessage();
					        				resultMessage.setMessageOut((new Date()).getTime() - timerStart,
					        							CommCodes.CODE_SUCCESS, m_decoder.getDecoded());
					        				sendRespResultMessage(resultMessage);	
					        				return;
						        		}
						        		else {
						        			m_transp.stopSession();
						        			sendRespFailedMessage(CommCodes.CODE_FAILED_TIMEOUT);
						        			return;
						        		}
				        			}
					        		else {
					        			m_transp.stopSession();
					        			return;
					        		}
		        				}		        				
		        			}
						}	        			        		
	            		throw new Exception("Response timeout occured. Timer: "+String.valueOf(m_commMessage.getTimer())+"msec");
					}
					else {	// no response present
						LogWriter.writeI("CommNative.exchange. No response mode, success");
						// Waits one second after the write, then reports success with no data,
						// timer 0 and the request's iterative flag.
						Thread.sleep(1000);
	        			if (isInterrupted() == false) {
		    				CommMessage resultMessage = new CommMessage();
		    				resultMessage.setMessageOut(0,
		        							CommCodes.CODE_SUCCESS, true, m_commMessage.getIterative(),							
		        							null);
		    				sendRespResultMessage(resultMessage);	
	        			}
						return;
					}
				}
				finally {
					// Runs on every path, including returns after a result was sent.
					m_transp.readCompletion();
				}
			}
			catch (InterruptedException e) {
				m_transp.stopSession();					//  break and stop session
				LogWriter.writeException(e);
			}
			catch (Exception exc) {
				m_transp.stopSession();					//  break and stop session
				LogWriter.writeException(exc);
    			if (isInterrupted() == false) {
    				sendRespFailedMessage(CommCodes.CODE_FAILED_TIMEOUT);
    			}
			}
		}
	};
	
	/**
	 * A connect failure is reported as CODE_DEVICE_FAIL_CONNECT, and no worker starts. If the
	 * worker outlives its deadline plus the interrupt grace, the session is stopped on a helper
	 * thread that is waited on for at most about 1.5 seconds. CODE_FAILED_TIMEOUT is then sent in
	 * any case.
	 */
	private void exchangeAsync(CommMessage commMessage) {
    	try {
    		m_transp.connect();
    	}
    	catch (Exception exc) {
    		LogWriter.writeException(exc);
    		sendRespFailedMessage(CommCodes.CODE_DEVICE_FAIL_CONNECT);
    		return;	// no work without connection
    	}
    	ExchangeAsyncThread exchangeThread = new ExchangeAsyncThread();
    	exchangeThread.init(commMessage);
		exchangeThread.start();     	
		if (joinToAsyncAndInterrupt(exchangeThread, 
					commMessage.getTimer() + DELTA_TIMER_MSEC) == true) {
			return;
		}
    	try {
    		// exchange did not finish in time - so, error
			Thread closeSocketThread = new Thread() {
				public void run() {
					m_transp.stopSession();
				}	    						    							    				
			};           						
			closeSocketThread.start();	
			joinToAsyncAndInterrupt(closeSocketThread, CommNative.WAIT_CLOSE_TIMER_MSEC);
    	}
    	finally {
        	sendRespFailedMessage(CommCodes.CODE_FAILED_TIMEOUT);	// time elapsed            						
    	}
    }   	
	
	/**
	 * Returns true only if the thread ended within timer. Otherwise it interrupts the thread,
	 * waits a further 500 ms and returns false, even if the thread ended during that wait.
	 */
	public boolean joinToAsyncAndInterrupt(Thread t, long timer) {
		boolean ret = false;
		try {
			t.join (timer);
		}
		catch (Exception exc) {
			LogWriter.writeE("joinToAsyncAndInterrupt. Exception while thread working");
			LogWriter.writeException(exc);									
		}
		if (t.isAlive()) {
			t.interrupt();
			try {
				t.join(CommNative.WAIT_INTERRUPT_TIMER_MSEC);
			}
			catch (Exception exc) {
				LogWriter.writeE("joinToAsyncAndInterrupt. Exception while waiting interrupt thread");
				LogWriter.writeException(exc);
			}
		}
		else {
			ret = true;
		}
		return ret;
	}
}
