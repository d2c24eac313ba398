/*
 * Holds up to five host/port pairs with a cursor that wraps around; exchangeHost connects to the
 * cursor entry and calls nextHost only after a failed connection.
 */
package mdd.irbis.mpos.comm;

public class HostAddrs {

	private final static int MAX_HOST_COUNT = 5;
	
	private int m_Count = 0;
	private int m_LastId = 0;
	private String m_Hosts[] = new String[MAX_HOST_COUNT];
	private int m_Ports[] = new int[MAX_HOST_COUNT];

	public int getCount() {
		return m_Count;
	}

	public String getHost(int index) {
		if (index >= m_Count) {
			return "";
		} else {
			return m_Hosts[index];
		}
	}

	public int getPort(int index) {
		if (index >= m_Count) {
			return 0;
		} else {
			return m_Ports[index];
		}
	}
	
	public String getLastHost() {
		return m_Hosts[m_LastId];
	}

	public int getLastPort() {
		return m_Ports[m_LastId];
	}
	
	public boolean addHostAddr(String Host, int Port) {
		
		boolean bResult = false;
		
		// Rejects a sixth entry, an empty host or a port of 0 or less, returning false.
		if (m_Count < MAX_HOST_COUNT && Host.length() > 0 && Port > 0) {
			m_Hosts[m_Count] = Host;
			m_Ports[m_Count] = Port;
			
			m_Count++;
			
			bResult = true;
		}
		
		return bResult;
	}

	/**
	 * Wraps to 0 past the last entry: with 3 hosts, cursor 2 becomes 0.
	 */
	public void nextHost() {
		m_LastId++;
		if (m_LastId >= m_Count) {
			m_LastId = 0;
		}
	}

	public void clearHosts() {
		m_Count = 0;
		m_LastId = 0;
	}

}
