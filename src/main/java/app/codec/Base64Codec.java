/*
 * Encodes a string as Base64 of its UTF-8 bytes and decodes it back. Both directions ignore the
 * type argument.
 */
package app.codec;

import android.util.Base64;

import java.nio.charset.Charset;

import app.pickle.Codec;

public class Base64Codec implements Codec {
    public final Charset charset = Charset.forName("UTF-8");

    @Override
    public String encode(String type, String string) throws Exception {
        // Base64.DEFAULT does not set NO_WRAP, so long output contains line breaks, and decode
        // accepts them.
        return Base64.encodeToString(string.getBytes(charset), Base64.DEFAULT);
    }

    @Override
    public String decode(String type, String string) throws Exception {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        return new String(bytes, charset);
    }
}
