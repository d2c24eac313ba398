/*
 * Drives CommSession end to end against a HostStandIn loopback server and against small raw
 * sockets, under Robolectric so that app resources and the main looper are available. setUp
 * registers a callback that records each result code and answer. exchange() sends one message and
 * then idles the main looper until that callback has set a code. The main test depends on its
 * order: a plain activation yields the terminal id, the host's SMS code for that terminal
 * registers it over the encrypted channel, and the returned certificate material then opens TLS.
 * The other tests check the codes for short answers and a dead port, and CommUtils' framing, RSA
 * and field helpers.
 */
package mdd.irbis.mpos.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Arrays;

import irbis.host.HostStandIn;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.mpos.appPay.IrbisStatus;
import mdd.irbis.mpos.appPay.IrbisXml;
import mdd.irbis.mpos.appPayI0.R;

@RunWith(RobolectricTestRunner.class)
public class CommTest {

    private HostStandIn m_host;
    private final CommSession m_session = new CommSession();
    private final IrbisXml m_xml = new IrbisXml();
    private final IrbisStatus m_status = new IrbisStatus();
    /**
     * Written by the exchange callback; exchange() presets it to 1 and waits for any other value.
     */
    private int m_code;
    private String m_answer;

    @Before
    public void setUp() throws Exception {
        ResUtils.initResources(RuntimeEnvironment.getApplication());
        m_host = new HostStandIn();
        // The session reports every finished exchange here, with or without an answer, so a
        // failure shows up as its code with a null xml.
        m_session.setOnExchange((code, xml) -> {
            m_code = code;
            m_answer = xml;
        });
    }

    @After
    public void tearDown() throws Exception {
        // The session is stopped before the host is closed; closing the host sets its closed flag
        // and closes both server sockets, which ends their accept threads.
        m_session.sendQuitMessage();
        m_host.close();
    }

