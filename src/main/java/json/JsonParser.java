package json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion over one shared Gson instance. Failures give null instead of throwing; callers
 * check for null.
 */
public final class JsonParser {

    /**
     * Gson is thread-safe, so this one static instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    private JsonParser() {
    }

    /**
     * Receives the result of {@link #parse}: a JSON object, or else the text as it came.
     */
    public interface ParseCallback {
        void onJson(JSONObject json);

        void onText(String text);
    }

    /**
     * Only JsonParseException is turned into null; any other exception thrown by Gson reaches the
     * caller.
     */
    public static String toJson(Object object) {
        try {
            return GSON.toJson(object);
        } catch (JsonParseException ignored) {
            return null;
        }
    }

    /**
     * Null or empty text gives null, as does text that does not fit the class.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // For null or empty input Gson gives null. Text that is not valid JSON throws
        // JsonSyntaxException, which extends JsonParseException and so also gives null.
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException ignored) {
            return null;
        }
    }

    /**
     * For generic types; null on failure as for the Class overload.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException ignored) {
            return null;
        }
    }

    /**
     * Text that parses as a JSON object goes to onJson, anything else (null included) to onText.
     */
    public static void parse(String text, ParseCallback callback) {
        // A JSON array, a bare value or a null text leaves json as null, so the text goes to
        // onText unchanged.
        JSONObject json = null;
        if (text != null) {
            try {
                json = new JSONObject(text);
            } catch (JSONException ignored) {
                // not an object: handed over as text below
            }
        }
        if (json != null) {
            callback.onJson(json);
        } else {
            callback.onText(text);
        }
    }
}
