/*
 * Converts between byte arrays and upper-case hex text, and parses integers with fallbacks. The
 * hex overloads funnel into the three-argument form, and the parsers catch NumberFormatException
 * instead of passing it on.
 */
package mdd.irbis.libs.utils;

public class ConvertUtils
{
	public static String byteArrayToHex(byte[] data)
	{
		String resultHex = null;
		
		if (data != null)
		{
			resultHex = ConvertUtils.byteArrayToHex(data, 0, data.length);
		}

		return resultHex;
	}

	public static String byteArrayToHex(byte[] data, int offset)
	{
		String resultHex = null;
		
		if (data != null)
		{
			resultHex = ConvertUtils.byteArrayToHex(data, offset, data.length - offset);
		}

		return resultHex;
	}
	
	/**
	 * Stops at the array end instead of throwing, so a length past the end yields a shorter
	 * string. Null data gives null, not "".
	 */
	public static String byteArrayToHex(byte[] data, int offset, int length)
	{
		int i;
		String resultHex = null;
		
		if (data != null)
		{			
			resultHex = "";
			
			for (i = 0; i < length; i++)
			{
				if (i + offset >= data.length)
					break;
				
				resultHex += String.format("%02X", data[i + offset] & 0xFF);
			}
		}

		return resultHex;
	}

	/**
	 * Any character that is not a hex digit maps to 0 instead of raising an error.
	 */
	private static int getIntFromHexOctet(byte value)
	{
		int res = 0;

		if ( (value >= (byte)'0') && (value <= (byte)'9') )
		{
			res = value - (byte)'0'; 
		}
		else
		{
			if ( (value >= (byte)'A') && (value <= (byte)'F') )
			{
				res = value - (byte)'A' + 10; 
			}
			else
			{
				if ( (value >= (byte)'a') && (value <= (byte)'f') )
				{
					res = value - (byte)'a' + 10; 
				}
			}
		}

		return res;
	}

	/**
	 * Each pair of characters becomes one byte, the first character giving the high nibble. An odd
	 * trailing character is dropped, so "0aF" gives the single byte 0x0A, and a string under two
	 * characters gives null. getBytes uses the platform charset.
	 */
	public static byte[] hexToByteArray(String hexValue)
	{
		byte[] hexArray = null;
		
		if (hexValue != null)
		{			
			byte[] valueArray = hexValue.getBytes();
			
			int len = valueArray.length / 2;
			
			if (len > 0)
			{
				hexArray = new byte[len];
				
				for (int i = 0; i < len; i++)
				{
					hexArray[i] = (byte)(ConvertUtils.getIntFromHexOctet(valueArray[i * 2]) * 16 + ConvertUtils.getIntFromHexOctet(valueArray[i * 2 + 1]));
				}
			}
		}
		
		return hexArray;
	}

	public static int parseInt(String value, int defValue)
	{
		int resValue = defValue; 
		
		if (value != null)
		{
			try
			{
				resValue = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				// keep the default value
			}
		}
		
		return resValue;
	}
	
	/**
	 * Uses Long.parseLong, so any value in long range passes even where Integer.parseInt would
	 * reject it; null returns false.
	 */
	public static boolean tryParseInt(String value)
	{	
		boolean result = true;
		
		try
		{
			Long.parseLong(value);
		}
		catch (NumberFormatException nfe)
		{
			result = false;
		}
		
		return result;
		
	}
}
