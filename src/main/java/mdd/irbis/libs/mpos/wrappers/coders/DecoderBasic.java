/*
 * Base for packet decoders that report how many more bytes are needed and keep the last complete
 * payload.
 */
package mdd.irbis.libs.mpos.wrappers.coders;

public abstract class DecoderBasic
{
	protected byte[] m_decoded;
	
	public DecoderBasic()
	{
		m_decoded = null;
	}
	
	public byte[] getDecoded()
	{
		return m_decoded;
	}
	
	public int decode(byte[] source) throws Exception
	{
		return decode(source, 0, source.length);
	}
	
	public abstract int decode(byte[] source, int offset, int length) throws Exception;
}
