/*
 * Runs a communicator on its own looper thread. startCommunication spawns the thread, which calls
 * the subclass init, installs a receive handler and starts looping, while the caller blocks until
 * that handler exists. Clients post exchange and quit requests to the receive handler. The
 * subclass exchange and finishCommunicator run on that thread and report back through the send
 * handler with CommCodes result codes. setSendHandler must be called before startCommunication,
 * because every result and failure, including an init failure, is posted to that handler.
 */
package mdd.irbis.libs.mpos.comms;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mdd.irbis.libs.mpos.utils.LogWriter;

public abstract class CommBasic {
	public static final int COMM_MESSAGE_QUIT = 0;
	public static final int COMM_MESSAGE_EXCHANGE = 1;
	public static final int COMM_MESSAGE_PROGRESS = 2;
	
	private Handler m_handlerRecv = null;
	private Handler m_handlerSend = null;
	private Thread m_commThread = null;
	
	public void setSendHandler(Handler handler) {
		m_handlerSend = handler;
	}
	
	public void startCommunication()
		throws Exception {
		m_commThread = new Thread() {
			public void run() {
				try {
					Looper.prepare();
					init();		
					// Created only after init succeeds, so requests cannot arrive before the
					// subclass is ready. If init throws, control skips to the catch below, which
					// reports CODE_THREAD_FAILED.
					m_handlerRecv = new Handler() {
						public void handleMessage(Message msg) {
							if (msg.what == COMM_MESSAGE_QUIT) {
								LogWriter.writeT("COMM_MESSAGE_QUIT");
								finishCommunicator();
								m_handlerRecv.getLooper().quit();
							} 
							else if (msg.what == COMM_MESSAGE_EXCHANGE) {
								try {
									exchange((CommMessage)msg.obj);
								}
								catch (Exception exc) { 
									LogWriter.writeException(exc);
									sendRespFailedMessage(CommCodes.CODE_EXCHANGE_FAILED);
								}
							} 
						}
					};
					// Inside the anonymous Thread, this is the thread object itself, which is the
					// same monitor that startCommunication waits on.
					synchronized (this) {
						notify();	// signal client to climb off
					}					
					Looper.loop();							
				}
				catch (Exception exc) {
					LogWriter.writeException(exc);
					sendRespFailedMessage(CommCodes.CODE_THREAD_FAILED);
				}
				finally {
					// Also runs after a QUIT once the loop returns, so on that path
					// finishCommunicator runs twice and must tolerate it.
					finishCommunicator();
				}
			}			
		};		
		m_commThread.start();
		// Waits until the receive handler is ready, or the thread has ended on a failed init.
		synchronized (m_commThread) {
			while (m_handlerRecv == null && m_commThread.isAlive())
				m_commThread.wait(1000);
		}
	}

	public boolean threadIsRunning()
		throws Exception {
		boolean ret = false;
		if (m_commThread == null) {
			ret = false;			
		}
		else {
			synchronized(m_commThread) {
				ret = m_commThread.isAlive();
			}
		}
		return ret;		
	}
	
	
	public void sendReqQuitMessage() {
		if (m_handlerRecv == null) {
			LogWriter.writeE("sendReqQuitMessage. handlerRecv is null");
		}
		else {
			LogWriter.writeT("sendReqQuitMessage");
			Message msg = m_handlerRecv.obtainMessage(COMM_MESSAGE_QUIT);
			msg.sendToTarget();
			synchronized (m_commThread) {
				try {
					// Waits up to 50 seconds for the thread to finish its cleanup and end.
					m_commThread.join(50000);
				}
				catch(Exception exc) { }
			}
			LogWriter.writeD("sendReqQuitMessage. msg sent");						
		}
	}
	
	public void sendReqExchangeMessage(CommMessage commMessage) {
		// Only valid after startCommunication has returned with the receive handler ready.
		Message msg = m_handlerRecv.obtainMessage(COMM_MESSAGE_EXCHANGE,
													commMessage);
		msg.sendToTarget();		
	}
	
	protected void sendRespResultMessage(CommMessage commMessage) {
		Message msg = m_handlerSend.obtainMessage(COMM_MESSAGE_EXCHANGE,
													commMessage);
		msg.sendToTarget();		
	}
	
	protected void sendRespFailedMessage(int code) {
		CommMessage commMessage = new CommMessage();
		commMessage.setMessageOut(0, code, null);
		sendRespResultMessage(commMessage);		
	}
	
	
	protected abstract void init() throws Exception;
	protected abstract void exchange(CommMessage commMessage) throws Exception;
	protected abstract void finishCommunicator();
}
