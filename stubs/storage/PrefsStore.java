// Stand-in for the Alipay security SDK's internal preferences helper (called by com.alipay.apmobilesecuritysdk.f.a),
// which is not on Maven Central.
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** String values in the named SharedPreferences file. */
public final class PrefsStore {
    private PrefsStore() {
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putStrings(Context context, String name, Map<String, String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }
}
