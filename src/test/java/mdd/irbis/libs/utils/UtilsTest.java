/*
 * Exercises the shared helpers one at a time with fixed inputs and their expected outputs. It
 * covers 3DES in ECB and CBC with both MACs, date and amount formatting, hex and length
 * conversion, hashing, CRC-16, chunked RSA and TLV length encoding. Each assertion is independent,
 * apart from the dates near today, which are built from the current clock.
 */
package mdd.irbis.libs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mdd.irbis.libs.mpos.utils.Crc16;
import mdd.irbis.libs.mpos.utils.RSACoder;
import mdd.irbis.libs.mpos.utils.TLVItem;
import mdd.irbis.libs.mpos.utils.TLVParser;

public class UtilsTest {

    /**
     * A 16-byte double-length key whose two halves differ.
     */
    private static final byte[] KEY = ConvertUtils.hexToByteArray("0123456789ABCDEFFEDCBA9876543210");

    @Test
    public void tripleDesModesAndMacs() throws Exception {
        // Two 8-byte blocks, so no padding is needed.
        byte[] data = ConvertUtils.hexToByteArray("0011223344556677" + "8899AABBCCDDEEFF");
        byte[] ecb = CryptUtils.Encrypt3DesECB(data, KEY);
        byte[] cbc = CryptUtils.Encrypt3DesCBC(data, KEY);
        // The first block is the same in both modes (zero IV), the second is chained in CBC.
        assertArrayEquals(java.util.Arrays.copyOf(ecb, 8), java.util.Arrays.copyOf(cbc, 8));
        assertFalse(java.util.Arrays.equals(ecb, cbc));
        assertArrayEquals(data, CryptUtils.Decrypt3DesECB(ecb, KEY));
        assertArrayEquals(data, CryptUtils.Decrypt3DesCBC(cbc, KEY));
        // The MAC is the last CBC block.
        assertArrayEquals(java.util.Arrays.copyOfRange(cbc, 8, 16), CryptUtils.Calculate3DesMac(data, 0, 16, KEY));
        // The double MAC: single-DES chaining up to the last block, the full key on it.
        byte[] single = CryptUtils.Encrypt3DesCBC(data, 0, 8, ConvertUtils.hexToByteArray("0123456789ABCDEF0123456789ABCDEF"));
        // The single-DES result becomes the IV for the last block, which is encrypted under the
        // full key.
        assertArrayEquals(CryptUtils.Encrypt3DesCBC(data, 8, 8, KEY, single, "NoPadding"), CryptUtils.CalculateDoubleMac(data, 0, 16, KEY));
        // One block alone: its encryption under the full key.
        assertArrayEquals(java.util.Arrays.copyOfRange(ecb, 8, 16), CryptUtils.CalculateDoubleMac(data, 8, 8, KEY));
        try {
            // 12 bytes is not a whole number of 8-byte blocks.
            CryptUtils.CalculateDoubleMac(data, 0, 12, KEY);
            fail("not whole blocks");
        } catch (Exception e) {
            assertEquals("Invalid data block length", e.getMessage());
        }
        // The well-known check value of this key: first bytes of its encryption of zeros.
        assertEquals("08D7B4", ConvertUtils.byteArrayToHex(CryptUtils.Encrypt3DesECB(new byte[8], KEY), 0, 3));
    }

