package util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Resolves the proxy URL configured under a manifest meta-data key.
 */
public class ProxyResolver {

    /**
     * Returns the URL set under key, or "" when the key is blank or has no value.
     */
    public static String resolve(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        String url = ManifestMetaReader.readString(context, key);
        // Surrounding whitespace in the manifest value is removed. A missing value gives "" rather
        // than null, so callers can test with isEmpty.
        return url == null ? "" : url.trim();
    }
}
