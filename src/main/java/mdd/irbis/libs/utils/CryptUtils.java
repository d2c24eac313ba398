/*
 * Wraps triple-DES (DESede) encryption and decryption in CBC and ECB modes through the JCE Cipher,
 * plus two MAC calculations built on CBC encryption. Every public overload narrows down to
 * crypt3Des. The short overloads default to the whole array, a zero eight-byte IV for CBC and
 * "NoPadding". Under "NoPadding", input lengths must be whole multiples of eight bytes or doFinal
 * throws. get3DesKey widens 16-byte keys to 24 bytes; other lengths reach SecretKeySpec unchanged.
 */
package mdd.irbis.libs.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils
{   
    /**
     * The MAC is the last eight-byte block of a zero-IV CBC encryption without padding, so the
     * data slice must be a multiple of eight bytes. For 24 bytes of data, ciphertext bytes 16..23
     * are returned.
     */
    public static byte[] Calculate3DesMac(byte[] data, int offset, int length, byte[] keyValue) throws Exception
    {
    	byte[] result = new byte[8];
    	
        byte[] resEnc = Encrypt3DesCBC(data, offset, length, keyValue);

        if (resEnc.length < 8)
            throw new Exception("Invalid MAC result length");
        
        System.arraycopy(resEnc, resEnc.length - 8, result, 0, 8);

        return result;
    }

    /**
     * All blocks but the last are CBC-encrypted under a key built from the first eight key bytes
     * alone. The last ciphertext block of that pass becomes the IV for encrypting the final block
     * under the full key, and those eight bytes are the MAC. For 16 bytes of data, block one
     * produces the IV used to encrypt block two.
     */
    public static byte[] CalculateDoubleMac(byte[] data, int offset, int length, byte[] keyValue) throws Exception
    {
    	byte[] result = new byte[8];
        byte[] resEnc;

        byte[] key3Des = new byte[16];

        // Checked up front because the NoPadding ciphers below accept only whole eight-byte
        // blocks.
        if (length % 8 != 0)
            throw new Exception("Invalid data block length");

        if (length > 8)
        {
            // Both halves hold the same eight bytes, and get3DesKey then widens this to that block
            // three times.
            System.arraycopy(keyValue, 0, key3Des, 0, 8);
            System.arraycopy(keyValue, 0, key3Des, 8, 8);
            
            resEnc = Encrypt3DesCBC(data, offset, length - 8, key3Des);

            if (resEnc.length < 8)
                throw new Exception("Invalid MAC result length");

            System.arraycopy(resEnc, resEnc.length - 8, result, 0, 8);
        }
        else
        {
        	// A single block is encrypted with a zero IV
        	result = new byte[8];        	
        }

        // result is either the chained value from the first pass or eight zero bytes, and keyValue
        // is used here exactly as passed in.
        resEnc = Encrypt3DesCBC(data, offset + length - 8, 8, keyValue, result, "NoPadding");
        
        return resEnc;
    }
    
	public static byte[] Decrypt3DesCBC(byte[] source, int offset, int length, byte[] keyValue) throws Exception
	{
		return CryptUtils.Decrypt3DesCBC(source, offset, length, keyValue, "NoPadding");
	}
	
	public static byte[] Decrypt3DesCBC(byte[] source, int offset, int length, byte[] keyValue, String transformation) throws Exception
	{
        byte[] IV = new byte[8];
        
        for (int i = 0; i < IV.length; i++)
            IV[i] = (byte)0x00;        
        
		// Decrypts with an eight-byte IV of zeros, the same default the encryption overloads use.
		return CryptUtils.Decrypt3DesCBC(source, offset, length, keyValue, IV, transformation);
	}

	public static byte[] Decrypt3DesCBC(byte[] source, int offset, int length, byte[] keyValue, byte[] IV, String transformation) throws Exception
	{
	    return crypt3Des(source, offset, length, keyValue, IV, "DESede/CBC/" + transformation, Cipher.DECRYPT_MODE);
	}
	
	public static byte[] Decrypt3DesCBC(byte[] source, byte[] keyValue) throws Exception
	{
		return CryptUtils.Decrypt3DesCBC(source, 0, source.length, keyValue);
	}
	
	public static byte[] Decrypt3DesECB(byte[] source, int offset, int length, byte[] keyValue) throws Exception
	{
		return CryptUtils.Decrypt3DesECB(source, offset, length, keyValue, "NoPadding");
	}
	
	public static byte[] Decrypt3DesECB(byte[] source, int offset, int length, byte[] keyValue, String transformation) throws Exception
	{
	    return crypt3Des(source, offset, length, keyValue, null, "DESede/ECB/" + transformation, Cipher.DECRYPT_MODE);
	}
	
	public static byte[] Decrypt3DesECB(byte[] source, byte[] keyValue) throws Exception
	{
		return CryptUtils.Decrypt3DesECB(source, 0, source.length, keyValue);
	}

	public static byte[] Encrypt3DesCBC(byte[] source, int offset, int length, byte[] keyValue) throws Exception
	{
		return CryptUtils.Encrypt3DesCBC(source, offset, length, keyValue, "NoPadding");
	}
	
	public static byte[] Encrypt3DesCBC(byte[] source, int offset, int length, byte[] keyValue, String transformation) throws Exception
	{
        byte[] IV = new byte[8];
        
        for(int i = 0; i < IV.length; i++){IV[i] = (byte)0x00;}
        
		return CryptUtils.Encrypt3DesCBC(source, offset, length, keyValue, IV, transformation);
	}
	
	public static byte[] Encrypt3DesCBC(byte[] source, int offset, int length, byte[] keyValue, byte[] IV, String transformation) throws Exception
	{
	    return crypt3Des(source, offset, length, keyValue, IV, "DESede/CBC/" + transformation, Cipher.ENCRYPT_MODE);
	}
	
	public static byte[] Encrypt3DesCBC(byte[] source, byte[] keyValue) throws Exception
	{
		return CryptUtils.Encrypt3DesCBC(source, 0, source.length, keyValue);
	}
	
	public static byte[] Encrypt3DesECB(byte[] source, int offset, int length, byte[] keyValue) throws Exception
	{
		return CryptUtils.Encrypt3DesECB(source, offset, length, keyValue, "NoPadding");
	}
	
	public static byte[] Encrypt3DesECB(byte[] source, int offset, int length, byte[] keyValue, String transformation) throws Exception
	{
	    return crypt3Des(source, offset, length, keyValue, null, "DESede/ECB/" + transformation, Cipher.ENCRYPT_MODE);
	}
	
	public static byte[] Encrypt3DesECB(byte[] source, byte[] keyValue) throws Exception
	{
		return CryptUtils.Encrypt3DesECB(source, 0, source.length, keyValue);
	}
	
	private static byte[] crypt3Des(byte[] source, int offset, int length, byte[] keyValue, byte[] IV, String transformation, int cryptDirection) throws Exception
	{
		IvParameterSpec iv = null;
		
		if (IV != null)
		{
			iv = new IvParameterSpec(IV);
		}
		
		SecretKeySpec secretKey = new SecretKeySpec(CryptUtils.get3DesKey(keyValue), "DESede");		
		
		Cipher cipher = Cipher.getInstance(transformation);
		
		if (iv != null)
		{
			cipher.init(cryptDirection, secretKey, iv);			
		}
		else
		{
			cipher.init(cryptDirection, secretKey);
		}

		// Only source[offset .. offset+length) is processed, and a fresh Cipher is built on every
		// call, so no state is shared between calls.
		return cipher.doFinal(source, offset, length);
	}
	
	/**
	 * A 16-byte key K1 K2 becomes the 24-byte K1 K2 K1, giving DESede a full-length key. Any other
	 * length, including an existing 24-byte key, is returned as the same array, and SecretKeySpec
	 * and Cipher decide whether it is valid.
	 */
	private static byte[] get3DesKey(byte[] keyValue)
	{
	    byte[] result;

	    if (keyValue.length == 16)
	    {
	        result = new byte[24];

	        System.arraycopy(keyValue, 0, result, 0, 16);
	        System.arraycopy(keyValue, 0, result, 16, 8);
	    }
	    else
	    {
	        result = keyValue;
	    }

	    return result;
	}
}
