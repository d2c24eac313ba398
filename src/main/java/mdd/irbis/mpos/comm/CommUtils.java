/*
 * Static helpers for the communication layer: 4-byte length encoding and request framing, RSA
 * session key generation and block-wise RSA encryption and decryption, and unpacking a Base64 init
 * bundle of typed records. From that bundle, getNodeKsData decrypts the node's private key with a
 * 3DES key derived from a passphrase and stores it with the node certificate in a serialized key
 * store, and getTrustData extracts the trust certificate. BIG_ENDIAN_ORDER is shared mutable state
 * that governs both directions of the length encoding, so sender and receiver must agree on it.
 */
package mdd.irbis.mpos.comm;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommUtils {
	
	// Big endian or Little endian byte order
	public static boolean BIG_ENDIAN_ORDER = true;
	
	// Packet type
	public static byte PACKET_TYPE_OPEN  = (byte)0x00;
	/**
	 * Type byte placed at offset 1 of encrypted requests by CommThread.
	 */
	public static byte PACKET_TYPE_CLOSE = (byte)0x01;
	public static byte PACKET_TYPE_SSL = (byte)0xFF;

    /**
     * getBlockSize always returns a multiple of this, and never less than 128.
     */
    private static int MIN_BLOCK_SIZE = 128;
    private static int SESSION_KEY_SIZE = 128; // bytes, i.e. 1024 bit

    /**
     * PKCS#1 v1.5 padding uses at least 11 bytes per block, so a 128-byte RSA block carries at
     * most 117 bytes of plaintext.
     */
    private static final int PKCS1_BLOCK_OFFSET = 11;

    /**
     * Record type codes in the init bundle read by getFieldCrtMaterial.
     */
    private static byte NODE_CRT_TYPE = 1;
    private static byte NODE_KEY_TYPE = 2;
    private static byte TRUST_CRT_TYPE = 3;

	/**
	 * Reads only the first 4 bytes; e.g. 00 00 01 02 gives 258 big-endian. Null or shorter input
	 * gives 0, and a first byte of 0x80 or more (big-endian) overflows to a negative int.
	 */
	public static int getLengthFromBytes(byte[] b) {
		int result = 0;
		
		if (null == b || b.length < 4) {
			return result;
		}

		if (BIG_ENDIAN_ORDER) {
			result = (
				((b[3] & 0xFF)) +
				((b[2] & 0xFF) * 0x100) +
				((b[1] & 0xFF) * 0x10000) +
				((b[0] & 0xFF) * 0x1000000)
				);
		} else {
			result = (
				((b[0] & 0xFF)) +
				((b[1] & 0xFF) * 0x100) +
				((b[2] & 0xFF) * 0x10000) +
				((b[3] & 0xFF) * 0x1000000)
				);
		}
		return result;
	} // getLengthFromBytes method end

	/**
	 * Inverse of getLengthFromBytes for non-negative values: 258 gives 00 00 01 02 in big-endian
	 * order.
	 */
	public static byte[] getBytesFromLength(int length) {
		byte[] bLength = new byte[4];

		if (BIG_ENDIAN_ORDER) {
			bLength[3] = (byte)((length)%256);
			bLength[2] = (byte)((length)/0x100%256);
			bLength[1] = (byte)((length)/0x10000%256);
			bLength[0] = (byte)((length)/0x1000000%256);
		} else {
			bLength[0] = (byte)((length)%256);
			bLength[1] = (byte)((length)/0x100%256);
			bLength[2] = (byte)((length)/0x10000%256);
			bLength[3] = (byte)((length)/0x1000000%256);
		}

		return bLength;
	} // getBytesFromLength method end ...

    // Create request
	public static byte[] getRequest(byte[] bData) {
		if (null == bData) {
			return null;
		}

		// The prefix counts only the payload, not itself: a 10-byte payload becomes 14 bytes
		// starting 00 00 00 0A.
		byte[] bLength = getBytesFromLength(bData.length);
		byte[] bResult = new byte[bData.length + 4]; 

		try {
			System.arraycopy(bLength, 0, bResult, 0, 4);
			System.arraycopy(bData, 0, bResult, 4, bData.length);

			return bResult;
			
		}
		catch (Exception e) {
		}

		return null;
	}

    /**
     * 128 bytes × 8 = 1024-bit RSA seeded from SHA1PRNG; throws if either algorithm is
     * unavailable.
     */
    public static KeyPair genSessionKeys() throws Exception
    {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        keyGen.initialize(SESSION_KEY_SIZE*8, random);

        return keyGen.genKeyPair();
    }

    /**
     * Providers may report a small or zero RSA block size, so below 127 the size is taken from the
     * modulus: 1024 bits gives 128, 2048 gives 256. Otherwise it is rounded to the nearest
     * multiple of 128, e.g. 200 gives (200+64)/128*128 = 256.
     */
    private static int getBlockSize(Cipher cipher, RSAKey key) {
        int blockSize = cipher.getBlockSize();

        if (blockSize < (MIN_BLOCK_SIZE - 1)) {

            blockSize = (key.getModulus().bitLength() + 7) / 8;
            // Rounds down, so a 1000-bit modulus (125 bytes) becomes 0 and is then raised to 128
            // below.
            blockSize = (blockSize/MIN_BLOCK_SIZE)*MIN_BLOCK_SIZE;
        } else {
            blockSize = (blockSize + MIN_BLOCK_SIZE/2)/MIN_BLOCK_SIZE*MIN_BLOCK_SIZE;
        }
        if (blockSize < MIN_BLOCK_SIZE) {
            blockSize = MIN_BLOCK_SIZE;
        }

        return blockSize;
    }
    
    /**
     * Zero-pads up to the next multiple of blockSize: 130 bytes with block 128 give 256; empty
     * input gives an empty array.
     */
    private static byte[] getPadData(byte[] bData, int blockSize) {

        int padSize = ((bData.length + blockSize - 1)/blockSize) * blockSize;

        byte[] bPadData = new byte[padSize];

        System.arraycopy(bData, 0, bPadData, 0, bData.length);

        for (int i = bData.length; i < bPadData.length; i++) {
            bPadData[i] = 0;
        }

        return bPadData;
    }

    /**
     * Drops trailing zero bytes only; an all-zero input gives an empty array.
     */
    private static byte[] getTrimData(byte[] bData) {

        int trimSize = bData.length;

        for (int i = bData.length-1; i >= 0; i--) {
            if (bData[i] == 0) {
                trimSize--;
            } else {
                break;
            }
        }

        byte[] bTrimData = new byte[trimSize];
        System.arraycopy(bData, 0, bTrimData, 0, bTrimData.length);

        return bTrimData;
    }

    //general rsa encoding process
    public static byte[] encryptRsa(byte[] bSrcBuf,  PublicKey pubKey) throws Exception {

        byte[] bDstBuffer = null;
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            RSAKey rsaKey = (RSAKey)pubKey;

            // Each block of plaintext is shrunk by the padding overhead: with a 1024-bit key,
            // 128-byte output blocks take 117 input bytes.
            int iDstBlockSize = getBlockSize(cipher, rsaKey);
            int iSrcBlockSize = iDstBlockSize - PKCS1_BLOCK_OFFSET;

            // Number of full blocks before the last: 266 bytes give 265/117 = 2, so 117 + 117 + 32
            // bytes encrypt to 3 × 128 = 384. Empty input gives 0 here and one block from the
            // final doFinal.
            int iCount = (bSrcBuf.length - 1) / iSrcBlockSize;

            //buffer expanded so we can fill'n padData
            bDstBuffer = new byte[(iCount + 1)*iDstBlockSize];
            int iDstPos = 0;
            int iSrcPos = 0;

            for (int i = 0; i < iCount; i++) {
                iDstPos += cipher.doFinal(bSrcBuf, iSrcPos, iSrcBlockSize, bDstBuffer, iDstPos);
                iSrcPos += iSrcBlockSize;
            }

            iDstPos += cipher.doFinal(bSrcBuf, iSrcPos, bSrcBuf.length - iSrcPos, bDstBuffer, iDstPos);

            // The buffer was sized for iCount + 1 whole blocks; trimming keeps exactly the bytes
            // the cipher wrote. Any cipher failure returns null instead of throwing.
            bDstBuffer =  Arrays.copyOf(bDstBuffer, iDstPos);

        } catch (Exception e) {
            bDstBuffer = null;
        }

        return bDstBuffer;
    }

    public static byte[] decryptRsa(byte[] bSrcBuf,  PrivateKey prvKey) throws Exception {
        byte[] bDstBuf = null;
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, prvKey);

            RSAKey rsaKey = (RSAKey)prvKey;

            int iSrcBlockSize = getBlockSize(cipher, rsaKey);
            int iDstBlockSize = iSrcBlockSize - PKCS1_BLOCK_OFFSET;

            // Input is split into whole 128-byte blocks (1024-bit key); 384 bytes give 383/128 = 2
            // full blocks plus a final one. A length that is not a block multiple makes the last
            // doFinal fail and the method return null.
            int iCount = (bSrcBuf.length - 1) /iSrcBlockSize;

            // Each block decrypts to at most 117 bytes; the extra 11 bytes are slack, and the copy
            // below keeps only what was written.
            bDstBuf = new byte[(iCount + 1) * iDstBlockSize + PKCS1_BLOCK_OFFSET];
            int iDstPos = 0;

            int iSrcPos = 0;
            for (int i = 0; i < iCount; i++) {
                iDstPos += cipher.doFinal(bSrcBuf,  iSrcPos, iSrcBlockSize, bDstBuf, iDstPos);
                iSrcPos += iSrcBlockSize;
            }

            iDstPos += cipher.doFinal(bSrcBuf,  iSrcPos, bSrcBuf.length - iSrcPos, bDstBuf, iDstPos);

            bDstBuf = Arrays.copyOf(bDstBuf, iDstPos);

        } catch (Exception e) {
            bDstBuf = null;
        }

        return bDstBuf;
    }

    /**
     * Fills 24 bytes by walking the passphrase bytes forward, then backward, alternately; e.g.
     * "abc" yields abc cba abc cba … for 24 bytes.
     */
    private static byte[] getPassKey(String strKey) throws Exception {
        byte[] bDstDesKey = new byte[24];

        byte[] bAddToKey = strKey.getBytes("UTF8");

        //mca-3des-key generation
        int idx;
        for (int i = 0; i < bDstDesKey.length; i++)
        {
            if ( ( (i/bAddToKey.length)%2) == 0)
            {
                idx = i%bAddToKey.length; //идем вперед по AddTo
            }
            else
            {
                idx = bAddToKey.length-(i%bAddToKey.length+1); //идем назад
            }

            bDstDesKey[i] = bAddToKey[idx];
        }

        return bDstDesKey;
    }

    /**
     * The bundle is a sequence of records: 4-byte length, 1 type byte, then the body. Returns the
     * body of the first record of the wanted type, skipping others; e.g. asking for type 2 in
     * [3,type 1][3 bytes][5,type 2][5 bytes] skips 3 bytes and returns the 5. Returns null when no
     * record matches or parsing throws.
     */
    public static byte[] getFieldCrtMaterial(byte[] crtMaterial, byte cerType) {

        try {
            byte[] bResult = null;
            ByteArrayInputStream input = new ByteArrayInputStream(crtMaterial);

            byte[] bBuffer = new byte[5];

            // Stops when fewer than 5 header bytes remain, so a trailing partial header ends the
            // scan.
            while ((input.read(bBuffer) == bBuffer.length)) {
                int iLength = getLengthFromBytes(bBuffer);

                if (bBuffer[4] == cerType) {
                    bResult =  new byte[iLength];
                    input.read(bResult);
                    return bResult;
                } else {
                    input.skip(iLength);
                }
            }

            return bResult;
        } catch (Exception e) {}

        return null;
    }

    /**
     * Decodes the bundle, 3DES-CBC-decrypts the node key record with a zero IV and the
     * passphrase-derived key, parses it as a PKCS#8 RSA private key, pairs it with the X.509 node
     * certificate in a new key store, and returns that store serialized and Base64-encoded. Any
     * failure, or a missing record, returns null.
     */
    public static String getNodeKsData(String strInitBuf, String strPass) {
        try {

            byte[] cerMaterial = Base64.decode(strInitBuf, Base64.DEFAULT);

            byte[] cerBuf = getFieldCrtMaterial(cerMaterial, NODE_CRT_TYPE);
            byte[] keyBuf = getFieldCrtMaterial(cerMaterial, NODE_KEY_TYPE);

            if (cerBuf == null || keyBuf == null) {
                return null;
            }

            //IV
            byte[] bIv= new byte[8];
            for (int i = 0; i < bIv.length; i++) {bIv[i] = 0;}
            IvParameterSpec iv = new IvParameterSpec(bIv);

            //prepare key to decrypt part of key Data
            SecretKey key3Des = new SecretKeySpec(getPassKey(strPass), "DESede");

            Cipher c3desKey = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c3desKey.init(Cipher.DECRYPT_MODE, key3Des, iv);
            byte[] keyBufAfter = c3desKey.doFinal(keyBuf);

            //preparing key
            PKCS8EncodedKeySpec pKeySpec = new PKCS8EncodedKeySpec(keyBufAfter);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey prk = keyFactory.generatePrivate(pKeySpec);

            //prepare cerBuf for cert
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            // Loading with nulls creates an empty store, which must happen before setKeyEntry.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            Certificate chain[] = {
                certFactory.generateCertificate(new ByteArrayInputStream(cerBuf))
            };

            // The passphrase protects both this key entry and, below, the whole serialized store.
            ks.setKeyEntry("mca_client",
                    prk,
                    strPass.toCharArray(),
                    chain
            );

            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            ks.store(baos, strPass.toCharArray());
            byte[] buf=baos.toByteArray();

            return Base64.encodeToString(buf, Base64.DEFAULT);

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the trust certificate record re-encoded as Base64, or null when the bundle has none.
     */
    public static String getTrustData(String strInitBuf) {
        byte[] cerMaterial = Base64.decode(strInitBuf, Base64.DEFAULT);

        byte[] cerBuf = getFieldCrtMaterial(cerMaterial, TRUST_CRT_TYPE);
        return (cerBuf == null)? null : Base64.encodeToString(cerBuf, Base64.DEFAULT);
    }

}
