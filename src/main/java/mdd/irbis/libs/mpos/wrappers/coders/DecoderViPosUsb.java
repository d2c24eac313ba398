/*
 * Parses one packet made of a big-endian two-byte length followed by that many payload bytes, with
 * no checksum. decode returns how many more bytes are needed, or 0 with the payload copied for
 * getDecoded.
 */
package mdd.irbis.libs.mpos.wrappers.coders;

public class DecoderViPosUsb extends DecoderBasic
{
	private static final int MAX_PACKET_LENGTH = 1024;
	private static final int HEADER_LENGTH     = 2;
	        
	public DecoderViPosUsb()
	{
		super();
	}
	
	@Override
	public int decode(byte[] source, int offset, int length) throws Exception
	{
        int remain = 0;

        m_decoded = null;

        if ( (source != null) && (length > 0) )
        {
            if (source.length < offset + length)
                throw new Exception("Invalid source data offset and length");

            if (length < HEADER_LENGTH)
            {
                remain = HEADER_LENGTH - length;
            }
            else
            {
            	// Example: header 0x01 0x00 means 256 payload bytes, so a complete packet spans
            	// 258 bytes.
            	int expectedLength = (source[offset] & 0xFF) << 8;
            	expectedLength    += source[offset+1] & 0xFF;

                if (expectedLength > MAX_PACKET_LENGTH)
                	throw new Exception(String.format("Invalid header packet length: %d; max.: %d", expectedLength, MAX_PACKET_LENGTH));

                // Example: header 0x00 0x05 with 4 bytes available gives 5+2-4=3 more bytes
                // needed.
                if (expectedLength + HEADER_LENGTH > length)
                {
                    remain = expectedLength + HEADER_LENGTH - length;
                }
                else
                {
                    m_decoded = new byte[expectedLength];
                    System.arraycopy(source, offset+HEADER_LENGTH, m_decoded, 0, m_decoded.length);
                }
            }
        }
        else
        {
            remain = HEADER_LENGTH;
        }

        return remain;		
	}
}
