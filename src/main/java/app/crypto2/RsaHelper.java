package app.crypto2;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import app.crypto3.RsaUtils;

/**
 * RSA helpers for Base64-encoded keys, using PKCS#1 v1.5 padding.
 */
public class RsaHelper {
    static final String KEY_ALGORITHM = "RSA";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    // Encrypts with a public key and decrypts with a private key; any failure yields null.
    public static byte[] rsaCrypt(byte[] data, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The mode follows the key type, so a public key always encrypts and any other key
            // decrypts.
            cipher.init(key instanceof PublicKey ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            // With PKCS#1 padding the input may be at most the key size in bytes minus 11, e.g.
            // 245 for a 2048-bit key; longer data gives null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Base64 of an X.509 SubjectPublicKeyInfo structure.
    public static PublicKey toPublicKey(String key) throws Exception {
        return RsaUtils.parsePublicKey(key);
    }

    // Base64 of a PKCS#8 PrivateKeyInfo structure.
    public static PrivateKey toPrivateKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }
}
