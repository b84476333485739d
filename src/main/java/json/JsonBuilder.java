package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object; a key that cannot be put is left out.
 */
public class JsonBuilder {
    private final JSONObject json = new JSONObject();

    /**
     * JSONObject throws on a null key. When that happens the pair is dropped, and the builder is
     * still returned so the chain can go on.
     */
    public JsonBuilder put(String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public JsonBuilder put(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
