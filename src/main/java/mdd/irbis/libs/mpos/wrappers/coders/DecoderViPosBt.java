/*
 * Parses one packet from a byte buffer: a four-byte header (0x55 0xAA, then a little-endian
 * payload length), the payload, then a big-endian CRC16 of the payload. decode returns how many
 * more bytes are needed, or 0 once a full packet has passed the CRC check. After a 0 return,
 * getDecoded holds a copy of the payload. A caller keeps feeding the growing buffer until 0 comes
 * back.
 */
package mdd.irbis.libs.mpos.wrappers.coders;

import mdd.irbis.libs.mpos.utils.Crc16;

public class DecoderViPosBt extends DecoderBasic
{
	/**
	 * Upper bound on the payload length read from the header; a larger value throws instead of
	 * waiting for more data.
	 */
	private static final int VI_MAX_DECODED_LENGTH = 640;
	private static final int VI_HEADER_LENGTH  = 4;
	private static final int VI_CRC_LENGTH     = 2;
	private static final int VI_CRC_OFFSET     = VI_HEADER_LENGTH;
	        
	public DecoderViPosBt()
	{
		super();
	}

	/**
	 * Checks bounds and the magic bytes, then returns the payload length. Bytes 2 and 3 are low
	 * then high, so 0x08 0x01 gives 264.
	 */
	private int verifyHeader(byte[] source, int offset, int length) throws Exception
	{
		if (source.length < (offset + length))
			throw new Exception("Invalid source data offset and length");
		
		if (length < VI_HEADER_LENGTH)
			throw new Exception("Too small header length");
		
		if ( (source[offset + 0] != (byte)0x55) || (source[offset + 1] != (byte)0xAA) )
		{
          	throw new Exception(String.format("Invalid header: %02X %02X", source[offset + 0] & 0xFF, source[offset + 1] & 0xFF));                	
		}
        
		int payloadLength = (source[offset + 3] & 0xFF) << 8;
		payloadLength += source[offset + 2] & 0xFF; 
        
		if (payloadLength > VI_MAX_DECODED_LENGTH)
			throw new Exception(String.format("Invalid length: %d; max.: %d", payloadLength, VI_MAX_DECODED_LENGTH));
        
		return payloadLength;
	}
	
	@Override
	public int decode(byte[] source, int offset, int length) throws Exception 
	{
        int remain = 0;
        
        // Cleared first, so a partial packet or an exception never leaves an earlier payload
        // visible through getDecoded.
        m_decoded = null;

        if ( (source != null) && (length > 0) )
        {
            if (length < VI_HEADER_LENGTH)
            {
                remain = VI_HEADER_LENGTH - length;
            }
            else
            {
                int payloadLength = verifyHeader(source, offset, length);
                
                // Example: the header says 8 payload bytes and 10 bytes are available, so 4+8+2=14
                // are needed and 4 is returned. Bytes past the packet end are ignored.
                if (payloadLength + VI_HEADER_LENGTH + VI_CRC_LENGTH > length)
                {
                    remain = (payloadLength + VI_HEADER_LENGTH + VI_CRC_LENGTH) - length;
                }
                else
                {
                    int crcCalc = Crc16.calculate(source, VI_CRC_OFFSET + offset, payloadLength);

                    int crcValue = (source[offset + VI_CRC_OFFSET + payloadLength] & 0xFF) << 8;
                    crcValue += source[offset + VI_CRC_OFFSET + payloadLength + 1] & 0xFF;

                    if (crcCalc != crcValue)
                    {
                        throw new Exception(String.format("Invalid packet CRC16. crcValue: %04X; crcCalc: %04X", crcValue, crcCalc));
                    }
                    else
                    {
                        m_decoded = new byte[payloadLength];
                        System.arraycopy(source, offset + VI_HEADER_LENGTH, m_decoded, 0, payloadLength);
                    }
                }
            }
        }
        else
        {
            remain = VI_HEADER_LENGTH;
        }        
        
        return remain;
	}
}
