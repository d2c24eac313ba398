package mdd.irbis.libs.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

public class DiffUtils
{	
	static public byte[] getRandom(int size) throws Exception
	{
		byte[] value = new byte[size];
		
		// No seed is set before nextBytes, so the SHA1PRNG instance seeds itself on first use.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.nextBytes(value);
		
		return value;
	}
	
	static public String getSha256(String value) throws Exception
	{
		String resultValue = null;		
				
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
  
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // another platform.
        byte[] resultByte = messageDigest.digest(value.getBytes());
        resultValue = ConvertUtils.byteArrayToHex(resultByte);
		
		return resultValue;
	}	
	
	static public String getSha256Zs(String value) throws Exception
	{
		String resultValue = "";		
				
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
  
        byte[] resultByte = messageDigest.digest(value.getBytes());
        
        for (int i = 0; i < resultByte.length; i++)
        {
        	// Bytes get no zero padding: 0x0A becomes "a". The result is lower-case, can be
        	// shorter than 64 characters, and differs from getSha256.
        	resultValue += Integer.toHexString(resultByte[i] & 0xFF);
        }
		
		return resultValue;
	}	
	
	static public String getUid()
	{
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Accepts ASCII digits only; an empty string gives false and null throws NullPointerException.
	 */
	static public Boolean isNumeric(String value)
	{
		if (value.length() > 0)
		{
			for (int i = 0; i < value.length(); i++)
			{
				if ( (value.charAt(i) < '0') || (value.charAt(i) > '9') )
				{
					return false;
				}
			}						
		}
		else 
		{
			return false;
		}
		
		return true;
	}
	
	static public String prepValue(String value)
	{
		String resultValue;
		
		if (value == null)
		{
			resultValue = "null";
		}
		else
		{
			if (value.length() > 0)
			{
				resultValue = value;
			}
			else
			{
				resultValue = "empty";
			}
		}
		
		return resultValue;
	}

	/**
	 * Returns value if non-empty, otherwise defValue. Only when defValue is null does it fall back
	 * to the "null" and "empty" markers.
	 */
	static public String prepValue(String value, String defValue)
	{
		String resultValue;
		
		if ( (value != null) && (value.length() > 0) )
		{
			resultValue = value;
		}
		else
		{
			if (defValue != null)
			{
				resultValue = defValue;
			}
			else
			{
				resultValue = DiffUtils.prepValue(value);
			}
		}
		
		return resultValue;
		
	}	
}
