package envutil;

import android.content.Context;

import app.env.EnvironmentConfig;

/**
 * Environment settings set at run time, kept in the "ikenv_config" preferences; a stored value
 * beats the manifest meta-data of the same key.
 */
public class EnvStore {

    public static Object getValue(Context context, String key) {
        Object value = context.getSharedPreferences(EnvironmentConfig.CONFIG_PREF_FILE, Context.MODE_PRIVATE)
                .getAll().get(key);
        // MetaData.load never returns null, so a key absent from both gives null.
        return value != null ? value : MetaData.load(context).get(key);
    }

    public static String getString(Context context, String key) {
        Object value = getValue(context, key);
        // Non-string values become strings: a stored Integer 3 gives "3".
        return value == null ? null : String.valueOf(value);
    }
}
