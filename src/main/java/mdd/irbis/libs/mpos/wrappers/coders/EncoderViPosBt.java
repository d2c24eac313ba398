/*
 * Frames a payload as 0xAA 0x55, a two-byte little-endian length, the payload and a big-endian
 * CRC16 of the payload, so the output is six bytes longer than the input.
 */
package mdd.irbis.libs.mpos.wrappers.coders;

import mdd.irbis.libs.mpos.utils.Crc16;

public class EncoderViPosBt extends EncoderBasic
{
	public EncoderViPosBt()
	{
		super();
	}
	
	@Override
	byte[] encode(byte[] data, int offset, int length)
	{
        byte[] result = new byte[length + 6];
        result[0] = (byte)0xAA;
        result[1] = (byte)0x55;
        // Only the low 16 bits of the length are stored.
        result[2] = (byte)(length & 0x00FF);
        result[3] = (byte)((length >> 8) & 0x00FF);
        
        System.arraycopy(data, offset, result, 4, length);
        
        int crc = Crc16.calculate(data, offset, length);
        
        result[length + 4] = (byte)((crc >> 8) & 0x00FF);
        result[length + 5] = (byte)(crc & 0x00FF);
        
		return result;
	}
}
