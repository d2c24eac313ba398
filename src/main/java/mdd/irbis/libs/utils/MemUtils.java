package mdd.irbis.libs.utils;

import java.util.Arrays;

/**
 * Static helpers only; the class keeps no state.
 */
public class MemUtils
{
	/**
	 * A new buffer of the given size with every byte set to fill, e.g. (16, 0xFF) for a blank key.
	 */
	public static byte[] newByteBuffer(int size, byte fill)
	{
		// A negative size throws NegativeArraySizeException; size 0 gives an empty buffer.
		byte[] buffer = new byte[size];
		Arrays.fill(buffer, fill);
		return buffer;
	}
}
