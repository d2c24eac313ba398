/*
 * Tests the communication and reader libraries directly, without the app's screens. The first test
 * writes a self-signed key and certificate to external storage and installs them into CommConfig.
 * Another drives CommSession against a HostStandIn twice, with stop and quit between rounds. One
 * test parses the requests IrbisXml builds, including every config request type. The last sends a
 * firmware file to a Vi218StandIn through a ControlMPos over Bluetooth. tearDown unplugs the
 * readers.
 */
package mdd.irbis.mpos.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import irbis.host.HostStandIn;
import irbis.reader.Vi218StandIn;
import mdd.irbis.libs.droid.utils.ResUtils;
import mdd.irbis.libs.droid.utils.XmlOutParser;
import mdd.irbis.libs.mpos.controllers.ControlMPos;
import mdd.irbis.libs.mpos.controllers.FactoryMPos;
import mdd.irbis.libs.mpos.controllers.IdCommand;
import mdd.irbis.libs.mpos.transp.TranspBt;
import mdd.irbis.mpos.appPay.FirmwareHolder;
import mdd.irbis.mpos.appPay.IrbisOperation;
import mdd.irbis.mpos.appPay.IrbisXml;

@RunWith(RobolectricTestRunner.class)
public class CommLibsTest {

    @After
    public void tearDown() {
        Vi218StandIn.unplugAll();
    }

