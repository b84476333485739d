/*
 * Holds the server's validation challenge, a key, a run code and a time, read from one JSON
 * object.
 */
package app.validate;

import org.json.JSONObject;

public class CryptoKey {
    public final String key;
    public final String runCode;
    public final long time;

    public CryptoKey(final String key, final String runCode, final long time) {
        this.key = key;
        this.runCode = runCode;
        this.time = time;
    }

    /**
     * 解析加密数据
     *
     * @param data 加密数据
     * @return 加密对象
     */
    public static CryptoKey fromJson(final JSONObject data) {
        // optString and optLong fall back to defaults for absent keys, so missing fields never
        // throw here.
        final String key = data.optString("key");
        final String runCode = data.optString("runcode");
        final long time = data.optLong("time");
        return new CryptoKey(key, runCode, time);
    }
}
