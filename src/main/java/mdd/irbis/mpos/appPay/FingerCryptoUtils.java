package mdd.irbis.mpos.appPay;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * The password kept for fingerprint login: encrypted with the public half of an RSA pair in the
 * Android keystore, decrypted by a cipher on the private half that only a successful fingerprint
 * authentication unlocks.
 */
public final class FingerCryptoUtils {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "irbis_finger_key";
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * Encryption and decryption both take this spec explicitly. The digest and the MGF1 digest
     * must stay the same on both sides, or stored passwords no longer decrypt.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    private FingerCryptoUtils() {
    }

    private static KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android keystore is opened with a null parameter; it has no file or password of its
        // own.
        keyStore.load(null);
        return keyStore;
    }

    /** The key pair is made at the first use and kept by the keystore. */
    private static KeyStore getKeyStoreWithKey() throws Exception {
        KeyStore keyStore = getKeyStore();
        // The pair is made only once. Later calls reuse it, so passwords encoded earlier stay
        // decryptable, and a new pair would leave them undecodable.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
            // Because user authentication is required, the private key can be used only through an
            // authenticated cipher. SHA-256 is among the digests so the OAEP spec above fits the
            // key.
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(true)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    /** The password encrypted for the store, base64; null when the keystore fails. */
    public static String encode(Context context, String password) {
        try {
            PublicKey key = getKeyStoreWithKey().getCertificate(KEY_ALIAS).getPublicKey();
            // The key is taken out of the keystore so that encryption needs no authentication.
            PublicKey plainKey = KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, plainKey, OAEP);
            // NO_WRAP keeps the string on one line; decode must use the same flag.
            return Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.LogException(e);
            return null;
        }
    }

    /** The cipher that fingerprint authentication unlocks; null when no key is kept. */
    public static Cipher getDecryptCipher() {
        try {
            KeyStore keyStore = getKeyStore();
            // Unlike encode, this never creates the key. Without a stored pair there is no cipher
            // and no fingerprint dialog.
            if (!keyStore.containsAlias(KEY_ALIAS))
                return null;
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The cipher is handed to FingerprintManager in a CryptoObject; doFinal works only
            // after that authentication succeeds.
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey(KEY_ALIAS, null), OAEP);
            return cipher;
        } catch (Exception e) {
            LogUtils.LogException(e);
            return null;
        }
    }

    /** The password from its encoded form with the unlocked cipher; null when it does not decrypt. */
    public static String decode(String encoded, Cipher cipher) {
        try {
            // A wrong key, a damaged string or an unauthenticated cipher all end as null.
            return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            LogUtils.LogException(e);
            return null;
        }
    }
}
