/*
 * Tests controller rules that need no exchange with a reader, or only a silent one. ControlViPos
 * lays out EMV AID and public-key records in numbered elements according to the firmware version,
 * and clearing the AID table stops at the first missing element. The Bluetooth and USB coders are
 * checked for framing and error cases. CommBasic must still take a request sent while init is
 * running, and a reader that never answers must end a command with the timeout message.
 */
package mdd.irbis.libs.mpos.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import irbis.reader.Vi218StandIn;
import mdd.irbis.libs.mpos.comms.CommBasic;
import mdd.irbis.libs.mpos.comms.CommMessage;
import mdd.irbis.libs.mpos.transp.TranspBt;
import mdd.irbis.libs.mpos.wrappers.coders.DecoderViPosBt;
import mdd.irbis.libs.mpos.wrappers.coders.DecoderViPosUsb;
import mdd.irbis.libs.mpos.wrappers.coders.EncoderViPosBt;
import mdd.irbis.libs.mpos.wrappers.coders.EncoderViPosUsb;
import mdd.irbis.libs.utils.ConvertUtils;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /**
     * The decline, online and default action codes as they appear in ReaderTest.AID under DF04,
     * DF05 and DF03, concatenated in that order.
     */
    private static final String TACS = "D84000A800" + "D84004F800" + "D84000A800";

    /**
     * With null, no firmware version is set.
     */
    private static ControlViPos control(String firmware) {
        ControlViPos control = new ControlViPos();
        if (firmware != null)
            control.setElement(IdElement.ID_ELEMENT_FW_VER_SET, firmware);
        return control;
    }

    @Test
    public void emvRecordLayoutFollowsTheFirmware() throws Exception {
        ControlViPos old = control("Vi218_1.1.0");
        old.prepareEmvConfig(ReaderTest.COMMON, new String[]{ReaderTest.AID});
        // Records are numbered from element 257 and start with the AID length byte and the AID (07
        // then seven bytes). The older layout writes no separate common element and reports an AID
        // count of 1.
        assertEquals("07A0000000031010" + "00" + "039F3704" + "16" + "6040C8" + "F000F0A001" + "0096"
                + "3030303030303031303030" + "303030" + "303030" + TACS, old.getElement(257));
        assertFalse(old.isElementExists(IdElement.ID_ELEMENT_EMV_CFG_COMMON));
        assertEquals("1", old.getElement(IdElement.ID_ELEMENT_EMV_AID_SIZE));

        ControlViPos current = control("Vi218_1.5.6");
        current.prepareEmvConfig(ReaderTest.COMMON, new String[]{ReaderTest.AID});
        // For the newer firmware the common tag list is kept as it came, identical to
        // ReaderTest.COMMON, and the AID record includes values such as 000003E8 from DF07 and
        // 3600C000 from 9F66.
        assertEquals("9F350122" + "9F33036040C8" + "9F4005F000F0A001" + "9F1A020112" + "5F2A020933" + "5F360102",
                current.getElement(IdElement.ID_ELEMENT_EMV_CFG_COMMON));
        assertEquals("07A0000000031010" + "00" + "039F3704" + "039F3704" + "0096" + "00000001" + "000003E8" + "00" + "00"
                + TACS + "3600C000" + "000000002000" + "000000000001" + "000000999999" + "000000999999", current.getElement(257));

        // An AID record without its decline action code is refused.
        try {
            // Removing the DF04 entry from the AID makes prepareEmvConfig throw; the message means
            // an EMV configuration processing error.
            control("Vi218_1.5.6").prepareEmvConfig(ReaderTest.COMMON, new String[]{ReaderTest.AID.replace("DF0405D84000A800", "")});
            fail("missing DF04");
        } catch (MPosControllerException e) {
            assertEquals("Ошибка обработки EMV конфигурации", e.getMessage());
        }
    }

    @Test
    public void publicKeyRecordsWithAndWithoutChecksum() throws Exception {
        String checksum = "0102030405060708090A0B0C0D0E0F1011121314";
        ControlViPos control = control(null);
        // The second key is the first plus a DF32 entry of 0x14 = 20 checksum bytes; the records
        // go to elements 513 and 514.
        control.prepareEmvPublicKeys(new String[]{ReaderTest.CAPK, ReaderTest.CAPK + "DF3214" + checksum});
        // The two-byte length counts from the flag byte onward: 00, 01, nine bytes of 08B0...9C
        // and 0103 make 13 (000D); with the flag 01 and the 20 checksum bytes the length is 33
        // (0021).
        assertEquals("A000000003" + "09" + "000D" + "00" + "01" + "08B0627DEE87864F9C" + "0103", control.getElement(513));
        assertEquals("A000000003" + "09" + "0021" + "01" + "01" + "08B0627DEE87864F9C" + "0103" + checksum, control.getElement(514));
        assertEquals("2", control.getElement(IdElement.ID_ELEMENT_EMV_CAPK_SIZE));
    }

    @Test
    public void clearingTheTableStopsAtTheFirstGap() throws Exception {
        ControlViPos control = control(null);
        control.setElement(257, "a");
        control.setElement(258, "b");
        // Element 259 is left unset, so clearing removes 257 and 258, stops there, leaves 260
        // alone and sets the count to 0.
        control.setElement(260, "d");
        control.clearEmvConfig();
        assertEquals("0", control.getElement(IdElement.ID_ELEMENT_EMV_AID_SIZE));
        assertFalse(control.isElementExists(257));
        assertFalse(control.isElementExists(258));
        assertEquals("d", control.getElement(260));

        // Deleting an AID sends its length in bytes before it.
        HashMap<Integer, String> params = new HashMap<>();
        params.put(IdElement.ID_ELEMENT_EMV_CFG_DEL_AID, "A0000000031010");
        byte[] delete = HelperViPos.createUpdateConfigCommand(HelperViPos.PARAM_EMV_CONFIG_DEL_AID, params);
        // From byte 6 of the command come the length byte 07 and the seven AID bytes.
        assertEquals("07A0000000031010", ConvertUtils.byteArrayToHex(delete, 6, 8));
    }

    @Test
    public void codersFrameAndCheck() throws Exception {
        byte[] payload = {0x7E, 0x44, 0x05, 0x00, 0x00, 0x00};
        byte[] bt = new EncoderViPosBt().encode(payload);
        // The Bluetooth frame starts AA 55, then the payload length 6 low byte first (06 00), then
        // the payload; only these first 10 bytes are checked.
        assertEquals("AA550600" + "7E4405000000", ConvertUtils.byteArrayToHex(bt, 0, 10));

        // The reader's answer is the same layout with 55 AA in front.
        byte[] answer = bt.clone();
        answer[0] = 0x55;
        answer[1] = (byte) 0xAA;
        DecoderViPosBt decoder = new DecoderViPosBt();
        // decode returns how many more bytes it needs: 4 for the header when given nothing, 2
        // after two header bytes, 3 when the last three are missing and 0 once the frame is
        // complete.
        assertEquals(4, decoder.decode(null, 0, 0));
        assertEquals(2, decoder.decode(answer, 0, 2));
        assertEquals(3, decoder.decode(answer, 0, answer.length - 3));
        assertEquals(0, decoder.decode(answer, 0, answer.length));
        assertArrayEquals(payload, decoder.getDecoded());
        // After a CRC failure getDecoded is null, so a failed decode does not leave an earlier
        // payload behind.
        answer[answer.length - 1] ^= 1;
        try {
            decoder.decode(answer, 0, answer.length);
            fail("CRC");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid packet CRC16"));
            assertNull(decoder.getDecoded());
        }
        try {
            decoder.decode(bt, 0, bt.length);
            fail("the phone's own header is not an answer");
        } catch (Exception e) {
            assertEquals("Invalid header: AA 55", e.getMessage());
        }

        byte[] usb = new EncoderViPosUsb().encode(payload);
        // The USB frame is just the length high byte first (00 06) and the payload, 8 bytes with
        // nothing after it; given 4 of them, the decoder asks for the remaining 4.
        assertEquals("0006" + "7E4405000000", ConvertUtils.byteArrayToHex(usb));
        DecoderViPosUsb usbDecoder = new DecoderViPosUsb();
        assertEquals(4, usbDecoder.decode(usb, 0, 4));
        assertEquals(0, usbDecoder.decode(usb, 0, usb.length));
        assertArrayEquals(payload, usbDecoder.getDecoded());
        try {
            // A header of 04 01 declares 0x0401 = 1025 bytes, which the decoder refuses as too
            // long.
            usbDecoder.decode(new byte[]{0x04, 0x01}, 0, 2);
            fail("too long");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid header packet length: 1025"));
        }
    }

    @Test
    public void slowReaderStartStillTakesRequests() throws Exception {
        CommMessage[] taken = new CommMessage[1];
        CommBasic slow = new CommBasic() {
            // init sleeps 1.5 s, so the request below is sent before the communicator is ready;
            // the loop then waits up to 300 × 10 ms for exchange to receive that same message
            // object.
            protected void init() throws Exception { Thread.sleep(1500); }
            protected void exchange(CommMessage commMessage) { taken[0] = commMessage; }
            protected void finishCommunicator() { }
        };
        slow.startCommunication();
        CommMessage message = new CommMessage();
        slow.sendReqExchangeMessage(message);
        for (int i = 0; i < 300 && taken[0] == null; i++)
            Thread.sleep(10);
        assertSame(message, taken[0]);
        slow.sendReqQuitMessage();
    }

    @Test
    public void silentReaderTimesOut() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader is set to stay silent, so GET_INFO can only end by timeout; the loop idles
        // the main looper for up to 1500 × 10 ms while waiting for the callback.
        Vi218StandIn.plugIn(ReaderTest.ADDRESS).silent = true;
        FactoryMPos.initResources(RuntimeEnvironment.getApplication());
        ControlMPos control = FactoryMPos.createControl(FactoryMPos.MPOS_TYPE_VI218, FactoryMPos.COMM_TYPE_BLUETOOTH);
        control.setTranConfValue(TranspBt.CONFIG_BT_DEVICE_ADDRESS, ReaderTest.ADDRESS);
        final String[] result = new String[1];
        control.setCallback(new ControlMPos.ControlCallback() {
            public void onCommandDone() { result[0] = "done"; }
            public void onCommandError(String message) { result[0] = message; }
            public void onCommandMessage(String message) { }
            public void onProgress(double value) { }
        });
        control.startSession();
        control.executeCommand(IdCommand.ID_COMMAND_GET_INFO, IdCommand.ID_ATTR_GETINFO_DEFAULT);
        for (int i = 0; i < 1500 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The expected message means a timeout receiving data from the device.
        assertEquals("Таймаут получения данных от устройства", result[0]);
        control.stopSession();
        // There is no @After in this class, so the test unplugs the reader itself.
        Vi218StandIn.unplugAll();
    }
}
