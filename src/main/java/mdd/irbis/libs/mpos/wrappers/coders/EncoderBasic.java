/*
 * Base for framers that wrap a payload slice in a transport header.
 */
package mdd.irbis.libs.mpos.wrappers.coders;

public abstract class EncoderBasic
{
	public byte[] encode(byte[] data)
	{
		return encode(data, 0, data.length);
	}
	
	abstract byte[] encode(byte[] data, int offset, int length);
}
