/*
 * Checks that TagStore parses a hex string of TLV items with one-, two- and three-byte ids and a
 * long-form length. It looks values up by int id or by hex text in either case, writes held tags
 * back in the order asked while dropping absent ones, and holds nothing after clear. It also
 * checks that a TLV cut short makes parsing throw.
 */
package mdd.irbis.libs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TagStoreTest {

    @Test
    public void parseAndWriteBackInTheAskedOrder() throws Exception {
        TagStore store = new TagStore();
        // 9F06 (two-byte id), 8A, DF8101 (three-byte id) and a value longer than 127 bytes.
        String longValue = FormatUtils.getLeftFormatZero("", 2 * 200).replace('0', 'A');
        // In DF3181C8, 81 says one length byte follows and C8 is 200, the byte count of longValue.
        store.parseTagList("9F0607A0000000031010" + "8A023030" + "DF810102ABCD" + "DF3181C8" + longValue);

        assertEquals("A0000000031010", store.getValue(0x9F06));
        assertEquals("3030", store.getValue("8a"));
        assertEquals("ABCD", store.getValue(0xDF8101));
        assertEquals(longValue, store.getValue(0xDF31));
        assertTrue(store.isExists(0x8A));
        assertFalse(store.isExists(0x91));

        store.setValue("91", "0102");
        // Ids split by the BER rules; tags not held are left out.
        assertEquals("910201028A023030", store.getTagList("918A7172"));
        assertEquals("DF810102ABCD9F0607A0000000031010",
                store.getTagList(TagUtils.createObjectList("DF8101", "5F2A", 0x9F06)));
        assertEquals("DF3181C8" + longValue, store.getTagList("DF31"));

        store.clear();
        assertNull(store.getValue(0x9F06));
        assertEquals("", store.getTagList("9F06"));
        assertEquals(16, MemUtils.newByteBuffer(16, (byte) 0xFF).length);
        assertEquals((byte) 0xFF, MemUtils.newByteBuffer(16, (byte) 0xFF)[15]);
    }

    @Test(expected = Exception.class)
    public void truncatedTlvIsRefused() throws Exception {
        // The 9F06 header declares 07 value bytes, but only A000, two bytes, follows.
        new TagStore().parseTagList("9F0607A000");
    }
}
