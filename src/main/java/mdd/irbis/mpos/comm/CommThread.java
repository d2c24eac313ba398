/*
 * Runs a looper thread whose CommHandler processes exchange messages one at a time. Each byte[]
 * payload is framed with a plain header or RSA-encrypted under the configured init key,
 * length-prefixed by CommUtils.getRequest, and sent to the first reachable host of the plain or
 * SSL host list. The single length-prefixed reply is stripped or decrypted into CommResultMsg.XML
 * and posted to the config's done handler. m_socket lives only from connectHost to disconnectHost
 * within one exchange, and m_sessionKeys ties an encrypted request to the decryption of its reply.
 * setConfig must come before any exchange, and getHandler returns a handler only after run has
 * created it.
 */
package mdd.irbis.mpos.comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Timer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import mdd.irbis.libs.droid.utils.LogUtils;

public class CommThread extends Thread {

    private static final int SOCKET_BUFFER_SIZE = (32*1000);
    /**
     * Attempts per host in connectHost; each failed attempt is followed by a SLEEP_TIMER pause, so
     * an unreachable host can cost up to 2 × (15 s connect timeout + 1 s) = 32 s before the next
     * host is tried.
     */
    private static final int CONNECT_COUNT  = 2;
    /**
     * Applied as SO_TIMEOUT, so each blocking read in readBytes waits at most 340 s before
     * throwing, which makes recvData return null.
     */
    private static final int READ_TIMEOUT   = (340*1000);
    private static final int CONNECT_TIMEOUT= (15*1000);
    private static final int SLEEP_TIMER    = 1000;
    /**
     * Upper bound on the reply length prefix checked in recvData: 512*1024 = 524288 bytes.
     */
    private static final int MAX_PACKET_LENGTH = 512*1024;
    /**
     * sendData writes 4096-byte chunks, but when at most 4096 + 32 = 4128 bytes remain they go out
     * in one write, so no final chunk is shorter than 33 bytes unless the whole payload is.
     */
    private static final int TRANSFER_LENGTH = 4*1024;
    private static final int DELTA_LENGTH = 2*16;

    private CommConfig m_commConfig = null;
    private CommHandler m_commHandler = null;
    /**
     * Set by connectHost, read by sendData and recvData, and closed and cleared by disconnectHost;
     * only one connection exists at a time.
     */
    private Socket m_socket = null;
    /**
     * Replaced on every encrypted request; the private half decrypts that request's reply, so
     * prepareEncryptedRequest must run before prepareEncryptedResponse with no key regeneration
     * between them.
     */
    private KeyPair m_sessionKeys = null;

    /**
     * Created in run after Looper.prepare, so it is bound to this thread's looper and every
     * handleMessage call, and therefore every exchange, runs on the communication thread in queue
     * order.
     */
    public class CommHandler extends Handler {

        private Timer m_timer = null;

        /**
         * Cancels and clears the timer, so repeated calls, as from handleMessage and again from
         * exchangeHost, do nothing after the first.
         */
        private void cancelIdleTimer()
        {
            try {
                if (null != m_timer)
                {
                    m_timer.cancel();
                    m_timer = null;
                }
            }
            catch (Exception e)
            {
                LogUtils.LogException(e);
            }
        }

        /**
         * Quitting the looper makes Looper.loop in run return so the thread ends; messages still
         * queued are dropped.
         */
        private void stopThread()
        {
            try {
                LogUtils.LogStringD("Communication thread stopped");
                this.cancelIdleTimer();
                getLooper().quit();
            }
            catch (Exception e)
            {
                LogUtils.LogException(e);
            }
        }

