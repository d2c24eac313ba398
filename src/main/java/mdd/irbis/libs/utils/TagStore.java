package mdd.irbis.libs.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mdd.irbis.libs.mpos.utils.TLVItem;
import mdd.irbis.libs.mpos.utils.TLVParser;

/**
 * EMV BER-TLV values kept as hex strings under their hex tag ids ("9F06"); tags given as numbers
 * (0x9F06) name the same entries.
 */
public class TagStore
{
	/**
	 * Keys are upper-case hex tag ids, and the map keeps the order tags were first added. A tag
	 * given again keeps its first place but takes the new value.
	 */
	private final LinkedHashMap<String, String> m_tags = new LinkedHashMap<String, String>();

	public void clear()
	{
		m_tags.clear();
	}

	/**
	 * Adds the tags of a TLV hex buffer; a tag given again replaces the earlier value. A buffer that
	 * is not valid TLV throws.
	 */
	public void parseTagList(String tlvHex) throws Exception
	{
		ByteArrayInputStream is = new ByteArrayInputStream(bytes(tlvHex));
		while (is.available() > 0)
		{
			TLVItem item = TLVParser.readTLVItem(is);
			// With the same tag twice in one buffer, the last value wins.
			m_tags.put(ConvertUtils.byteArrayToHex(item.getId()), ConvertUtils.byteArrayToHex(item.getValue()));
		}
	}

	public void setValue(String tagId, String value)
	{
		// Ids are upper-cased so that "9f06" and "9F06" name one entry.
		m_tags.put(tagId.toUpperCase(), value);
	}

	/** Null for a tag that is not held. */
	public String getValue(String tagId)
	{
		return m_tags.get(tagId.toUpperCase());
	}

	public String getValue(int tagId)
	{
		return getValue(toHex(tagId));
	}

	public boolean isExists(int tagId)
	{
		return m_tags.containsKey(toHex(tagId));
	}

	/**
	 * The held tags among those asked, in the asked order, as TLV hex. The tag ids are given as one
	 * string ("918A7172", split by the BER rules: a first byte with its low five bits set is followed
	 * by bytes up to one without bit 8).
	 */
	public String getTagList(String tagIds) throws Exception
	{
		byte[] ids = bytes(tagIds);
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < ids.length; )
		{
			int start = i;
			// The bytes "918A7172" give the ids 91, 8A, 71 and 72. "9F06" stays one id because
			// 0x9F has all five low bits set and 0x06 has no bit 8. An id cut short by the end of
			// the buffer ends at the last byte.
			if ((ids[i++] & 0x1F) == 0x1F)
				while (i < ids.length && (ids[i++] & 0x80) != 0);
			tags.add(ConvertUtils.byteArrayToHex(ids, start, i - start));
		}
		return getTagList(tags);
	}

	/** As getTagList(String) for a list of TagUtils.createObjectList: hex strings or numbers. */
	public String getTagList(List<?> tagIds) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (Object tag : tagIds)
		{
			// Numbers go through toHex, so 0x9F06 and "9f06" find the same key.
			String tagId = tag instanceof Integer ? toHex((Integer) tag) : tag.toString().toUpperCase();
			String value = m_tags.get(tagId);
			// Tags that are not held are left out, so the result can be shorter than the list
			// asked.
			if (value != null)
				TLVParser.writeTLVItem(os, new TLVItem(bytes(tagId), bytes(value)));
		}
		return ConvertUtils.byteArrayToHex(os.toByteArray());
	}

	/** hexToByteArray gives null for "": here it is an empty buffer. */
	private static byte[] bytes(String hex)
	{
		byte[] bytes = ConvertUtils.hexToByteArray(hex);
		return bytes != null ? bytes : new byte[0];
	}

	private static String toHex(int tagId)
	{
		String hex = Integer.toHexString(tagId).toUpperCase();
		// Pads to whole bytes: 0x5 gives "05", 0x8A gives "8A" and 0x9F06 gives "9F06".
		return hex.length() % 2 == 0 ? hex : "0" + hex;
	}
}
