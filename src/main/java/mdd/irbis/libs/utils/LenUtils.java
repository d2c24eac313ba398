/*
 * Reads and writes unsigned big-endian integers of count bytes at an offset, after checking that
 * the buffer is long enough.
 */
package mdd.irbis.libs.utils;

public class LenUtils
{
	public static int getBinLengthFromBuffer(byte[] buffer, int offset, int count) throws Exception
	{
		int len = 0;

		if (count + offset > buffer.length)
			throw new Exception("Buffer smaller than length size");

		// Example: bytes 0x01 0x02 with count 2 give 258; past four bytes, the high bytes shift
		// out of the int.
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
			{
				len <<= 8;
			}

			len += buffer[i + offset] & 0xFF;
		}

		return len;
	}

	public static void setBinLengthToBuffer(byte[] buffer, int offset, int value, int count) throws Exception
	{
		if (count + offset > buffer.length)
			throw new Exception("Buffer smaller than length size");

		// Fills from the last byte backwards, so 258 with count 2 writes 0x01 0x02; bits above
		// count bytes are dropped.
		for (int i = 1; i <= count; i++)
		{
			buffer[offset + count - i] = (byte)(value & 0xFF);
		
			value >>= 8;
		}		
	}	
}
