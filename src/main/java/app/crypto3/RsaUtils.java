/*
 * Turns stored key text into a usable RSA public key and encrypts with it. shiftKeyText rotates
 * each ASCII letter ten places back, parsePublicKey Base64-decodes the result into an X.509 key,
 * and encryptRsa applies RSA with PKCS#1 v1.5 padding.
 */
package app.crypto3;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {
    static final String KEY_ALGORITHM = "RSA";

    private static final String ENCRYPT_METHOD = "RSA/ECB/PKCS1Padding";

    public static String shiftKeyText(String text, byte[] data) {
        try {
            // The rotation runs backward because forward is false, which undoes a forward shift.
            // The UTF-8 bytes are turned back into text with the platform default charset.
            return shiftText(new String(text.getBytes("UTF-8")), false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String shiftText(String input, boolean forward) {
        char[] x = input.toCharArray();
        char[] encodedToken = new char[x.length];
        for (int i = 0; i < x.length; i++) {
            encodedToken[i] = shiftChar(x[i], forward);
        }
        return String.valueOf(encodedToken);
    }

    public static char shiftChar(char c, boolean forward) {
        int shift = forward ? 10 : -10;
        if (c >= 'a' && c <= 'z') {
            // Adding 26 keeps the operand non-negative, since Java's % keeps the sign of the
            // dividend. For 'a' shifted backward, 0 - 10 + 26 = 16, which gives 'q'. Digits, '+',
            // '/' and '=' fall through unchanged, so the Base64 layout survives.
            return (char) (((c - 'a' + shift + 26) % 26) + 'a');
        }
        if (c >= 'A' && c <= 'Z') {
            return (char) (((c - 'A' + shift + 26) % 26) + 'A');
        }
        return c;
    }


    public static byte[] encryptRsa(byte[] data, PublicKey pubKey) {
        try {
            // PKCS#1 v1.5 padding limits the input to the modulus length minus 11 bytes, which is
            // 245 for a 2048-bit key. Longer data makes doFinal throw, and any throw here yields
            // null after the stack trace is printed.
            Cipher cipher = Cipher.getInstance(ENCRYPT_METHOD);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static PublicKey parsePublicKey(String pubKey) throws Exception {
        try {
            // Flag 0 is Base64.DEFAULT. Invalid Base64 throws IllegalArgumentException, which none
            // of the catches below handle, so it propagates as is.
            byte[] buffer = Base64.decode(pubKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            return keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }
}
