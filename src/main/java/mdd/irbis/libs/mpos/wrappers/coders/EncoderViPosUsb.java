/*
 * Prefixes a payload with its length as two big-endian bytes, e.g. 300 becomes 0x01 0x2C; only the
 * low 16 bits of the length fit.
 */
package mdd.irbis.libs.mpos.wrappers.coders;

public class EncoderViPosUsb extends EncoderBasic
{
	public EncoderViPosUsb()
	{
		super();
	}

	@Override
	byte[] encode(byte[] data, int offset, int length)
	{
        byte[] result = new byte[length + 2];  
        result[0] = (byte)((length >> 8) & 0x00FF);
        result[1] = (byte)(length & 0x00FF);

        System.arraycopy(data, offset, result, 2, length);

		return result;
	}	
}
