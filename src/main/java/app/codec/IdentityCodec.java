/*
 * Returns the input string unchanged in both directions, ignoring the type argument.
 */
package app.codec;

import app.pickle.Codec;

public class IdentityCodec implements Codec {
    @Override
    public String encode(String type, String string) throws Exception {
        return string;
    }

    @Override
    public String decode(String type, String string) throws Exception {
        return string;
    }
}
