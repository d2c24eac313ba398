package mdd.irbis.libs.mpos.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class RSACoder {

    private static final String KEYGEN_ALGO = "RSA";
    private static final String SECRAND_ALGO = "SHA1PRNG";
    private static final String CIPHER_ALGO = "RSA/ECB/PKCS1Padding";

    /**
     * PKCS#1 v1.5 padding takes at least 11 bytes of each block.
     */
    private static final int PAD_LEAST_BYTES = 11;

    public static KeyPair generateKeys(int keyBitsSize) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEYGEN_ALGO);
        // The key pair is generated from a SHA1PRNG instance; getInstance throws if the provider
        // lacks it.
        SecureRandom srand = SecureRandom.getInstance(SECRAND_ALGO);

        keyGen.initialize(keyBitsSize, srand);
        return keyGen.genKeyPair();
    }

    /**
     * Encrypt data using public key.
     * Input data may appear longer than modulus lenghth. If so,
     * split data in parts and encode each part with the key,
     * result is concatenation of those, so blength of output block
     * will be multiply of <code>((PublicKey) key).getModulus().bitLength() / 8</code>
     *
     * @param key  PublicKey, content and size of elements should match current
     *             RSA cipher algorithm requirements.
     * @param data Data to be encoded
     * @return Encoded block
     */
    public static byte[] encode(
            PublicKey key,
            byte[] data) throws Exception {
        Cipher enc = Cipher.getInstance(CIPHER_ALGO);
        enc.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The plaintext chunk is the modulus size minus the padding; a 2048-bit key gives 256 - 11
        // = 245 bytes per block. Each block encrypts to 256 bytes.
        int len = ((RSAPublicKey) key).getModulus().bitLength() / Byte.SIZE - PAD_LEAST_BYTES;
        byte[] t = new byte[len];
        // Empty input writes nothing and returns an empty array.
        while (is.available() > 0) {
            int qt = is.read(t, 0, len);
            // The last chunk may be shorter, so qt is passed rather than len.
            os.write(enc.doFinal(t, 0, qt));
        }

        return os.toByteArray();
    }

    /**
     * Decode data using private key.
     * Input data may appear longer than modulus lenghth. If so,
     * split data in parts and decode each part with the key,
     * result is concatenation of those.
     */
    public static byte[] decode(PrivateKey key,
                                byte[] data) throws Exception {
        Cipher dec = Cipher.getInstance(CIPHER_ALGO);
        dec.init(Cipher.DECRYPT_MODE, key);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Ciphertext blocks are exactly the modulus size, so the input should be a multiple of it,
        // for example 256 bytes for 2048 bits.
        int len = ((RSAPrivateKey) key).getModulus().bitLength() / Byte.SIZE;
        byte[] t = new byte[len];
        while (is.available() > 0) {
            int qt = is.read(t, 0, len);
            os.write(dec.doFinal(t, 0, qt));
        }
        return os.toByteArray();
    }
}
