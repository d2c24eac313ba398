/*
 * Reads and writes BER-TLV items on byte-array streams. readTLVItem parses a tag id and then a
 * length-prefixed value into a TLVItem, and writeTLVItem emits the id, the encoded length and the
 * value. Lengths up to 127 use one byte, and longer ones use 0x80 or'd with a count of up to four
 * big-endian bytes. Empty, truncated or oversized input raises Exception.
 */
package mdd.irbis.libs.mpos.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import mdd.irbis.libs.utils.ConvertUtils;

public class TLVParser {
	private final static int MAX_LENGTH_SIZE = 4;

	private static byte[] readTagId(ByteArrayInputStream is) throws Exception {
		if (is.available() <= 0) {
			throw new Exception(String.format("TLVPrimitives.readTagId empty buffer"));
		}
		
		// The byte cast makes values above 0x7F negative, but write keeps only the low eight bits
		// and the 0x1F test is unaffected.
		int b = (byte)is.read();
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(b);
		
		// When the low five bits are all set, more id bytes follow until one has bit 8 clear, so
		// 9F 66 stops after 66.
		if ((b & 0x1F) == 0x1F) {
			do {
				// end of stream is reported as -1
				b = is.read();
				if (b < 0) {
					throw new Exception(String.format("TLVPrimitives.readTagId failed. Invalid tagId size: " + ConvertUtils.byteArrayToHex(os.toByteArray())));
				}
				os.write(b);
			} while ((b & 0x80) != 0);
		}
		return os.toByteArray();
	}

	private static byte[] readTagValue(ByteArrayInputStream is) throws Exception {
		if (is.available() <= 0) {
			throw new Exception(String.format("TLVPrimitives.readTagValue empty buffer"));
		}
		
		int b = is.read();

		int ls;
		// If bit 8 is clear, this byte is the length itself (0 to 127); otherwise its low seven
		// bits count the length bytes that follow.
		if ((b & 0x80) == 0) {
			ls = 0;
		} else {
			ls = (b & 0x7F);
		}

		if (ls > MAX_LENGTH_SIZE) {
			throw new Exception(String.format("TLVPrimitives.readTagValue. Too big length size %d", ls));
		} else if (ls > is.available()) {
			throw new Exception(String.format("TLVPrimitives.readTagValue. Invalid length size (size: %d; ls: %d)", is.available(), ls));
		} else {
			int valueLen = ls > 0 ? 0 : b;

			if (ls > 0) {
				while (ls > 0) {
					// The length bytes are combined big-endian, so 82 01 2C gives 1 and then
					// 1*256+0x2C = 300.
					valueLen = (valueLen > 0 ? valueLen * 256 : 0) + (is.read() & 0xff);
					--ls;
				}
			}

			// The length is checked against the remaining bytes before allocating, so a truncated
			// value is rejected instead of being partly read.
			if (valueLen > is.available()) {
				throw new Exception(String.format("TLVPrimitives.readTagValue. Value length exceeds buffer size (size: %d; length: %d)", is.available(), valueLen));
			} else {
				final byte[] value = new byte[valueLen];
				try {
					is.read(value);
				} catch (Throwable t) {
					throw new Exception(String.format("TLVPrimitives.readTagValue. Read value exception, len: %d", valueLen), t);
				}
				return value;
			}
		}
	}

	public static TLVItem readTLVItem(ByteArrayInputStream is) throws Exception {
        return new TLVItem(readTagId(is), readTagValue(is));
	}

	private static void writeTagValueLength(ByteArrayOutputStream os, int valueLength) {
		final int MAX_VALUE_LEN = 127;
		// A negative length has a nonzero top byte, so it takes the four-byte long form.
		if (valueLength > MAX_VALUE_LEN || valueLength < 0) {
			int ls;
			if ((valueLength & 0xFF000000) != 0) {
				// 4 bytes
				ls = MAX_LENGTH_SIZE;
			} else if ((valueLength & 0x00FF0000) != 0) {
				// 3 bytes
				ls = 3;
			} else if ((valueLength & 0x0000FF00) != 0) {
				// 2 bytes
				ls = 2;
			} else {
				// 1 byte
				ls = 1;
			}
			
			// For example, 300 has a nonzero second byte, so ls is 2 and the output is 82 01 2C.
			os.write(0x80 | ls);
			for (int i = ls - 1; i >= 0; --i) {
				os.write(((i > 0) ? (valueLength >> i * 8) : valueLength) & 0xFF);
			}
		} else {
			os.write(valueLength);
		}
	}
	
	public static void writeTLVItem(ByteArrayOutputStream os, TLVItem tlvi) throws Exception {
		try {
			os.write(tlvi.getId());
			// A null id or value fails inside this block and is rethrown wrapped in Exception.
			writeTagValueLength(os, tlvi.getValue().length);
			os.write(tlvi.getValue());
		} catch (Throwable t) {
			throw new Exception("TLVPrimitives.writeTLVItem. Write tag to stream exception", t);
		}
	}
}
