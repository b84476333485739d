package handshake;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the "key" string parsed from the decrypted handshake reply, which HandshakeClient turns
 * into the packet cipher.
 */
public class HandshakeResponse {
    public final String key;

    public HandshakeResponse(String key) {
        this.key = key;
    }

    /**
     * Malformed JSON or a missing "key" raises JSONException, which is rethrown unchecked and
     * propagates out of applyServerKey.
     */
    public static HandshakeResponse parse(String content) {
        try {
            JSONObject object = new JSONObject(content);
            return new HandshakeResponse(
                    object.getString("key")
            );
        } catch (JSONException e) {
            throw new RuntimeException("impossible", e);
        }
    }

    @Override
    public String toString() {
        return "Response{" +
                "key='" + key + '\'' +
                '}';
    }
}