        /**
         * Starts from COMM_ERR_UNKNOWN; QUIT and STOP close the socket without posting a result,
         * while all three exchange cases always post one through sendResultMessage, even on
         * failure.
         */
        @Override
        public void handleMessage(Message msg) {
        	CommResultMsg commResultMsg = new CommResultMsg();
            commResultMsg.Code = CommSpec.COMM_ERR_UNKNOWN;
        	
            // Cancel inactive connection timer
            this.cancelIdleTimer();

            LogUtils.LogStringD("handleMessage [%d]", msg.what);

            // Process message
            switch (msg.what) {
                case CommSpec.COMM_MSG_QUIT:
                    disconnectHost();
                    stopThread();
                    break;

                case CommSpec.COMM_MSG_STOP:
                    disconnectHost();
                    break;

                // Plain exchange: prepareRequest adds the 14-byte header, and the reply's first
                // two bytes are dropped into XML only when bytes were received.
                case CommSpec.COMM_MSG_EXCHANGE:
                	byte[] bRData = (byte[])msg.obj;
                    bRData = prepareRequest(bRData);
                    commResultMsg = exchangeHost(bRData);
                    if (commResultMsg.Bytes != null)
                        prepareResponse(commResultMsg);
                    sendResultMessage(commResultMsg);
                    break;

                // If prepareEncryptedRequest returns null (no init key, key generation failure or
                // encryption failure), getRequest also yields null and the result code becomes
                // COMM_ERR_PREP_REQ.
                case CommSpec.COMM_MSG_EXCHANGE_ENCRYPTED:
		            bRData = (byte[])msg.obj;

                    bRData = prepareEncryptedRequest(bRData);
                    commResultMsg = exchangeHost(bRData);
                    if (commResultMsg.Bytes != null)
                        prepareEncryptedResponse(commResultMsg);
                    sendResultMessage(commResultMsg);
                    break;

                // The payload is sent without a header and the whole reply becomes XML; the host
                // list and socket type still follow m_commConfig.isSslEnabled, not the message
                // kind.
                case CommSpec.COMM_MSG_EXCHANGE_SSL:
                    bRData = (byte[])msg.obj;
                    commResultMsg = exchangeHost(bRData);
                    if (commResultMsg.Bytes != null) {
                        try {
                            commResultMsg.XML = new String(commResultMsg.Bytes, "UTF8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    sendResultMessage(commResultMsg);
                    break;

                default:
                    break;
            }
        }
    }  // CommHandler class end

    public CommThread() {
    }

    /**
     * Returns null until run has executed getHandlerInstance(true), so callers must wait for the
     * thread to start before posting messages.
     */
    public CommHandler getHandler() {
        return getHandlerInstance(false);
    }

    /**
     * Synchronized so a handler created on the communication thread is seen by other threads
     * calling getHandler.
     */
    synchronized private CommHandler getHandlerInstance(boolean bCreate) {
        if (bCreate) {
            m_commHandler = new CommHandler();
        }
        return m_commHandler;
    }

    /**
     * The config is read on the communication thread by exchangeHost, connectHost,
     * prepareEncryptedRequest and sendResultMessage, so it must be set before the first exchange
     * message is handled.
     */
    public void setConfig(CommConfig commConfig) {
        m_commConfig = commConfig;
    }

    @Override
    public void run() {

        LogUtils.LogStringD("Communication thread starting");

        // Must precede getHandlerInstance(true), because the no-argument Handler constructor binds
        // to the calling thread's looper.
        Looper.prepare();

        this.getHandlerInstance(true);
        
        LogUtils.LogStringD("Communication thread run successfully");

        // Blocks here, dispatching messages to CommHandler, until stopThread quits the looper.
        Looper.loop();
    }

    /**
     * The result code moves from COMM_ERR_EXCHANGE to COMM_ERR_PREP_REQ when framing fails, then
     * to COMM_ERR_CONNECT while hosts are tried; the first successful connection returns
     * exchangeData's result. With no hosts configured the loop is skipped and COMM_ERR_CONNECT is
     * returned.
     */
    private CommResultMsg exchangeHost(byte[] bRData) {
    	CommResultMsg commResultMsg = new CommResultMsg();
        commResultMsg.Code = CommSpec.COMM_ERR_EXCHANGE;

        try {
            if (null != m_commHandler) {
                m_commHandler.cancelIdleTimer();
            }
        }
        catch (Exception e) {
            LogUtils.LogException(e);
        }

        LogUtils.LogStringT("Request: %s", bRData == null ? "null" : new String(bRData));
        bRData = CommUtils.getRequest(bRData);

        // Check data
        if (null == bRData) {
            commResultMsg.Code = CommSpec.COMM_ERR_PREP_REQ;
            return commResultMsg;
        }

        // Get hosts configuration
        HostAddrs hosts = null;

        // m_commConfig must be non-null here; it picks both the host list and, in connectHost, the
        // socket type.
        LogUtils.LogStringD("Exchange host, SSL state: %s", m_commConfig.isSslEnabled());

        if (! m_commConfig.isSslEnabled()) {
            hosts = m_commConfig.getHosts();
        } else {
            hosts = m_commConfig.getSslHosts();
        }
        
        // Connect 
        commResultMsg.Code = CommSpec.COMM_ERR_CONNECT;

        for (int i = 0; i < hosts.getCount(); i++) {
            // Each host is tried at most once per call, starting from the list's current cursor,
            // and the cursor only advances on failure; e.g. with 3 hosts and cursor 1, host 1
            // fails, host 2 succeeds, and the next call starts at host 2.
            LogUtils.LogStringI("Connecting to %d host", i+1);
            // Try to connect
            if (true == (this.connectHost(hosts.getLastHost(), hosts.getLastPort())) ) {
                // The finally closes the socket even if exchangeData throws, so no connection
                // outlives its exchange.
                try {
                    // connect ok, execute && get result
                    commResultMsg = exchangeData(bRData);
                } finally {
	                // after execution disconnect
	                disconnectHost();
                }
                return commResultMsg;
            }
            else {
                // connect failed, next host
                hosts.nextHost();
            }
        }  // for end

        // all hosts try' to connect failed
        
        return commResultMsg;
    }

    /**
     * Returns true with m_socket connected; otherwise makes up to CONNECT_COUNT attempts with a
     * fresh socket each time, sleeping one second after every failure including the last. In SSL
     * mode a missing socket factory returns false before any attempt.
     */
    private boolean connectHost(String Host, int Port) {
        int iCount = 0;
        SSLSocketFactory sslSocketFactory = null;
        boolean bResult = false;
    	
        LogUtils.LogStringD("Connect to: " + Host + ": " + Port);
        
        try {
	        
	        if (m_commConfig.isSslEnabled()) {
	            sslSocketFactory = m_commConfig.getSocketFactory();
	            if (null == sslSocketFactory) {
	                return false;
	            }
	        }
	
	        do {
	            try {

	                if (! m_commConfig.isSslEnabled()) {
	                    // Timeout and buffer size are set before connect so they already apply to
	                    // the first read and write.
	                    m_socket = new Socket();
		                m_socket.setSoTimeout(READ_TIMEOUT);
		                m_socket.setSendBufferSize(SOCKET_BUFFER_SIZE);
	                    m_socket.connect(new InetSocketAddress(Host, Port), CONNECT_TIMEOUT);
	                } else {
                        SSLSocket sslSocket =
                                (SSLSocket) sslSocketFactory.createSocket();
                        // Only TLS 1.2 is enabled, so a host offering no TLS 1.2 fails the
                        // handshake and counts as a failed attempt.
                        sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
                        sslSocket.setTcpNoDelay(true);
                        sslSocket.setSoTimeout(READ_TIMEOUT);
                        sslSocket.setKeepAlive(false);
                        sslSocket.setSendBufferSize(SOCKET_BUFFER_SIZE);
                        sslSocket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
                        sslSocket.setUseClientMode(true);
                        sslSocket.setNeedClientAuth(true);
                        sslSocket.setEnableSessionCreation(true);
                        // The host's certificate must be issued for the name or address connected to
                        SSLParameters sslParams = sslSocket.getSSLParameters();
                        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                        sslSocket.setSSLParameters(sslParams);

                        sslSocket.connect(new InetSocketAddress(Host, Port), CONNECT_TIMEOUT);

                        // Handshaking here makes certificate and host name failures surface as a
                        // connect failure that triggers a retry or the next host, instead of an
                        // error on the first write.
                        sslSocket.startHandshake();
                        // Assigned only after the handshake succeeds, so a failed SSL attempt
                        // never leaves a socket in m_socket.
                        m_socket = sslSocket;
	                }
	
	                bResult = true;
	                break;
	            } catch (Exception connEx) {
	                LogUtils.LogException(connEx);
	                // connection error, and until try exist
	                iCount++;
	                try {
	                    Thread.sleep(SLEEP_TIMER);
	                } catch (Exception sleepEx) {
	                    LogUtils.LogException(sleepEx);
	                }
	            } // try/catch connect end
	        } while (iCount < CONNECT_COUNT);

        }
        catch (Exception e) {
        	LogUtils.LogException(e);
        }
        
        return bResult;
    }

    /**
     * Starts as COMM_OK. A failed send sets COMM_ERR_SEND_DATA but a receive is still attempted;
     * if nothing arrives, the code becomes COMM_ERR_RECV_DATA instead. Bytes is non-null only when
     * a full reply was read.
     */
    private CommResultMsg exchangeData(byte[] bRData) {
    	CommResultMsg commResultMsg = new CommResultMsg();
    	
        commResultMsg.Code = CommSpec.COMM_OK;

        // send request
        if (! sendData(bRData)) {
            commResultMsg.Code = CommSpec.COMM_ERR_SEND_DATA; 
        } 

        // recv result
        commResultMsg.Bytes = recvData();
        // check recv
        if (null == commResultMsg.Bytes) {
        	commResultMsg.Code = CommSpec.COMM_ERR_RECV_DATA;
        }
        
        if (commResultMsg.Bytes != null) {
            LogUtils.LogStringT("Result: %s", new String(commResultMsg.Bytes));
        }

        return commResultMsg;
    }

    /**
     * Returns true only when every chunk was written and flushed; any exception is logged and
     * gives false.
     */
    private boolean sendData(byte[] bRData) {
        boolean bResult = false;

        try {
            DataOutputStream outstream = new DataOutputStream(m_socket.getOutputStream());

            // Write in chunks; a small tail is sent together with the last chunk
            int i = 0;
            int iLength = 0;

            do {
                // Example: a 9000-byte payload leaves 9000 > 4128, so 4096 are sent; the remaining
                // 4904 > 4128, so another 4096; the final 808 go in one write.
                if ((bRData.length - i) <= (TRANSFER_LENGTH + DELTA_LENGTH))  {
                    iLength = bRData.length - i;
                } else {
                    iLength = TRANSFER_LENGTH;
                }

                outstream.write(bRData, i, iLength);
                i += iLength;
                outstream.flush();

            } while (i < bRData.length);

            // size() counts the bytes written through this wrapper during this call.
            LogUtils.LogStringD("Send data len: %d, written: %d",
                    bRData.length, outstream.size());
            bResult = true;
        } catch (Exception e) {
            LogUtils.LogException(e);
        }

        return bResult;
    }

    /**
     * Loops because one read may return fewer bytes than asked; a result of 0 or -1 (end of
     * stream) throws. A length of 0 makes the first read return 0 and so also throws.
     */
    private byte[] readBytes(DataInputStream ins, int length) throws Exception {
        byte[] packetBytes = new byte[length];
        int readLen = 0;

        do {
            int readResult = ins.read(packetBytes, readLen, length - readLen);
            if (readResult <= 0) {
                throw new Exception("Socket read result error [size:" + String.valueOf(length) + ", readLen: " + String.valueOf(readLen) + ", readResult:" + String.valueOf(readResult) + ")");
            }
            readLen += readResult;
        } while (readLen < length);

        LogUtils.LogStringD("Recv data, len: %d", packetBytes.length);
        return packetBytes;
    }

    /**
     * The reply is a 4-byte length in CommUtils' byte order followed by that many bytes. Any
     * failure (timeout, closed stream, oversize) is logged and returns null.
     */
    private byte[] recvData() {
        byte[] result = null;

        try {
            DataInputStream instream = new DataInputStream(m_socket.getInputStream());

            byte[] lengthBytes = readBytes(instream, 4);
            int packetLength = CommUtils.getLengthFromBytes(lengthBytes);

            LogUtils.LogStringD("Packet lengt: %d", packetLength);

            // A prefix whose top byte is 0x80 or more decodes as negative, passes this check and
            // then fails at array allocation in readBytes, which is caught here as well.
            if (packetLength > MAX_PACKET_LENGTH) {
                throw new Exception("Error. Packet length too big (" + String.valueOf(packetLength) + ")");
            }

            result = readBytes(instream, packetLength);
        } catch (Exception e) {
            LogUtils.LogException(e);
        }

        return result;
    }

    /**
     * Does nothing but log when no socket is open; m_socket is cleared even if close throws.
     */
    private void disconnectHost() {
        try {
            LogUtils.LogStringD("disconnectHost (%s)",
                    m_socket == null ? "null" : String.valueOf(m_socket.hashCode()));
            if (null != m_socket) {
                m_socket.close();
            }
        } catch (Exception e) {
            LogUtils.LogException(e);
        }
        m_socket = null;
    }

    /**
     * Builds [4-byte session key length][session public key encoding][whole request], RSA-encrypts
     * it with the configured init key, and prefixes [2][PACKET_TYPE_CLOSE][8-byte serial]. Say the
     * key encoding is 162 bytes and the request 100: the plaintext is 266 bytes, encrypted block
     * by block by encryptRsa. Returns null when no init key is configured or key generation fails.
     */
    private byte[] prepareEncryptedRequest(byte[] bRequest) {
        byte[] bAsymmetricCryptogram = null;

        LogUtils.LogStringD("Encrypted request: %s", new String(bRequest));

        PublicKey initPubKey = m_commConfig.getInitKey();
        boolean bCreateKeys = false;

        if (null != initPubKey) {
            bCreateKeys = this.generateSessionKeys();

            if (bCreateKeys) {
                byte[] bPublicKey = m_sessionKeys.getPublic().getEncoded();

                // Add session key length and bytes
                int iBaseData = 2 + 4 + bPublicKey.length;  // send type + key len + session key bytes

                // The request is not stripped: iBaseData - 2 = 4 + key length, which is exactly
                // the size of the prefix, so the whole request follows the key.
                byte[] bBaseData = new byte[bRequest.length + iBaseData - 2];  //without first 2 bytes

                byte[] bPublicKeyLength = CommUtils.getBytesFromLength(bPublicKey.length);

                System.arraycopy(bPublicKeyLength, 0, bBaseData, 0, bPublicKeyLength.length);
                System.arraycopy(bPublicKey, 0, bBaseData, 4, bPublicKey.length);
                System.arraycopy(bRequest, 0, bBaseData, iBaseData - 2, bRequest.length);

                // encrypt
                try {
                    bAsymmetricCryptogram = CommUtils.encryptRsa(bBaseData, initPubKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // The header here is 10 bytes (type pair plus 8 serial bytes), and getSerial must
                // return at least 8 bytes.
                byte[] bData = new byte[bAsymmetricCryptogram.length + 2 + 8];

                // type
                bData[0] = 2;
                bData[1] = CommUtils.PACKET_TYPE_CLOSE;

                // serial
                System.arraycopy(m_commConfig.getSerial(), 0, bData, 2, 8);
                // data
                System.arraycopy(bAsymmetricCryptogram, 0,
                        bData, 2 + 8, bAsymmetricCryptogram.length);

                return bData;
            }
        }

        return bAsymmetricCryptogram;
    }

    /**
     * Header is 14 bytes: byte 0 = 2, byte 1 = PACKET_TYPE_OPEN, bytes 2–13 zero. A 20-byte
     * request becomes 34 bytes, and getRequest then adds a length prefix of 34 for 38 bytes on the
     * wire.
     */
    private byte[] prepareRequest(byte[] bRequest) {
        byte[] bData = new byte[14 + bRequest.length];
        Arrays.fill(bData,(byte)0);

        // type
        bData[0] = 2;
        bData[1] = CommUtils.PACKET_TYPE_OPEN;
        // data after the zero-filled header
        System.arraycopy(bRequest, 0, bData, 14, bRequest.length);

        return bData;
    }

    /**
     * Drops the reply's first two bytes and RSA-decrypts the rest with the session private key
     * into UTF-8 XML. A reply shorter than two bytes, a missing key pair, or a null from
     * decryptRsa (which makes the String constructor throw) all set COMM_ERR_PREP_RESP.
     */
    private void prepareEncryptedResponse(CommResultMsg commResultMsg)
    {
        try
        {
            byte[] bAsymmetricCryptogram = commResultMsg.Bytes;

            byte[] bSymmetricKey = new byte[bAsymmetricCryptogram.length - 2];

            System.arraycopy(bAsymmetricCryptogram, 2,
                    bSymmetricKey, 0, bAsymmetricCryptogram.length - 2);

            byte[] bSymmetricCryptogram = CommUtils.decryptRsa(bSymmetricKey, m_sessionKeys.getPrivate());
            commResultMsg.XML = new String(bSymmetricCryptogram, "UTF8");

            LogUtils.LogStringD("Decrypted result: %s", commResultMsg.XML);
        }
        catch (Exception e)
        {
            commResultMsg.Code = CommSpec.COMM_ERR_PREP_RESP;
        }
    }

    private void prepareResponse(CommResultMsg commResultMsg)
    {
        try {
            // A reply of fewer than two bytes gives a negative size, which throws and sets
            // COMM_ERR_PREP_RESP; exactly two bytes gives empty XML.
            byte[] bData = new byte[commResultMsg.Bytes.length - 2];
                                           // without first 2 bytes
            System.arraycopy(commResultMsg.Bytes, 2, bData, 0, bData.length);

            commResultMsg.XML = new String(bData, "UTF8");
        } catch (Exception e){
            commResultMsg.Code = CommSpec.COMM_ERR_PREP_RESP;
        }
    }

    /**
     * Replaces m_sessionKeys on success and leaves the previous pair on failure; returns false if
     * CommUtils.genSessionKeys throws.
     */
    public boolean generateSessionKeys()
    {
        boolean bResult = false;
        try {
            m_sessionKeys = CommUtils.genSessionKeys();
            bResult = true;
        } catch (Exception e) {
            LogUtils.LogException(e);
        }

        return bResult;
    }
    
    /**
     * The reply always uses what = COMM_MSG_EXCHANGE, whichever exchange kind produced it; the
     * config's done handler must be non-null.
     */
    private void sendResultMessage(CommResultMsg commResultMsg) {
        Message rspMsg = Message.obtain();
        rspMsg.what = CommSpec.COMM_MSG_EXCHANGE;
        rspMsg.obj = commResultMsg;
        m_commConfig.getDoneHandler().sendMessage(rspMsg);
    }

}
