/*
 * Holds one static hook for a JSON packet notification; its body is empty and does nothing.
 */
package app.connect;

import org.json.JSONObject;

public final class JsonMessageUtils {

    public static void notifyJsonPacket(int type, String entityJson, JSONObject compactPacket) {
    }
}
