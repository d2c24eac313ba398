/*
 * Holds the settings for one connection: the plain and TLS host lists, an SSL flag, a TLS context
 * and an initial public key whose certificate serial is packed into 8 bytes. getSocketFactory
 * returns a factory only after installSslData or installInjectSslData succeeds, and each of these
 * resets the context to null before it starts. The certificate expiry dates that installSslData
 * reads feed getCertInfo and requiredUpdateCertificate. Exchange results posted to the static done
 * handler go to the static listener, which all instances share.
 */
package mdd.irbis.mpos.comm;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import mdd.irbis.libs.droid.utils.ExtStorageUtils;
import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.utils.DateTimeUtils;

public class CommConfig
{
    /**
     * Alias under which the client key store must hold the client certificate; installSslData
     * reads its expiry date and issuer.
     */
    private static final String g_szNodeCertAlias = "mca_client";
    /**
     * Alias of the single trusted certificate placed in the in-memory trust store.
     */
    private static final String g_szTrustCertAlias = "mca_trust";

    private HostAddrs m_Hosts = new HostAddrs();
    private HostAddrs m_SslHosts = new HostAddrs();
    /**
     * Null until an install method succeeds. Each install sets it back to null first, so a failed
     * install leaves no TLS context.
     */
    private SSLContext m_sslContext = null;
    private boolean m_sslEnabled = false;
    private PublicKey m_initPubKey = null;
    /**
     * Null until setInitKey succeeds. A later failed call clears m_initPubKey but leaves this
     * array as it was.
     */
    private byte m_PubKeySerial[];
    /**
     * "<?>" is what getCertInfo returns until installSslData reads the real date.
     */
    private String m_trustDate = "<?>";
    /**
     * Null until installSslData reads it. requiredUpdateCertificate returns false while this or
     * m_certNodeDate is null.
     */
    private Date m_certTrustDate;
    private String m_nodeDate = "<?>";
    private String m_nodeIssuer = "<?>";
    private Date m_certNodeDate;
    /**
     * Static, so a listener set through any instance replaces the one used by every instance and
     * by the shared done handler.
     */
    private static CommSpec.OnMsgExchDone m_onMsgExchDone = null;

    public byte[] getSerial() { return m_PubKeySerial; }

    public HostAddrs getHosts() { return m_Hosts; }

    public HostAddrs getSslHosts() { return m_SslHosts; }

    public SSLSocketFactory getSocketFactory()
    {
        return m_sslContext == null? null: m_sslContext.getSocketFactory();
    }