    private String exchange(String xml, int type) throws Exception {
        // 1 marks an exchange still in flight; the wait below ends as soon as the callback stores
        // a different code.
        m_code = 1;
        assertTrue(m_session.sendDataMessage(xml, type));
        // At most 1500 rounds of about 10 ms, roughly 15 s. Each round runs what is queued on
        // Robolectric's main looper and then yields the thread.
        for (int i = 0; i < 1500 && m_code == 1; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return m_answer;
    }

    private byte[] initCertificate() throws Exception {
        // Reads the raw resource irbis_init_v1 whole. The session needs these bytes, through
        // setInitData, before it can send COMM_MSG_EXCHANGE_ENCRYPTED.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.irbis_init_v1)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void plainAndEncryptedExchangesThenTlsMaterial() throws Exception {
        // The plain, unencrypted port of the host.
        m_session.addHost("127.0.0.1", m_host.getPort());
        // A fresh host per test numbers terminals from terminals.size() + 1, so this first
        // activation gets T0000001.
        String active = exchange(m_xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE);
        assertEquals(CommSpec.COMM_OK, m_code);
        m_xml.procActiveRs(active, m_status);
        // The host returns the id in the response header as RouteInf/TerminalId, so it is read
        // from MsgHeadResponse.
        String terminalId = m_xml.getXPathElement("/Irbis/IrbisSvcResponse/IrbisActiveResponse/MsgHeadResponse/RouteInf/TerminalId");
        m_xml.setSourceId(terminalId);

        assertTrue(m_session.setInitData(initCertificate()));
        // Takes the six-digit code straight from the host's terminal record instead of from its
        // smsOutbox.
        String sms = m_host.getTerminal(terminalId).smsCode;
        // The host checks the code, stores the SHA-256 of "Mpos7Secure" and returns a client
        // certificate whose private key is encrypted under a key derived from that same password.
        String register = exchange(m_xml.getRegisterRq(sms, "Mpos7Secure"), CommSpec.COMM_MSG_EXCHANGE_ENCRYPTED);
        m_xml.procRegisterRs(register, m_status);
        String content = m_xml.getXPathElement("/Irbis/IrbisSvcResponse/IrbisRegisterResponse/CertificateData/CertificateDataContent");

        // The content holds base64 fields laid out as [length 4][type 1][data]: client
        // certificate, encrypted private key and CA certificate.
        String nodeKs = CommUtils.getNodeKsData(content, "Mpos7Secure");
        String trust = CommUtils.getTrustData(content);
        assertNotNull(nodeKs);
        assertNull("the key does not open under another password", CommUtils.getNodeKsData(content, "Other7Pass"));

        CommConfig config = new CommConfig();
        // A wrong password must fail and leave no socket factory behind.
        assertFalse(config.installSslData(nodeKs, "Other7Pass", trust));
        assertNull(config.getSocketFactory());
        // A base64 value that is not the host's CA certificate is refused as trust data.
        assertFalse(config.installSslData(nodeKs, "Mpos7Secure", "bm90IGEgY2VydA=="));
        assertTrue(config.installSslData(nodeKs, "Mpos7Secure", trust));
        assertNotNull(config.getSocketFactory());
        // The node certificate is signed by the host's CA, whose subject is this name.
        assertEquals("CN=Host stand-in CA", config.getCertInfo(CommConfig.CertInfoType.CRT_INFO_NODE_ISSUER));
        // With the host's default validity of 365 days, the test expects no renewal to be needed
        // yet.
        assertFalse(config.requiredUpdateCertificate());

        // Over TLS the host's certificate must name the host connected to: it names 127.0.0.1.
        assertTrue(m_session.installSslData(nodeKs, "Mpos7Secure", trust));
        m_session.setSslEnable(true);
        m_session.addSslHost("localhost", m_host.getSslPort());
        assertNull(exchange(m_xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE_SSL));
        assertEquals(CommSpec.COMM_ERR_CONNECT, m_code);
        m_session.clearHosts(true);
        m_session.addSslHost("127.0.0.1", m_host.getSslPort());
        assertNotNull(exchange(m_xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE_SSL));
        assertEquals(CommSpec.COMM_OK, m_code);
    }

    @Test
    public void shortOrUnreadableAnswersAreErrors() throws Exception {
        // A raw server with a backlog of 5 on loopback. It gives the session a well-framed but
        // useless answer.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread answers = new Thread(() -> {
                // Two rounds: one for the plain exchange and one for the encrypted one.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        // Consumes the length-prefixed request whole before answering.
                        in.readFully(new byte[in.readInt()]);
                        // Bytes 0,0,0,1 frame a one-byte body. That body is too short for the
                        // two-byte type header a host answer starts with, so the session cannot
                        // prepare a response.
                        socket.getOutputStream().write(new byte[]{0, 0, 0, 1, 2});
                    } catch (Exception e) {
                        // Any failure, including accept failing when the server closes at the end
                        // of the test, just ends this thread.
                        return;
                    }
                }
            });
            answers.start();
            m_session.addHost("127.0.0.1", server.getLocalPort());
            assertNull(exchange(m_xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE));
            assertEquals(CommSpec.COMM_ERR_PREP_RESP, m_code);
            assertTrue(m_session.setInitData(initCertificate()));
            assertNull(exchange(m_xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE_ENCRYPTED));
            assertEquals(CommSpec.COMM_ERR_PREP_RESP, m_code);
        }
    }

    @Test
    public void deadHostGivesConnectError() throws Exception {
        int port;
        // Takes a free port and closes it again, so that nothing is listening there when the
        // session connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        m_session.addHost("127.0.0.1", port);
        assertNull(exchange(m_xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE));
        assertEquals(CommSpec.COMM_ERR_CONNECT, m_code);
    }

    @Test
    public void lengthFramingAndRsaBlocks() throws Exception {
        // Lengths are four big-endian bytes: 0x01020304 becomes 1,2,3,4.
        byte[] length = CommUtils.getBytesFromLength(0x01020304);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, length);
        assertEquals(0x01020304, CommUtils.getLengthFromBytes(length));
        // Fewer than four bytes give a length of 0.
        assertEquals(0, CommUtils.getLengthFromBytes(new byte[]{1, 2}));
        // A request is its length prefix followed by the body: two bytes become 0,0,0,2,7,8.
        assertArrayEquals(new byte[]{0, 0, 0, 2, 7, 8}, CommUtils.getRequest(new byte[]{7, 8}));
        assertNull(CommUtils.getRequest(null));

        KeyPair keys = CommUtils.genSessionKeys();
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        byte[] encrypted = CommUtils.encryptRsa(data, keys.getPublic());
        // This matches a 128-byte modulus with PKCS#1 blocks of 117 clear bytes each: 117 + 117 +
        // 66 = 300, so three blocks.
        assertEquals(3 * 128, encrypted.length);
        assertArrayEquals(data, CommUtils.decryptRsa(encrypted, keys.getPrivate()));

        // Two fields in the layout the host writes: length 2, type 3, bytes 9,9; then length 1,
        // type 1, byte 5. No field has type 2, so that lookup gives null.
        byte[] material = {0, 0, 0, 2, 3, 9, 9, 0, 0, 0, 1, 1, 5};
        assertArrayEquals(new byte[]{5}, CommUtils.getFieldCrtMaterial(material, (byte) 1));
        assertArrayEquals(new byte[]{9, 9}, CommUtils.getFieldCrtMaterial(material, (byte) 3));
        assertNull(CommUtils.getFieldCrtMaterial(material, (byte) 2));
    }
}
