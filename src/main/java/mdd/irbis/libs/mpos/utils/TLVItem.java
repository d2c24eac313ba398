/*
 * Holds one TLV tag id and its value as byte arrays. The set method copies both inputs, so later
 * edits to the caller's arrays leave the item untouched, but the getters return the stored arrays.
 */
package mdd.irbis.libs.mpos.utils;

import java.util.Arrays;

public class TLVItem {
	private byte[] m_tagId = null;
	private byte[] m_tagValue = null;
	
	public TLVItem() {
	}

	public TLVItem(byte[] tagId, byte[] tagValue) {
		set(tagId, tagValue);
	}
	
	public byte[] getId() {
		return m_tagId;
	}
	
	public byte[] getValue() {
		return m_tagValue;
	}
	
	public void set(byte[] tagId, byte[] tagValue) {
		m_tagId = tagId != null ? Arrays.copyOf(tagId, tagId.length) : null;
		m_tagValue = tagValue != null ? Arrays.copyOf(tagValue, tagValue.length) : null;
	}
}
