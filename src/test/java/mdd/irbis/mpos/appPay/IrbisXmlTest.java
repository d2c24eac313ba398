/*
 * Checks how IrbisXml builds service requests and how it checks service responses, under
 * Robolectric. Each request is parsed back with XmlOutParser and its fields are read by path. Each
 * response is built by the response helper around the RqId read from a real request, so the id
 * check passes unless a test puts in another id. Failures come out as IrbisException; expectError
 * reaches it through the RuntimeException that wrap adds and compares its module and code. m_xml
 * and m_status are shared by the steps of one test, so request ids and status text carry from one
 * call to the next.
 */
package mdd.irbis.mpos.appPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mdd.irbis.libs.droid.utils.ResUtils;

import mdd.irbis.libs.droid.utils.XmlOutParser;
import mdd.irbis.mpos.errprc.ErrorConst;
import mdd.irbis.mpos.errprc.IrbisException;

@RunWith(RobolectricTestRunner.class)
public class IrbisXmlTest {

    private final IrbisXml m_xml = new IrbisXml();
    private final IrbisStatus m_status = new IrbisStatus();

    @Before
    public void setUp() {
        // Gives ResUtils the Robolectric application before each test, so IrbisXml's resource
        // lookups have a context.
        ResUtils.initResources(RuntimeEnvironment.getApplication());
    }

    private static XmlOutParser parse(String xml) throws Exception {
        XmlOutParser parser = new XmlOutParser();
        parser.setXmlData(xml);
        return parser;
    }

    /**
     * Tries the active, register and config groups in turn and returns the first RqId found, so
     * one helper serves all three request kinds; any other request fails the test.
     */
    private static String rqId(String request) throws Exception {
        XmlOutParser rq = parse(request);
        for (String group : new String[]{"IrbisSvcRequest/IrbisActiveRequest", "IrbisSvcRequest/IrbisRegisterRequest",
                "IrbisSvcRequest/IrbisConfigRequest"}) {
            String id = rq.getXmlValue("/Irbis/" + group + "/MsgHeadRequest/RqId");
            if (id != null)
                return id;
        }
        throw new AssertionError("no RqId");
    }

    /**
     * Builds a service response that echoes rqId, with a fixed server time, status code 5, a host
     * text and terminal T0000001. message chooses the element name, so "Active" gives
     * IrbisActiveResponse, and body goes in after the header.
     */
    private static String response(String message, String rqId, String statusClass, String body) {
        return "<Irbis><IrbisSvcResponse><Irbis" + message + "Response><MsgHeadResponse><RqId>" + rqId
                + "</RqId><ServerDt>2026-12-12T10:15:00</ServerDt><Status><StatusClass>" + statusClass
                + "</StatusClass><StatusCode>5</StatusCode><StatusText>Текст хоста</StatusText></Status>"
                + "<RouteInf><TerminalId>T0000001</TerminalId></RouteInf></MsgHeadResponse>" + body
                + "</Irbis" + message + "Response></IrbisSvcResponse></Irbis>";
    }

    /**
     * proc must throw. The RuntimeException from wrap must carry an IrbisException of the
     * message-processing module with the given code; anything else fails the cast or the asserts.
     */
    private void expectError(Runnable proc, int code) {
        try {
            proc.run();
            fail("expected error " + code);
        } catch (RuntimeException e) {
            IrbisException ie = (IrbisException) e.getCause();
            assertEquals(ErrorConst.TYPE_MSGPRC, ie.getErrorModule());
            assertEquals(code, ie.getErrorCode());
        }
    }

    /**
     * Lets a lambda over an IrbisXml call throw the checked IrbisException.
     */
    private interface Proc {
        void run() throws IrbisException;
    }

