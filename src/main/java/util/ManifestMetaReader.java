package util;

import android.content.Context;
import android.os.Bundle;

import app.pushutil.PushUtils;

/**
 * Reads the app's manifest meta-data.
 */
public class ManifestMetaReader {

    /**
     * Returns the meta-data value under key as text, or null when it is absent or cannot be read.
     */
    public static String readString(Context context, String key) {
        Bundle metaData = PushUtils.getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // String.valueOf turns number and boolean meta-data into text; for example, 123 becomes
        // "123".
        return value == null ? null : String.valueOf(value);
    }
}
