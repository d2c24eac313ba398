/*
 * Carries one request or response between client and communicator: a timer in milliseconds (the
 * response timeout on requests, the elapsed time on CommNative results), a result code,
 * no-response and iterative flags, and a private copy of the payload bytes.
 */
package mdd.irbis.libs.mpos.comms;

public class CommMessage {
	private long m_timer = 0;
	private int m_code = CommCodes.CODE_SUCCESS;
	private boolean m_noresp = false;
	private boolean m_iterative = false;
	private byte[] m_data = null;
	
	public CommMessage() {		
	}
	
	private void copyData(byte[] data) {
		m_data = new byte[data.length];
		System.arraycopy(data, 0, m_data, 0, data.length);
	}
	
	public void setMessageIn(long timer, byte[] data) {
		setMessageIn(timer, false, false, data);		
	}
	
	public void setMessageIn(long timer, boolean noresp, byte[] data) {
		setMessageIn(timer, noresp, false, data);		
	}
	
	public void setMessageIn(long timer, boolean noresp, boolean iterative,
								byte[] data) {
		m_timer = timer;
		m_noresp = noresp;
		m_iterative = iterative;
		// Null data leaves any earlier payload in place. The code is never set here, so requests
		// keep CODE_SUCCESS.
		if (data != null)
			copyData(data);
	}
	
	public void setMessageOut(long timer, int code, byte[] data) {
		setMessageOut(timer, code, false, false, data);
	}
	
	public void setMessageOut(long timer, int code, boolean noresp, 
								boolean iterative, byte[] data) {
		m_timer = timer;
		m_code = code;
		m_noresp = noresp;
		m_iterative = iterative;
		if (data != null)
			copyData(data);		
	}
	
	public long getTimer() {
		return m_timer;
	}
	
	public int getCode() {
		return m_code;
	}
	
	public boolean getNoResp() {
		return m_noresp;
	}
	
	public boolean getIterative() {
		return m_iterative;
	}
	
	/**
	 * Returns the internal copy itself, not a fresh array.
	 */
	public byte[] getData() {
		return m_data;
	}
}