    /**
     * Rethrows IrbisException inside a RuntimeException so Proc fits Runnable; expectError gets
     * the original back with getCause.
     */
    private static Runnable wrap(Proc proc) {
        return () -> {
            try {
                proc.run();
            } catch (IrbisException e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void requestsCarryHeadAndTheirFields() throws Exception {
        m_xml.setPhoneNumber("375291234567");
        XmlOutParser active = parse(m_xml.getActiveRq("4520-118", "VI218000417"));
        String head = "/Irbis/IrbisSvcRequest/IrbisActiveRequest/MsgHeadRequest/";
        // Before any terminal id is set, the active request is addressed as INACTIVE; the phone,
        // reader serial and contract id come from the setter and the arguments.
        assertEquals("INACTIVE", active.getXmlValue(head + "RouteInf/TerminalId"));
        assertEquals("375291234567", active.getXmlValue(head + "RouteInf/PhoneNum"));
        assertEquals("VI218000417", active.getXmlValue(head + "ReaderInf/ReaderSerial"));
        assertEquals("2.1.0", active.getXmlValue(head + "AppInf/Ver"));
        assertEquals("4520-118", active.getXmlValue("/Irbis/IrbisSvcRequest/IrbisActiveRequest/ContractId"));

        // Once a source id is set it takes the place of INACTIVE as terminal id, and a register
        // request carries no ReaderInf group.
        m_xml.setSourceId("T0000001");
        XmlOutParser register = parse(m_xml.getRegisterRq("123456", "Mpos7Secure"));
        String body = "/Irbis/IrbisSvcRequest/IrbisRegisterRequest/";
        assertEquals("T0000001", register.getXmlValue(body + "MsgHeadRequest/RouteInf/TerminalId"));
        assertEquals(0, register.getGroupCount(body + "MsgHeadRequest/ReaderInf"));
        assertEquals("123456", register.getXmlValue(body + "ConfirmCode"));
        assertEquals("Mpos7Secure", register.getXmlValue(body + "CertificateRequest/ClientPass"));

        // With false and an empty last argument, the config request holds only the password hash:
        // no certificate request and no EMV config check.
        XmlOutParser config = parse(m_xml.getConfigRq(new IrbisOperation(), "ABCDEF0123456789", false, ""));
        body = "/Irbis/IrbisSvcRequest/IrbisConfigRequest/";
        assertEquals("ABCDEF0123456789", config.getXmlValue(body + "PasswordHash"));
        assertEquals(0, config.getGroupCount(body + "CertificateRequest"));
        assertEquals(0, config.getGroupCount(body + "EMVConfigCheck"));
    }

    @Test
    public void responsesAreCheckedBeforeTheirDataIsRead() throws Exception {
        String id = rqId(m_xml.getActiveRq("4520-118", "VI218000417"));
        // The header's ServerDt 2026-12-12T10:15:00 is stored in the status as 2026-12-12
        // 10:15:00, with a space in place of the T.
        m_xml.procActiveRs(response("Active", id, "Info", ""), m_status);
        assertEquals("2026-12-12 10:15:00", m_status.m_srvTime);

        // A response to another request.
        expectError(wrap(() -> m_xml.procActiveRs(response("Active", "other", "Info", ""), m_status)),
                ErrorConst.ERR_MSGPRC_FAIL_ID);
        // The host's refusal and its malfunction; the status keeps the host's text.
        expectError(wrap(() -> m_xml.procActiveRs(response("Active", id, "Error", ""), m_status)),
                ErrorConst.ERR_MSGPRC_STATUS);
        assertEquals("Текст хоста", m_status.m_statusText);
        expectError(wrap(() -> m_xml.procActiveRs(response("Active", id, "Malfunction", ""), m_status)),
                ErrorConst.ERR_MSGPRC_MALFUNC);
        // A status at the root: the message was refused before it was read.
        expectError(wrap(() -> m_xml.procActiveRs("<Irbis><Status><StatusClass>Error</StatusClass>"
                + "<StatusCode>1</StatusCode></Status></Irbis>", m_status)), ErrorConst.ERR_MSGPRC_STATUS);
        // XML whose <a> is closed by </b> is reported as a parse error, not as a missing field.
        expectError(wrap(() -> m_xml.procActiveRs("<Irbis><a></b></Irbis>", m_status)), ErrorConst.ERR_MSGPRC_PARSE);
        // Mandatory header tag missing.
        expectError(wrap(() -> m_xml.procActiveRs(response("Active", id, "Info", "").replace("<ServerDt>2026-12-12T10:15:00</ServerDt>", ""),
                m_status)), ErrorConst.ERR_MSGPRC_FIELD_LOST);
        // Activation without a terminal id.
        expectError(wrap(() -> m_xml.procActiveRs(response("Active", id, "Info", "")
                .replace("<RouteInf><TerminalId>T0000001</TerminalId></RouteInf>", ""), m_status)), ErrorConst.ERR_MSGPRC_FIELD_LOST);

        // A register answer needs both HostAddr and CertificateData. With both present a Warn
        // status is accepted, and dropping either one gives its own error code.
        String regId = rqId(m_xml.getRegisterRq("123456", "Mpos7Secure"));
        String hostAddr = "<HostAddr><HostName>127.0.0.1</HostName><HostPort>4043</HostPort></HostAddr>";
        String certData = "<CertificateData><CertificateDataContent>AAAA</CertificateDataContent></CertificateData>";
        m_xml.procRegisterRs(response("Register", regId, "Warn", hostAddr + certData), m_status);
        expectError(wrap(() -> m_xml.procRegisterRs(response("Register", regId, "Info", certData), m_status)),
                ErrorConst.ERR_MSGPRC_HOSTDATA_LOST);
        expectError(wrap(() -> m_xml.procRegisterRs(response("Register", regId, "Info", hostAddr), m_status)),
                ErrorConst.ERR_MSGPRC_KEYDATA_LOST);

        String cfgId = rqId(m_xml.getConfigRq(new IrbisOperation(), "ABCDEF0123456789", false, ""));
        // A config answer with one ConfigParam passes; one with no ConfigData fails as config
        // lost.
        m_xml.procConfigRs(response("Config", cfgId, "Info", "<ConfigData><ConfigDataContent><ConfigParam><Name>HOST</Name>"
                + "<Value>h</Value></ConfigParam></ConfigDataContent></ConfigData>"), m_status);
        expectError(wrap(() -> m_xml.procConfigRs(response("Config", cfgId, "Info", ""), m_status)),
                ErrorConst.ERR_MSGPRC_CONFIG_LOST);
        // isSuccessStatus holds at the end, though the last call failed on missing config data in
        // a response whose status was Info.
        assertTrue(m_status.isSuccessStatus());
    }
}
