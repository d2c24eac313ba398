/*
 * Front end that a caller uses for one connection. It owns a CommConfig and a CommThread worker,
 * forwards host, TLS and key setup to the config, and turns send calls into messages for the
 * worker's handler. Data and stop sends first make sure a live worker exists, starting a new one
 * and waiting for its handler when needed. A quit message is sent only to a worker that is already
 * running.
 */
package mdd.irbis.mpos.comm;

import android.os.Message;

import java.io.UnsupportedEncodingException;

import mdd.irbis.libs.droid.utils.LogUtils;

public class CommSession
{
    private CommConfig m_sessionConfig = new CommConfig();
    private CommThread m_CommThread = null;

    public boolean addHost(String Host, int Port)
    {
        return m_sessionConfig.getHosts().addHostAddr(Host, Port);
    }

    public boolean addSslHost(String sslHost, int sslPort)
    {
        return m_sessionConfig.getSslHosts().addHostAddr(sslHost, sslPort);
    }

    /**
     * A running worker is sent a stop before either list is emptied. false clears the plain hosts,
     * true clears the SSL hosts.
     */
    public void clearHosts(boolean sslHosts)
    {
        if ((m_CommThread != null) && m_CommThread.isAlive())
            sendStopMessage();

        if (!sslHosts)
            m_sessionConfig.getHosts().clearHosts();
        else
            m_sessionConfig.getSslHosts().clearHosts();
    }

    public boolean isSslEnabled() { return m_sessionConfig.isSslEnabled(); }

    public void setSslEnable(boolean sslEnable)
    {
        // A stop is sent only when the flag really changes and a worker is running.
        if ((m_sessionConfig.isSslEnabled() != sslEnable) && (m_CommThread != null) &&
            m_CommThread.isAlive()) {
            sendStopMessage();
        }
        m_sessionConfig.setSslEnabled(sslEnable);
    }

    public void setOnExchange(CommSpec.OnMsgExchDone onMsgExchDone)
    {
        m_sessionConfig.setOnMsgExchange(onMsgExchDone);
    }

    public boolean installSslData(String nodeData, String password, String trustData)
    {
        return m_sessionConfig.installSslData(nodeData, password, trustData);
    }

    public String getCertInfo(CommConfig.CertInfoType ciType) {
        return m_sessionConfig.getCertInfo(ciType);
    }

    public boolean installInjectSslData(String ownCrtPath, String trustCrtPath, String passPhrase)
    {
        return m_sessionConfig.installInjectSslData(ownCrtPath, trustCrtPath, passPhrase);
    }

    public boolean setInitData(byte keyBytes[])
    {
        return m_sessionConfig.setInitKey(keyBytes);
    }

    /**
     * Returns true at once when a live worker exists. A dead worker is dropped and replaced, and
     * the new one gets this session's config before it starts. An exception while creating or
     * starting it gives false.
     */
    private boolean restoreSession()
    {
        try {
            if ((m_CommThread != null) && !m_CommThread.isAlive())
                m_CommThread = null;

            if (m_CommThread == null) {
                m_CommThread = new CommThread();
                m_CommThread.setConfig(m_sessionConfig);
                m_CommThread.start();
                return waitCommReady(500);
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean waitCommReady(int waitMillis)
    {
        // A wait of 500 ms gives 25 checks, 20 ms apart. A wait under 20 ms gives zero checks and
        // returns false. The worker counts as ready once its handler is non-null.
        int timeCounter = waitMillis / 20;

        for (int i=0; i<timeCounter; i++) {
            if (m_CommThread.getHandler() != null)
                return true;
            try {
                Thread.sleep(20);
            }
            catch (Exception e) { }
        }
        return false;
    }

    public boolean sendDataMessage(String xml, int exchangeType)
    {
        if (!restoreSession())
            return false;

        byte xmlBytes[];

        try {
            // An empty xml string gives a zero-length array, not null, so it is still sent as a
            // data message.
            xmlBytes = xml.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException uee) {
            return false;
        }

        return sendCommMessage(exchangeType, xmlBytes);
    }

    public boolean sendStopMessage()
    {
        // This may start a new worker only to deliver the stop.
        if (!restoreSession())
            return false;

        return sendCommMessage(CommSpec.COMM_MSG_STOP, null);
    }

    public void sendQuitMessage()
    {
        // Unlike the other sends, this never starts a worker, so with no live worker nothing is
        // sent.
        if ((m_CommThread != null) && m_CommThread.isAlive())
            sendCommMessage(CommSpec.COMM_MSG_QUIT, null);
    }

    /**
     * Callers make sure m_CommThread is non-null first. Null data sends an empty message that
     * carries only msgId; otherwise the bytes go in obj of a message taken from the pool.
     */
    private boolean sendCommMessage(int msgId, byte[] msgData)
    {
        CommThread.CommHandler commHandler;

        if ((commHandler = m_CommThread.getHandler()) == null) {
            LogUtils.LogStringE("commHandler is null. Return failed");
            return false;
        }

        try {
            if (msgData == null)
                commHandler.sendEmptyMessage(msgId);
            else {
                Message msg = Message.obtain();
                msg.what = msgId;
                msg.obj = msgData;
                commHandler.sendMessage(msg);
            }
            return true;
        }
        catch (Exception e) {
            LogUtils.LogException(e);
            return false;
        }
    }

    public boolean requiredUpdateCertificate() {
        return m_sessionConfig.requiredUpdateCertificate();
    }

}
