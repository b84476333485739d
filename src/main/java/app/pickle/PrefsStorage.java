/*
 * Implements Storage as string key-value pairs in a private SharedPreferences file. Each write
 * opens a fresh editor and commits it synchronously, returning commit's boolean; reads query the
 * preferences directly.
 */
package app.pickle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage in one SharedPreferences file; every write is committed before it returns.
 */
public class PrefsStorage implements Storage {
    public final SharedPreferences prefs;

    public PrefsStorage(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public boolean clear() {
        return prefs.edit().clear().commit();
    }

    @Override
    public boolean remove(String str) {
        return prefs.edit().remove(str).commit();
    }

    @Override
    public boolean put(String str, String str2) {
        return prefs.edit().putString(str, str2).commit();
    }

    @Override
    public boolean contains(String str) {
        return prefs.contains(str);
    }

    @Override
    public long count() {
        // Counts every entry in the file, including entries that were not written through put.
        return prefs.getAll().size();
    }

    @Override
    public String get(String str) {
        // A missing key gives null.
        return prefs.getString(str, null);
    }
}