    @Test
    public void datesFormatsAndNumbers() throws Exception {
        // The target date is ten days from now, built from the same clock the utilities read.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 10);
        String inTen = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        // A window of 10 days takes the date in, but a window of 9 leaves it out, while
        // daysBeforeComing counts 9 for it.
        assertTrue(DateTimeUtils.checkDateComing(inTen, 10));
        assertFalse(DateTimeUtils.checkDateComing(inTen, 9));
        assertEquals(9, DateTimeUtils.daysBeforeComing(inTen));
        // The offset is dropped and the 'T' becomes a space.
        assertEquals("2026-12-12 10:15:30", DateTimeUtils.formatXmlDateTime("2026-12-12T10:15:30+03:00"));
        assertEquals("2026-12-12 10:15", DateTimeUtils.formatXmlDateTimeToMin("2026-12-12T10:15:30"));
        assertEquals("12.12.2026", DateTimeUtils.getDateFromXmlValueEx("2026-12-12T10:15:30"));
        assertEquals("2026-12-12", DateTimeUtils.getDateFromXmlValue("2026-12-12T10:15:30"));
        assertEquals("10:15", DateTimeUtils.getTimeFromXmlValue("2026-12-12T10:15:30"));
        assertEquals("", DateTimeUtils.getTimeFromXmlValue("2026-12-12"));
        // 944000000000 ms falls around the end of November 1999, so the year is 1999 in any zone.
        assertEquals("1999", DateTimeUtils.getDateTimeString(new Date(944000000000L), "yyyy"));

        // A comma is taken as the decimal point, thousands are split by a space, and the fraction
        // is padded to 2 digits.
        assertEquals("1 234.50", FormatUtils.getFormatAmount("1234,5", 2));
        // ".129" gives 0.12 and "12.9" gives 12, so extra digits are cut off, not rounded.
        assertEquals("0.12", FormatUtils.getFormatAmount(".129", 2));
        assertEquals("12", FormatUtils.getFormatAmount("12.9", 0));
        // Spaces are removed and the first 8 digits are kept.
        assertEquals("41111111", FormatUtils.getClearCardBase("4111 1111 1111 1111"));
        // Only the first run of digits is returned.
        assertEquals("1234", FormatUtils.getClearSmsCode("code 1234 sent 5"));
        assertEquals("+375 (29) 1234567", FormatUtils.getFormatPhoneAll("375291234567"));
        assertEquals("+7912 3456789", FormatUtils.getFormatPhoneAll("79123456789"));
        assertEquals("0042", FormatUtils.getLeftFormatZero("42", 4));
        assertEquals("3031", FormatUtils.getLeftPrefixed("31", 4, "30"));
        // The prefix is repeated and the left end cut so the result is 5 long ("ab"+"ab"+"12" →
        // "bab12").
        assertEquals("bab12", FormatUtils.getLeftPrefixed("12", 5, "ab"));
        // A value longer than the width keeps its leftmost characters.
        assertEquals("12", FormatUtils.getLeftFormatZero("1234", 2));
        assertEquals("4***********1111", FormatUtils.getOpenViewCard("4111111111111111"));
        // A number too short to mask gives an empty string.
        assertEquals("", FormatUtils.getOpenViewCard("4111"));

        assertEquals("0A10FF", ConvertUtils.byteArrayToHex(new byte[]{10, 16, -1}));
        // The second argument is the start offset.
        assertEquals("10FF", ConvertUtils.byteArrayToHex(new byte[]{10, 16, -1}, 1));
        // An odd trailing digit is ignored, and hex case does not matter.
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x0C}, ConvertUtils.hexToByteArray("aB0c1"));
        // A single digit gives null rather than an empty array.
        assertNull(ConvertUtils.hexToByteArray("A"));
        assertEquals(7, ConvertUtils.parseInt("x", 7));
        assertTrue(ConvertUtils.tryParseInt("9999999999"));
        assertFalse(ConvertUtils.tryParseInt("1.5"));

        byte[] buffer = new byte[4];
        // The value is written big-endian in 2 bytes, starting at offset 1.
        LenUtils.setBinLengthToBuffer(buffer, 1, 0x0102, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 0}, buffer);
        assertEquals(0x0102, LenUtils.getBinLengthFromBuffer(buffer, 1, 2));
        try {
            // Offset 3 plus 2 length bytes runs past the 4-byte buffer.
            LenUtils.getBinLengthFromBuffer(buffer, 3, 2);
            fail("past the end");
        } catch (Exception e) {
            assertEquals("Buffer smaller than length size", e.getMessage());
        }

        assertTrue(DiffUtils.isNumeric("0123"));
        assertFalse(DiffUtils.isNumeric(""));
        assertFalse(DiffUtils.isNumeric("12a"));
        // Upper-case hex of the SHA-256 digest: 32 bytes make 64 characters.
        assertEquals(64, DiffUtils.getSha256("abc").length());
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", DiffUtils.getSha256("abc"));
        assertEquals(16, DiffUtils.getRandom(16).length);
        assertEquals(36, DiffUtils.getUid().length());
        // Empty and null are turned into visible labels, and the two-argument form puts its
        // default in place of an empty value.
        assertEquals("empty", DiffUtils.prepValue(""));
        assertEquals("null", DiffUtils.prepValue(null));
        assertEquals("d", DiffUtils.prepValue("", "d"));
    }

    @Test
    public void crcRsaAndTlv() throws Exception {
        // CRC-16 with polynomial 0x8408 from 0xFFFF, no final inversion, over "123456789".
        assertEquals(0x6F91, Crc16.calculate("123456789".getBytes("US-ASCII"), 0, 9));

        KeyPair keys = RSACoder.generateKeys(1024);
        byte[] data = new byte[300];
        new java.util.Random(7).nextBytes(data);
        // Each output block is the 128-byte size of a 1024-bit modulus, so 300 input bytes come
        // out as three blocks.
        byte[] encoded = RSACoder.encode(keys.getPublic(), data);
        assertEquals(3 * 128, encoded.length);
        assertArrayEquals(data, RSACoder.decode(keys.getPrivate(), encoded));
        assertEquals(0, RSACoder.encode(keys.getPublic(), new byte[0]).length);

        // Lengths: short form, one and two length bytes.
        for (int length : new int[]{5, 200, 300}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TLVParser.writeTLVItem(out, new TLVItem(new byte[]{(byte) 0x9F, 0x10}, new byte[length]));
            byte[] tlv = out.toByteArray();
            // The header is the 2-byte id plus 1 length byte below 128, 0x81 and 1 byte below 256,
            // or 0x82 and 2 bytes above.
            assertEquals(length < 128 ? 3 : length < 256 ? 4 : 5, tlv.length - length);
            TLVItem read = TLVParser.readTLVItem(new ByteArrayInputStream(tlv));
            assertEquals("9F10", ConvertUtils.byteArrayToHex(read.getId()));
            assertEquals(length, read.getValue().length);
        }
        // DF01 with length 82 0100 declares 256 bytes, which are given as 512 hex zeros.
        assertEquals(256, TLVParser.readTLVItem(new ByteArrayInputStream(ConvertUtils.hexToByteArray(
                "DF01820100" + FormatUtils.getLeftFormatZero("", 512)))).getValue().length);
        try {
            // Length byte 85 asks for five length bytes, which the parser refuses.
            TLVParser.readTLVItem(new ByteArrayInputStream(ConvertUtils.hexToByteArray("0185000000000001")));
            fail("five length bytes");
        } catch (Exception e) {
            assertEquals("TLVPrimitives.readTagValue. Too big length size 5", e.getMessage());
        }
    }
}