    /**
     * Marks external storage as mounted before resolving the path, and creates the parent folder,
     * so the file can be written and later found by its relative name.
     */
    private static File onSdCard(String name) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        return file;
    }

    @Test
    public void injectedTlsMaterialFromExternalStorage() throws Exception {
        // Makes an RSA 2048 key and a self-signed certificate with serial 10. Its subject and
        // issuer are both CN=T0000001, and it is valid for one day (86400000 ms).
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=T0000001");
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        // The entry and the store share the password "inject". The same certificate, DER-encoded,
        // also serves as the trust file.
        own.setKeyEntry("own", keys.getPrivate(), "inject".toCharArray(), new X509Certificate[]{cert});
        try (FileOutputStream out = new FileOutputStream(onSdCard("IRBIS/own.p12"))) {
            own.store(out, "inject".toCharArray());
        }
        try (FileOutputStream out = new FileOutputStream(onSdCard("IRBIS/trust.crt"))) {
            out.write(cert.getEncoded());
        }
        CommConfig config = new CommConfig();
        // A wrong password and, further down, a missing key file both make the install return
        // false, while the right password yields a socket factory.
        assertFalse(config.installInjectSslData("IRBIS/own.p12", "IRBIS/trust.crt", "wrong"));
        assertTrue(config.installInjectSslData("IRBIS/own.p12", "IRBIS/trust.crt", "inject"));
        assertNotNull(config.getSocketFactory());
        // This install reads no expiry dates: no renewal is asked
        assertFalse(config.requiredUpdateCertificate());
        assertFalse(config.installInjectSslData("IRBIS/none.p12", "IRBIS/trust.crt", "inject"));
    }

    @Test
    public void sessionRestartsAfterStopAndQuit() throws Exception {
        ResUtils.initResources(RuntimeEnvironment.getApplication());
        try (HostStandIn host = new HostStandIn()) {
            CommSession session = new CommSession();
            // A one-element array lets the exchange callback hand its code and XML out of the
            // lambda.
            String[] answer = new String[1];
            session.setOnExchange((code, xml) -> answer[0] = code + ":" + xml);
            session.addHost("127.0.0.1", host.getPort());
            IrbisXml xml = new IrbisXml();
            // Two rounds each send an activation request, poll up to 1000 × 10 ms = 10 s for the
            // answer, and then stop and quit. The second round passes only if the session can
            // start again after quitting.
            for (int round = 0; round < 2; round++) {
                answer[0] = null;
                assertTrue(session.sendDataMessage(xml.getActiveRq("4520-118", "VI218000417"), CommSpec.COMM_MSG_EXCHANGE));
                for (int i = 0; i < 1000 && answer[0] == null; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(10);
                }
                // Code 0 comes first in the answer and is taken as success.
                assertTrue(answer[0].startsWith("0:"));
                assertTrue(session.sendStopMessage());
                session.sendQuitMessage();
                Thread.sleep(100);
            }
            // Two rounds leave two SMS in the host outbox, one per activation request.
            assertEquals(2, host.smsOutbox.size());
        }
    }

    @Test
    public void requestsNoScreenSends() throws Exception {
        ResUtils.initResources(RuntimeEnvironment.getApplication());
        IrbisXml xml = new IrbisXml();
        IrbisOperation op = new IrbisOperation();
        op.m_srvAuthTrnId = "S1";
        // The file transfer request asks for the app, and building it records TYPE_FILE as the
        // last message type.
        XmlOutParser file = parse(xml.getFileTransferRq(op));
        assertEquals("GetApp", file.getXmlValue("/Irbis/IrbisSvcRequest/IrbisFileTransferRequest/FileTransferReason"));
        assertEquals(IrbisXml.RequestType.TYPE_FILE, xml.lastMessageType);
        // The sign request carries the operation's server id as OrigRqId and the signature string
        // unchanged.
        XmlOutParser sign = parse(xml.getClientSignRq(op, "UE5H"));
        assertEquals("S1", sign.getXmlValue("/Irbis/IrbisTrnRequest/IrbisClientSignRequest/OrigRqId"));
        assertEquals("UE5H", sign.getXmlValue("/Irbis/IrbisTrnRequest/IrbisClientSignRequest/BitmapSign"));

        FirmwareHolder holder = new FirmwareHolder();
        holder.fileName = "vi218.bin";
        holder.version = "Vi218_1.5.7";
        holder.readScript = "DF3100";
        holder.execScriptName = "keys";
        String body = "/Irbis/IrbisSvcRequest/IrbisConfigRequest/";
        // Each row gives the enum name, the ConfigReason text, a path under the config request,
        // and the expected value. An empty value means the element is absent. For example,
        // CertRequest's ClientPass is the "Mpos7Secure" passed below, and ExecScriptRequest's
        // dataset is the holder's readScript.
        String[][] reasons = {{"ENTIRE_CONFIG", "EntireConfig", "EMVConfigCheck/EMVAidCheck", "A1"},
                {"EMV_CONFIG", "EMVConfig", "EMVConfigCheck/EMVCapkCheck", "0"},
                {"UDATE_KEYS_NOTIFY", "UpdateKeysNotify", "ConfigReason", "UpdateKeysNotify"},
                {"CERT_REQUEST", "CertRequest", "CertificateRequest/ClientPass", "Mpos7Secure"},
                {"UPDATE_APP_REQUEST", "UpdateAppRequest", "UpdateAppInfo/NewVersion", "Vi218_1.5.7"},
                {"UPDATE_APP_NOTIFY", "UpdateAppNotify", "UpdateAppInfo/UpdateDetails", ""},
                {"EXEC_SCRIPT_REQUEST", "ExecScriptRequest", "ExecScriptInfo/ScriptDataset", "DF3100"},
                {"EXEC_SCRIPT_NOTIFY", "ExecScriptNotify", "ExecScriptInfo/ScriptName", "keys"}};
        for (String[] reason : reasons) {
            IrbisXml.ConfigType type = IrbisXml.ConfigType.valueOf(reason[0]);
            XmlOutParser config = parse(xml.getConfigRq(op, type, "A1", "", "Mpos7Secure", holder));
            assertEquals(type, xml.lastConfigType);
            assertEquals(reason[1], config.getXmlValue(body + "ConfigReason"));
            // The enum name is the failure message, so a mismatch names its type, and an empty
            // expected value is compared as null.
            assertEquals(reason[0], reason[3].isEmpty() ? null : reason[3], config.getXmlValue(body + reason[2]));
        }
    }

    private static XmlOutParser parse(String xml) throws Exception {
        XmlOutParser parser = new XmlOutParser();
        parser.setXmlData(xml);
        return parser;
    }

    @Test
    public void firmwareFromAFileReachesTheReader() throws Exception {
        // A seeded Random fills the 2500 bytes, so every run writes the same image.
        byte[] image = new byte[2500];
        new java.util.Random(3).nextBytes(image);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vi218.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Vi218StandIn reader = Vi218StandIn.plugIn("00:11:22:AA:BB:CC");
        FactoryMPos.initResources(RuntimeEnvironment.getApplication());
        // A VI218 control over Bluetooth, pointed at the address where the reader is plugged in.
        ControlMPos control = FactoryMPos.createControl(FactoryMPos.MPOS_TYPE_VI218, FactoryMPos.COMM_TYPE_BLUETOOTH);
        control.setTranConfValue(TranspBt.CONFIG_BT_DEVICE_ADDRESS, "00:11:22:AA:BB:CC");
        String[] result = new String[1];
        control.setCallback(new ControlMPos.ControlCallback() {
            public void onCommandDone() { result[0] = "done"; }
            public void onCommandError(String message) { result[0] = message; }
            public void onCommandMessage(String message) { }
            public void onProgress(double value) { }
        });
        // A session starts without firmware, so the image is set once it runs.
        control.startSession();
        control.setFirmwarePath(file.getPath());
        control.executeCommand(IdCommand.ID_COMMAND_UPDATE_FIRMWARE);
        // Polls up to 3000 × 10 ms = 30 s for done or an error message, then stops the session
        // before checking.
        for (int i = 0; i < 3000 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        control.stopSession();
        assertEquals("done", result[0]);
        // The reader must have received the file byte for byte.
        assertArrayEquals(image, reader.firmwareImage.toByteArray());
    }
}
