/*
 * Both methods turn UTF-8 bytes into text: encode as single-line Base64, digest as an MD5 hash
 * written out in hex by ByteEncoder.
 */
package util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Encodes device ids (Base64) and digests values (MD5 hex) for the atom parameters.
 */
public class ValueEncoder {

    public static String encode(String value) {
        // Empty input gives "" here as well as null, whereas digest still hashes an empty string.
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String digest(String value) {
        if (value == null) {
            return "";
        }
        try {
            return ByteEncoder.encode(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure, such as MD5 being unavailable, also gives "".
            return "";
        }
    }
}
