/*
 * Runs a full ControlMPos session over Bluetooth against a Vi218StandIn reader at ADDRESS. setUp
 * plugs the reader in and starts a session, and tearDown stops it and unplugs. Each command goes
 * through run, which waits for the callback; the test then compares controller elements with the
 * state the reader object kept. Covered are authenticated GET_INFO and its failure after the
 * reader's master key changes, loading and reading back EMV tables, display text, custom batches,
 * master key update, format, and an RSA-encrypted firmware script. COMMON, AID and CAPK are tag
 * lists that ReaderRulesTest also uses.
 */
package mdd.irbis.libs.mpos.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import irbis.reader.Vi218StandIn;
import mdd.irbis.libs.mpos.transp.TranspBt;
import mdd.irbis.libs.mpos.utils.RSACoder;
import mdd.irbis.libs.utils.ConvertUtils;
import mdd.irbis.libs.utils.TagStore;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final String COMMON = "9F3501229F33036040C89F4005F000F0A0019F1A0201125F2A0209335F360102";
    public static final String AID = "9F0607A0000000031010DF1201009F49039F37049F09020096DF0704000003E8DF0801"
            + "00DF090100DF0405D84000A800DF0505D84004F800DF0305D84000A8009F66043600C000";
    public static final String CAPK = "DF2105A000000003DF220109DF230103DF3108B0627DEE87864F9C";

    private Vi218StandIn m_reader;
    private ControlMPos m_control;
    /**
     * Written by the callback and polled in run; volatile so that a write from another thread is
     * seen by the polling loop.
     */
    private volatile String m_done;

    @Before
    public void setUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        m_reader = Vi218StandIn.plugIn(ADDRESS);
        FactoryMPos.initResources(RuntimeEnvironment.getApplication());
        m_control = FactoryMPos.createControl(FactoryMPos.MPOS_TYPE_VI218, FactoryMPos.COMM_TYPE_BLUETOOTH);
        m_control.setTranConfValue(TranspBt.CONFIG_BT_DEVICE_ADDRESS, ADDRESS);
        m_control.setCallback(new ControlMPos.ControlCallback() {
            public void onCommandDone() { m_done = "done"; }
            public void onCommandError(String message) { m_done = message; }
            public void onCommandMessage(String message) { }
            public void onProgress(double value) { }
        });
        m_control.startSession();
    }

    @After
    public void tearDown() {
        m_control.stopSession();
        Vi218StandIn.unplugAll();
    }

    /**
     * The result is cleared first so a value from the previous command cannot end the wait. The
     * loop idles the main looper for up to 3000 × 10 ms and returns "done", the error message, or
     * null if no callback came.
     */
    private String run(String command, int attribute) throws Exception {
        m_done = null;
        m_control.executeCommand(command, attribute);
        for (int i = 0; i < 3000 && m_done == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return m_done;
    }

    @Test
    public void getInfoWithAuthenticationReadsTheReader() throws Exception {
        assertEquals("done", run(IdCommand.ID_COMMAND_GET_INFO, IdCommand.ID_ATTR_GETINFO_MAKE_AUTH));
        assertEquals("00000417", m_control.getElement(IdElement.ID_ELEMENT_TERMINAL_ID));
        assertEquals("Vi218_1.5.6", m_control.getElement(IdElement.ID_ELEMENT_FW_VER_SET));
        assertEquals("SUNYARD218-0417", m_control.getElement(IdElement.ID_ELEMENT_BT_NAME));
        assertEquals("0933", m_control.getElement(IdElement.ID_ELEMENT_CURRENCY_CODE));

        // With a different master key on the reader, authentication fails; the message means an
        // external authentication error.
        m_reader.masterKey = ConvertUtils.hexToByteArray("0123456789ABCDEFFEDCBA9876543210");
        assertEquals("Ошибка внешней аутентификации", run(IdCommand.ID_COMMAND_GET_INFO, IdCommand.ID_ATTR_GETINFO_MAKE_AUTH));
    }

    @Test
    public void emvTablesAreLoadedIntoTheReader() throws Exception {
        assertEquals("done", run(IdCommand.ID_COMMAND_GET_INFO, IdCommand.ID_ATTR_GETINFO_MAKE_AUTH));
        // Both tables must be prepared into elements before SET_EMV_CONFIG, which sends what was
        // prepared.
        m_control.prepareEmvConfig(COMMON, new String[]{AID});
        m_control.prepareEmvPublicKeys(new String[]{CAPK});
        assertEquals("done", run(IdCommand.ID_COMMAND_SET_EMV_CONFIG, IdCommand.ID_ATTR_EMVLOAD_DEFAULT));

        assertEquals(1, m_reader.emvAids.size());
        assertTrue(m_reader.emvAids.get(0).startsWith("07A0000000031010"));
        assertEquals(1, m_reader.emvKeys.size());
        TagStore common = new TagStore();
        // The reader stores the common table as a tag list; 5F2A comes back as 0933, the value
        // given in COMMON.
        common.parseTagList(m_reader.emvCommon);
        assertEquals("0933", common.getValue(0x5F2A));

        // The table read back from the reader for the AID it holds.
        m_control.setElement(IdElement.ID_ELEMENT_EMV_AIDS_CONF, AID);
        // GETAID reads the table for the AID set above back into element 257, which must equal the
        // record the reader stored.
        assertEquals("done", run(IdCommand.ID_COMMAND_GET_EMV_CONFIG, IdCommand.ID_ATTR_EMVCONG_GETAID));
        assertEquals(m_reader.emvAids.get(0), m_control.getElement(257));
    }

    @Test
    public void readerCallsWithoutAScreen() throws Exception {
        assertEquals("done", run(IdCommand.ID_COMMAND_GET_INFO, IdCommand.ID_ATTR_GETINFO_MAKE_AUTH));

        // Element 1280 holds the line number and 1281 the text; the reader records each display as
        // "line:text".
        m_control.setElement(1280, "2");
        m_control.setElement(1281, "Оплата 1.50");
        assertEquals("done", run(IdCommand.ID_COMMAND_DISPLAY_TEXT, 0));
        assertEquals("2:Оплата 1.50", m_reader.displayLines.get(0));

        // A custom batch: two display commands as hex lines.
        m_control.setElement(61456, "7E13010000034F4B31" + "0000\n7E13020000034F4B32" + "0000\n");
        assertEquals("done", run(IdCommand.ID_COMMAND_CUSTOM_BATCH, 0));
        assertEquals("1:OK1", m_reader.displayLines.get(1));
        assertEquals("2:OK2", m_reader.displayLines.get(2));

        // Key update: the new master key under the current one, with its check value.
        byte[] newKey = ConvertUtils.hexToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] current = ConvertUtils.hexToByteArray("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        m_control.setElement(IdElement.ID_ELEMENT_MASTER_KEY, ConvertUtils.byteArrayToHex(current));
        // The new key is encrypted under the current key with 3DES ECB.
        m_control.setElement(IdElement.ID_ELEMENT_UMASTER_KEY, ConvertUtils.byteArrayToHex(
                mdd.irbis.libs.utils.CryptUtils.Encrypt3DesECB(newKey, current)));
        // The check value is the first 4 bytes of eight zero bytes encrypted under the new key.
        m_control.setElement(IdElement.ID_ELEMENT_UMASTER_KEY_CHK, ConvertUtils.byteArrayToHex(
                mdd.irbis.libs.utils.CryptUtils.Encrypt3DesECB(new byte[8], newKey), 0, 4));
        assertEquals("done", run(IdCommand.ID_COMMAND_UPDATE_KEYS, IdCommand.ID_ATTR_INJECT_ONLY_MK));
        assertEquals(ConvertUtils.byteArrayToHex(newKey), ConvertUtils.byteArrayToHex(m_reader.masterKey));
        // After the update both the reader and the controller's MASTER_KEY element hold the new
        // key.
        assertEquals(ConvertUtils.byteArrayToHex(newKey), m_control.getElement(IdElement.ID_ELEMENT_MASTER_KEY));

        // Format: the random of the reader under the format key.
        m_control.setElement(IdElement.ID_ELEMENT_DELFS_KEY, ConvertUtils.byteArrayToHex(newKey));
        assertEquals("done", run(IdCommand.ID_COMMAND_FORMAT_DEVICE, 0));
        assertTrue(m_reader.formatted);

        // Firmware script: the dataset's public key encrypts the script, only DF33 items run.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                tlvValue(m_control.getFirmwareScriptDataset("Vi218_1.5.7"))));
        m_control.setFirmwareUpdateScript("Vi218_1.5.7", RSACoder.encode(key,
                ConvertUtils.hexToByteArray("DF3309" + "7E13030000034F4B33" + "0000" + "DF0102AABB")));
        assertEquals("done", run(IdCommand.ID_COMMAND_CUSTOM_BATCH, 0));
        assertEquals("3:OK3", m_reader.displayLines.get(3));
    }

    /**
     * Parses the dataset as a tag list and returns the bytes of its DF31 value.
     */
    private static byte[] tlvValue(byte[] tlv) throws Exception {
        TagStore store = new TagStore();
        store.parseTagList(ConvertUtils.byteArrayToHex(tlv));
        return ConvertUtils.hexToByteArray(store.getValue("DF31"));
    }

    @Test
    public void batchWithoutCommandsIsRefused() {
        try {
            // With no commands in the batch element, executeCommand throws right away; the message
            // means a command-building parameter error, and no current command is recorded.
            m_control.executeCommand(IdCommand.ID_COMMAND_CUSTOM_BATCH, 0);
            fail("no commands");
        } catch (MPosControllerException e) {
            assertEquals("Ошибка параметров формирования команды", e.getMessage());
        }
        assertNull(m_control.getElement(IdElement.ID_ELEMENT_CURRENT_COMMAND));
    }
}