    /**
     * Decodes nodeData as a Base64 key store of the default type, opened with password, and
     * trustData as a Base64 X.509 certificate. It then builds a TLS context from the client keys
     * and that one trusted certificate. Any exception is logged and gives false with no context; a
     * missing alias ends up here too, through a null certificate. Date and issuer fields set
     * before the failure keep their new values.
     */
    public boolean installSslData(String nodeData, String password, String trustData)
    {
        try {
            m_sslContext = null;
            KeyStore ksPrivate = KeyStore.getInstance(KeyStore.getDefaultType());
            KeyStore ksTrust = KeyStore.getInstance(KeyStore.getDefaultType());
            byte nodeKsBytes[] = Base64.decode(nodeData.getBytes(), Base64.DEFAULT);
            byte trustCrtBytes[] = Base64.decode(trustData.getBytes(), Base64.DEFAULT);
            ksPrivate.load(new ByteArrayInputStream(nodeKsBytes), password.toCharArray());
            if (ksPrivate.getCertificate(g_szNodeCertAlias).getType().equals("X.509"))
            {
                m_nodeDate = DateTimeUtils.getDateTimeString(
                        ((X509Certificate) ksPrivate.getCertificate(g_szNodeCertAlias)).getNotAfter(),
                        "yyyy-MM-dd");
                m_certNodeDate = ((X509Certificate) ksPrivate.getCertificate(g_szNodeCertAlias)).getNotAfter();
                m_nodeIssuer = ((X509Certificate) ksPrivate.getCertificate(g_szNodeCertAlias)).getIssuerX500Principal().getName();
            }
            // Loading from a null stream creates an empty store, which then holds only the trusted
            // certificate.
            ksTrust.load(null, null);
            CertificateFactory crtFactory = CertificateFactory.getInstance("X509");
            ksTrust.setCertificateEntry(g_szTrustCertAlias, crtFactory.generateCertificate(
                    new ByteArrayInputStream(trustCrtBytes)));
            if (ksTrust.getCertificate(g_szTrustCertAlias).getType().equals("X.509"))
            {
                m_trustDate = DateTimeUtils.getDateTimeString(
                        ((X509Certificate) ksTrust.getCertificate(g_szTrustCertAlias)).getNotAfter(),
                        "yyyy-MM-dd");
                m_certTrustDate = ((X509Certificate) ksTrust.getCertificate(g_szTrustCertAlias)).getNotAfter();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the private key, so the key entry must use the same
            // password.
            kmf.init(ksPrivate, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ksTrust);
            m_sslContext = SSLContext.getInstance("TLS");
            // Passing null for the random source makes the context use the default one.
            m_sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        catch (Exception e) {
            LogUtils.LogException(e);
            return false;
        }
        return true;
    }

    /**
     * Builds the same kind of TLS context from files: a PKCS12 client store and an X.509
     * certificate, both at paths resolved by ExtStorageUtils.getSDPath. No dates or issuer are
     * read here, so getCertInfo and requiredUpdateCertificate keep whatever values they had
     * before.
     */
    public boolean installInjectSslData(String ownCrtPath, String trustCrtPath, String passPhrase)
    {
        try {
            m_sslContext = null;
            KeyStore ksOwn = KeyStore.getInstance("PKCS12");
            KeyStore ksTrust = KeyStore.getInstance(KeyStore.getDefaultType());
            String sdOwnPath = ExtStorageUtils.getSDPath(ownCrtPath);
            String sdTrustPath = ExtStorageUtils.getSDPath(trustCrtPath);
            ksOwn.load(new FileInputStream(sdOwnPath), passPhrase.toCharArray());
            ksTrust.load(null, null);
            CertificateFactory crtFactory = CertificateFactory.getInstance("X509");
            ksTrust.setCertificateEntry(g_szTrustCertAlias, crtFactory.generateCertificate(
                    new FileInputStream(sdTrustPath)));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ksOwn, passPhrase.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ksTrust);
            m_sslContext = SSLContext.getInstance("TLS");
            m_sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        catch (Exception e) {
            LogUtils.LogException(e);
            return false;
        }
        return true;
    }

    public boolean isSslEnabled() { return m_sslEnabled; }

    public void setSslEnabled(boolean sslEnabled)
    {
        // The hash code is logged so that entries from different instances can be told apart.
        LogUtils.LogStringD("setSslEnabled: %s -> %s [%d]", m_sslEnabled, sslEnabled, hashCode());
        m_sslEnabled = sslEnabled;
    }

    public void setOnMsgExchange(CommSpec.OnMsgExchDone onMsgExchDone) { m_onMsgExchDone = onMsgExchDone; }

    public Handler getDoneHandler() { return m_doneHandler; }

    /**
     * Parses keyBytes as an X.509 certificate, keeps its public key and writes its serial number
     * into 8 bytes, most significant first. For example, serial 0x0102 becomes
     * {0,0,0,0,0,0,0x01,0x02}. longValue keeps only the low 64 bits of a longer serial. On any
     * exception the key is set to null and the method returns false.
     */
    public boolean setInitKey(byte keyBytes[])
    {
        try {
            CertificateFactory crtFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cf = (X509Certificate)crtFactory.generateCertificate(new ByteArrayInputStream(keyBytes));

            m_initPubKey = cf.getPublicKey();
            m_PubKeySerial = new byte[8];
            setLengthToBytes(cf.getSerialNumber().longValue(), m_PubKeySerial, 0, 8);
        }
        catch (Exception e) {
            m_initPubKey = null;
            LogUtils.LogException(e);
            return false;
        }
        return true;
    }

    // Certificates expiring within two weeks need to be updated
    private static long UPDATE_CERT = 1000 * 60 * 60 * 24 * 14;
    /**
     * When true, the most significant byte is written first, e.g. 0x0102 in 2
     * bytes gives {0x01, 0x02}.
     */
    private static boolean BIG_ENDIAN_ORDER = true;

    // Writes the lowest btLen bytes of length into buffer at startPos
    private void setLengthToBytes(long length, byte buffer[], int startPos, int btLen)
    {
        // Writes nothing and throws nothing when buffer is null, when btLen is over 8, or when
        // fewer than btLen bytes remain after startPos.
        if ((buffer != null) && (btLen <= 8) && ((buffer.length - startPos) >= btLen)) {
            for (int i = 0; i < btLen; i++) {
                // Trace for length 0x0102 with btLen 2: at i=0 the byte 0x02 goes to startPos+1,
                // and at i=1 the byte 0x01 goes to startPos.
                int vShift = (i * 8);
                long lShift = (length >> vShift) & 0xFF;
                buffer[BIG_ENDIAN_ORDER ?
                        (startPos + (btLen - 1) - i) : (startPos + i)] = (byte) lShift;
            }
        }
    }

    public PublicKey getInitKey()
    {
        return m_initPubKey;
    }

    public static enum CertInfoType { CRT_INFO_TRUST_DATE, CRT_INFO_NODE_DATE, CRT_INFO_NODE_ISSUER };

    public String getCertInfo(CertInfoType ciType)
    {
        // Unknown or null types yield "<?>", as do fields not yet set.
        return ciType == CertInfoType.CRT_INFO_TRUST_DATE? m_trustDate:
                (ciType == CertInfoType.CRT_INFO_NODE_DATE? m_nodeDate:
                        (ciType == CertInfoType.CRT_INFO_NODE_ISSUER? m_nodeIssuer: "<?>"));
    }

    public boolean requiredUpdateCertificate()
    {
        // False while installSslData has not set both dates; true also once a certificate has
        // expired.
        if (m_certNodeDate == null || m_certTrustDate == null)
            return false;
        Date currentDate = new Date();

        // Compares the milliseconds left before each expiry with 14 days (1,209,600,000 ms). For a
        // node certificate expiring in 10 days, 864,000,000 is below that limit, so the result is
        // true.
        return (((m_certNodeDate.getTime() - currentDate.getTime()) < UPDATE_CERT) ||
                ((m_certTrustDate.getTime() - currentDate.getTime()) < UPDATE_CERT));
    }

    /**
     * A Handler built without arguments binds to the Looper of the thread that runs CommConfig's
     * static initialisation, so handleMessage runs on that thread.
     */
    private static Handler m_doneHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Every message must carry a CommResultMsg in obj; any other object makes this cast
            // throw.
            CommResultMsg msgData = (CommResultMsg)msg.obj;

            // The listener is read when the message is handled, so the one set most recently gets
            // the result. With no listener set, the result is dropped.
            if (m_onMsgExchDone != null)
                m_onMsgExchDone.onExchangeDone(msgData.Code, msgData.XML);
        }
    };

}
