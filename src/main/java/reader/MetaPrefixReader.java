package reader;

import android.content.Context;
import android.text.TextUtils;

/**
 * Reads a custom eid prefix from the app's string resources.
 */
public class MetaPrefixReader {

    /**
     * Returns the string resource named resKey, or null when there is none (no override).
     */
    public static String getPrefix(Context context, String resKey) {
        // A null or empty key returns null before any resource lookup is made.
        if (TextUtils.isEmpty(resKey)) {
            return null;
        }
        int id = context.getResources().getIdentifier(resKey, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name.
        return id == 0 ? null : context.getString(id);
    }
}
