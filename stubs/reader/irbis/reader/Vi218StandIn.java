/*
 * Stand-in for the VI218 card reader (a device: a plain stand-in, not a rebuild). It answers the
 * command frames the app's encoders build with replies holding what the app's parsers read,
 * computed from the request and its own state: random and external authentication (3DES of its
 * random under its master key), device info, keys, start transaction and card reading for the test
 * card it is given, EMV completion, PIN, EMV tables, display text, format and firmware blocks.
 * It is reached through Robolectric's Bluetooth socket (Vi218BluetoothSocket) and USB connection.
 */
package irbis.reader;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Vi218StandIn {

    static final int SW_OK = 0x9000;

    /** A card the merchant's customer presents. */
    public static class TestCard {
        public String pan = "4111111111111111";
        public String expiry = "2812";
        public String holder = "IVANOV/IVAN";
        /** A chip card is read by its chip unless the chip fails; then the reader asks for fallback. */
        /** Its third digit 0, 3, 5, 6 or 7 asks for the PIN. */
        public String serviceCode = "101";
        public boolean chip;
        public boolean chipFails;
        public String aid = "A0000000031010";
        public String label = "VISA CREDIT";

        public String track2() {
            return pan + "=" + expiry + serviceCode + "1234567890";
        }

        public String maskedPan() {
            return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
        }
    }

    private static final Map<String, Vi218StandIn> PLUGGED = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    public final String address;
    public byte[] masterKey = filled(16, 0xFF);
    public byte[] trackKey = filled(16, 0x11);
    public byte[] pinKey = filled(16, 0x22);
    public String terminalId = "00000417";
    public String firmware = "VI218 Vi218_1.5.6 rel.2015";
    public String btName = "SUNYARD218-0417";
    public byte[] countryCode = {0x01, 0x12};
    public byte[] currencyCode = {0x09, 0x33};
    public volatile TestCard card;
    public String pin = "1234";
    public final List<String> displayLines = Collections.synchronizedList(new ArrayList<>());
    public String emvCommon = "";
    public final List<String> emvAids = Collections.synchronizedList(new ArrayList<>());
    public final List<String> emvKeys = Collections.synchronizedList(new ArrayList<>());
    public final ByteArrayOutputStream firmwareImage = new ByteArrayOutputStream();
    public int firmwareLength = -1;
    public boolean formatted;
    /** A reader that hears but does not answer. */
    public volatile boolean silent;

    private byte[] m_random = new byte[0];
    private boolean m_authenticated;
    private byte[] m_pendingEmv;

    public Vi218StandIn(String address) {
        this.address = address;
    }

    /** Puts the reader in reach of the phone under its Bluetooth address. */
    public static Vi218StandIn plugIn(String address) {
        Vi218StandIn reader = new Vi218StandIn(address);
        PLUGGED.put(address.toUpperCase(), reader);
        return reader;
    }

    public static void unplugAll() {
        PLUGGED.clear();
    }

    static java.util.Collection<Vi218StandIn> inReach() {
        return PLUGGED.values();
    }

    static Vi218StandIn at(String address) {
        return address == null ? null : PLUGGED.get(address.toUpperCase());
    }

    // ------------------------------------------------------------------ commands

    /**
     * One command [id 2][P1][P2]([Lc 2][data])[Le 2] to its reply [data][SW 2]; null for the
     * commands the device does not answer.
     */
    public synchronized byte[] process(byte[] command) {
        try {
            int id = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
            int p1 = command[2] & 0xFF, p2 = command[3] & 0xFF;
            byte[] data = command.length > 6 ? Arrays.copyOfRange(command, 6, 6 + (((command[4] & 0xFF) << 8) | (command[5] & 0xFF))) : new byte[0];
            int le = ((command[command.length - 2] & 0xFF) << 8) | (command[command.length - 1] & 0xFF);
            switch (id) {
                case 0x8014:
                    m_random = new byte[le > 0 ? le : 16];
                    random.nextBytes(m_random);
                    return reply(m_random, SW_OK);
                case 0x8013:
                    m_authenticated = m_random.length > 0 && Arrays.equals(data, des(true, false, masterKey, m_random));
                    return status(m_authenticated ? SW_OK : 0x9500);
                case 0x8015:
                    return updateKey(p2, data);
                case 0x7E44:
                    return config((p1 << 8) | p2, data);
                case 0x7E41:
                    return operation((p1 << 8) | p2, data);
                case 0x8018:
                    if (card == null)
                        return status(0x6985);
                    byte[] block = fromHex(String.format("%02X", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
                    return reply(des(true, false, pinKey, block), SW_OK);
                case 0x7E13:
                    displayLines.add(p1 + ":" + new String(data, "GB2312"));
                    return status(SW_OK);
                case 0x80F0:
                    if (m_random.length < 8 || !Arrays.equals(data, des(true, false, masterKey, Arrays.copyOf(m_random, 8))))
                        return status(0x9500);
                    formatted = true;
                    emvCommon = "";
                    emvAids.clear();
                    emvKeys.clear();
                    terminalId = "";
                    return status(SW_OK);
                case 0x7088:
                case 0x7E20:
                    return firmwareBlock(id, p1, data);
                case 0x7E89:
                    btName = new String(data, "US-ASCII");
                    return null;
                default:
                    return status(0x6E00);
            }
        } catch (Exception e) {
            return status(0x6989);
        }
    }

    private byte[] updateKey(int p2, byte[] data) throws Exception {
        if (!m_authenticated)
            return status(0x6982);
        if (p2 == 0xF0) {
            masterKey = Arrays.copyOf(data, 16);
            return status(SW_OK);
        }
        // [encrypted key][check value: first 4 bytes of the key's encryption of zeros]
        byte[] encrypted = p2 == 0x00 ? Arrays.copyOf(data, 16) : Arrays.copyOfRange(data, 2, 2 + data[1]);
        byte[] key = des(false, false, masterKey, encrypted);
        if (!Arrays.equals(Arrays.copyOfRange(data, data.length - 4, data.length), Arrays.copyOf(des(true, false, key, new byte[8]), 4)))
            return status(0x9400);
        if (p2 == 0x00)
            masterKey = key;
        else if (p2 == 0x01)
            trackKey = key;
        else if (p2 == 0x03)
            pinKey = key;
        return status(SW_OK);
    }

    private byte[] config(int param, byte[] data) throws Exception {
        switch (param) {
            case 0x0201:
                return reply(terminalId.isEmpty() ? filled(8, 0xFF) : terminalId.getBytes("US-ASCII"), SW_OK);
            case 0x0301:
                return reply(currencyCode, SW_OK);
            case 0x0401:
                return reply(countryCode, SW_OK);
            case 0x0500:
                return reply(firmware.getBytes("US-ASCII"), SW_OK);
            case 0x0601:
                return reply(btName.getBytes("US-ASCII"), SW_OK);
            case 0x0600:
                btName = new String(data, "US-ASCII");
                return null;
            case 0x0703:
                return reply(fromHex(emvCommon), SW_OK);
            case 0x24: {
                String aid = hex(Arrays.copyOfRange(data, 1, data.length));
                synchronized (emvAids) {
                    for (String record : emvAids)
                        if (record.startsWith(String.format("%02X", aid.length() / 2) + aid))
                            return reply(fromHex(record), SW_OK);
                }
                return status(0x6A80);
            }
            default:
                break;
        }
        if (!m_authenticated)
            return status(0x6982);
        switch (param) {
            case 0x0200:
                terminalId = new String(data, "US-ASCII");
                break;
            case 0x0300:
                currencyCode = data;
                break;
            case 0x0400:
                countryCode = data;
                break;
            case 0x0702:
                emvCommon = hex(data);
                break;
            case 0x22:
                emvAids.clear();
                break;
            case 0x11:
                emvAids.add(hex(data));
                break;
            case 0x0122:
                emvKeys.clear();
                break;
            case 0x0111:
                emvKeys.add(hex(data));
                break;
            default:
                return status(0x6A86);
        }
        return status(SW_OK);
    }

    /** Start transaction, read card and EMV completion for the card presented. */
    private byte[] operation(int param, byte[] data) throws Exception {
        TestCard presented = card;
        if (param == 0xC601 || param == 0x01) {
            if (m_pendingEmv == null)
                return status(0x6985);
            return reply(m_pendingEmv, SW_OK);
        }
        if (param == 0x02 || param == 0xC602)
            return complete(data);
        if (presented == null)
            return status(0x9200);
        boolean anyInterface = param == 0xC700 || param == 0xC300;
        boolean readChip = presented.chip && (anyInterface || param == 0xC200 || param == 0xC600 || param == 0xC400);
        if (readChip && presented.chipFails)
            return status(0x7101);
        if (readChip)
            return chipStart(presented, data);
        if (param == 0xC100 || anyInterface)
            return stripe(presented);
        return status(0x6985);
    }

    private byte[] stripe(TestCard card) throws Exception {
        byte[] track2 = card.track2().getBytes("US-ASCII");
        int padded = (track2.length + 7) / 8 * 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(card.serviceCode.getBytes("US-ASCII"));
        out.write(new byte[]{0, (byte) track2.length, 0});
        out.write(des(true, true, trackKey, Arrays.copyOf(track2, padded)));
        out.write(card.holder.length());
        out.write(card.holder.getBytes("US-ASCII"));
        out.write(card.maskedPan().length());
        out.write(card.maskedPan().getBytes("US-ASCII"));
        return reply(out.toByteArray(), SW_OK);
    }

    /** [interface][result 2: go online][transaction TLV]; the card's data waits for the read command. */
    private byte[] chipStart(TestCard card, byte[] data) throws Exception {
        String amount = hex(Arrays.copyOfRange(data, 1, 7));
        String date = hex(Arrays.copyOfRange(data, 7, 10));
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        String transaction = tlv("9F02", amount) + tlv("9A", date) + tlv("9C", "00") + tlv("5F2A", "0933")
                + tlv("9F37", hex(unpredictable)) + tlv("95", "0000008000");
        // The application cryptogram is random bytes here, whereas an EMV card computes it as a
        // MAC over the transaction data under its own key.
        byte[] cryptogram = new byte[8];
        random.nextBytes(cryptogram);
        String track2 = card.track2().replace('=', 'D');
        m_pendingEmv = fromHex(tlv("5A", card.pan) + tlv("57", track2.length() % 2 == 0 ? track2 : track2 + "F")
                + tlv("5F24", card.expiry + "31") + tlv("5F34", "01") + tlv("4F", card.aid)
                + tlv("50", hex(card.label.getBytes("US-ASCII"))) + tlv("82", "3800") + tlv("9F36", "0041")
                + tlv("9F26", hex(cryptogram)) + tlv("9F27", "80") + tlv("9F10", "06010A03A00000"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        out.write(2);
        out.write(fromHex(transaction));
        return reply(out.toByteArray(), SW_OK);
    }

    /** [host result][91 8A 71 72 TLV] to [0][result: 0 approved, 1 declined][TC TLV]. */
    private byte[] complete(byte[] data) throws Exception {
        if (m_pendingEmv == null)
            return status(0x6985);
        String tags = hex(Arrays.copyOfRange(data, 1, data.length));
        // Approval here follows only the host's result byte and the tag 8A value it checks; a real
        // EMV card makes its own decision in its second GENERATE AC and may still decline.
        boolean approved = data[0] == 0 && tags.contains("8A023030");
        m_pendingEmv = null;
        byte[] cryptogram = new byte[8];
        random.nextBytes(cryptogram);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(approved ? 0 : 1);
        out.write(fromHex(tlv("9F26", hex(cryptogram)) + tlv("9F27", approved ? "40" : "00")));
        return reply(out.toByteArray(), SW_OK);
    }

    private byte[] firmwareBlock(int id, int p1, byte[] data) {
        if (id == 0x7E20 && firmwareLength < 0) {
            firmwareLength = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            firmwareImage.reset();
            return status(SW_OK);
        }
        int from = 0;
        if (id == 0x7088 && p1 == 1) {
            firmwareLength = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
            firmwareImage.reset();
            from = 4;
        }
        if (id == 0x7E20) {
            int sum = 0;
            for (int i = 0; i < data.length - 1; i++)
                sum += data[i];
            if ((byte) sum != data[data.length - 1])
                return status(0x6989);
        }
        firmwareImage.write(data, from, data.length - 1 - from);
        if (firmwareImage.size() >= firmwareLength) {
            // Flashed: the device restarts with the new image and sends nothing.
            firmwareLength = -1;
            return null;
        }
        return status(SW_OK);
    }

    // ------------------------------------------------------------------ helpers

    /** Moves up to len answer bytes waiting on a line into b; the count moved. */
    static int take(ByteArrayOutputStream pending, byte[] b, int off, int len) {
        synchronized (pending) {
            byte[] all = pending.toByteArray();
            int n = Math.min(len, all.length);
            System.arraycopy(all, 0, b, off, n);
            pending.reset();
            pending.write(all, n, all.length - n);
            return n;
        }
    }

    private static byte[] reply(byte[] data, int sw) {
        byte[] result = Arrays.copyOf(data, data.length + 2);
        result[data.length] = (byte) (sw >> 8);
        result[data.length + 1] = (byte) sw;
        return result;
    }

    private static byte[] status(int sw) {
        return reply(new byte[0], sw);
    }

    static byte[] des(boolean encrypt, boolean cbc, byte[] key16, byte[] data) throws Exception {
        byte[] key = Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, key, 16, 8);
        Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
        if (cbc)
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        else
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    private static String tlv(String tag, String valueHex) {
        return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
    }

    private static byte[] filled(int size, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    // ------------------------------------------------------------------ USB

    /** The reader's USB serial interface ids. */
    public static final int USB_VID = 0x0483;
    public static final int USB_PID = 0x5740;

    private static volatile Vi218StandIn s_usbReader;

    /** Plugs the reader into the phone's USB port; the device the platform then lists. */
    public android.hardware.usb.UsbDevice plugInUsb() {
        s_usbReader = this;
        android.hardware.usb.UsbInterface control = new android.hardware.usb.UsbInterface(0, 0, "CDC", 2, 2, 1);
        control.setEndpoints(new android.os.Parcelable[]{new android.hardware.usb.UsbEndpoint(0x83, 3, 8, 16)});
        android.hardware.usb.UsbInterface data = new android.hardware.usb.UsbInterface(1, 0, "CDC Data", 10, 0, 0);
        data.setEndpoints(new android.os.Parcelable[]{new android.hardware.usb.UsbEndpoint(0x81, 2, 64, 0),
                new android.hardware.usb.UsbEndpoint(0x02, 2, 64, 0)});
        android.hardware.usb.UsbConfiguration configuration = new android.hardware.usb.UsbConfiguration(1, "VI218", 0x80, 50);
        configuration.setInterfaces(new android.os.Parcelable[]{control, data});
        return new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002", USB_VID, USB_PID, 2, 0, 0, "Vi", "VI218",
                "1.0", new android.hardware.usb.UsbConfiguration[]{configuration}, terminalId, false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return terminalId;
                    }
                });
    }

    public static void unplugUsb() {
        s_usbReader = null;
    }

    static Vi218StandIn onUsb() {
        return s_usbReader;
    }

    /** Bytes on the USB line: frames [length, high byte first][payload], answered the same way. */
    synchronized byte[] receiveUsb(byte[] bytes) {
        m_received.write(bytes, 0, bytes.length);
        byte[] buffer = m_received.toByteArray();
        if (buffer.length < 2 || buffer.length < (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF)) + 2)
            return new byte[0];
        m_received.reset();
        byte[] answer = silent ? null : process(Arrays.copyOfRange(buffer, 2, buffer.length));
        if (answer == null)
            return new byte[0];
        byte[] frame = new byte[answer.length + 2];
        frame[0] = (byte) (answer.length >> 8);
        frame[1] = (byte) answer.length;
        System.arraycopy(answer, 0, frame, 2, answer.length);
        return frame;
    }

    // ------------------------------------------------------------------ Bluetooth framing

    private final ByteArrayOutputStream m_received = new ByteArrayOutputStream();

    /**
     * Bytes the phone wrote: frames AA 55 [length, low byte first][payload][CRC16, high byte first];
     * each complete frame is answered with 55 AA ... in the same layout. A frame with a wrong CRC
     * is dropped, as the device drops line noise.
     */
    synchronized byte[] receiveBluetooth(byte[] bytes) {
        m_received.write(bytes, 0, bytes.length);
        byte[] buffer = m_received.toByteArray();
        if (buffer.length < 4)
            return new byte[0];
        int length = (buffer[2] & 0xFF) | ((buffer[3] & 0xFF) << 8);
        if (buffer.length < length + 6)
            return new byte[0];
        m_received.reset();
        byte[] payload = Arrays.copyOfRange(buffer, 4, 4 + length);
        int crc = ((buffer[4 + length] & 0xFF) << 8) | (buffer[5 + length] & 0xFF);
        if ((buffer[0] & 0xFF) != 0xAA || (buffer[1] & 0xFF) != 0x55 || crc != crc16(payload))
            return new byte[0];
        byte[] answer = silent ? null : process(payload);
        if (answer == null)
            return new byte[0];
        byte[] frame = new byte[answer.length + 6];
        frame[0] = 0x55;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) answer.length;
        frame[3] = (byte) (answer.length >> 8);
        System.arraycopy(answer, 0, frame, 4, answer.length);
        int answerCrc = crc16(answer);
        frame[answer.length + 4] = (byte) (answerCrc >> 8);
        frame[answer.length + 5] = (byte) answerCrc;
        return frame;
    }

    /** CRC-16/X.25 register without the final inversion: polynomial 0x8408 reflected, start 0xFFFF. */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }
}
