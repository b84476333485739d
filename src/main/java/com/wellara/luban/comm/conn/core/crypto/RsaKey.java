package com.wellara.luban.comm.conn.core.crypto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's RSA public key and its id, as the handshake sends them and RsaKeyStore keeps them.
 */
public class RsaKey {
    public final int publicId;
    public final String publicKey;

    public RsaKey(int publicId, String publicKey) {
        this.publicId = publicId;
        this.publicKey = publicKey;
    }

    /**
     * Reads {"public_id": int, "public_key": text}, the form in which the server sends a new key.
     */
    public static RsaKey fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or non-numeric id, or a missing key, throws here and becomes
            // IllegalArgumentException; null is never returned.
            return new RsaKey(object.getInt("public_id"), object.getString("public_key"));
        } catch (JSONException e) {
            // Unchecked, so callers are not forced to catch it.
            throw new IllegalArgumentException("bad rsa key: " + json, e);
        }
    }
}
