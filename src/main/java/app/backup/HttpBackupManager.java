/*
 * Persists a list of backup URIs under one key of a private SharedPreferences file, caches the
 * parsed array in memory, and returns a random entry on request. setBackupUris writes through the
 * store, getBackupUri reads the cache or falls back to parsing the stored string, and
 * clearBackupUris empties both. The store is built when the class loads, so
 * ConfigurationManager.setContext must already have run.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.config.ConfigurationManager;
import app.util.AppLog;

import java.util.Arrays;
import java.util.Random;

/**
 * Keeps the HTTP backup URIs in SharedPreferences and hands out one of them at random.
 */
public class HttpBackupManager {
    public static final String TAG = "HttpBackManager";
    /**
     * Built during static initialisation from ConfigurationManager.getContext(), so a missing
     * context fails on first use of this class.
     */
    public static final BackupUriStore backupUriStore = new BackupUriStore(ConfigurationManager.getContext(),
            "httpBack", "single_backup_uri");

    public static final Random random = new Random();

    public static class BackupUriStore {
        /**
         * Volatile so a reader outside the synchronized blocks sees the latest array. The cache
         * holds the array exactly as passed to save, but the stored string has empty entries
         * removed.
         */
        public volatile String[] uriList;
        public SharedPreferences preferences;
        public String key;

        public BackupUriStore(Context context, String name, String key) {
            preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            this.key = key;
        }

        public void save(String[] uri) {
            // Non-empty entries are joined with a trailing comma, e.g. ["a", "", "b"] becomes
            // "a,b,".
            StringBuilder builder = new StringBuilder();
            for (String s : uri) {
                if (!TextUtils.isEmpty(s)) {
                    builder.append(s).append(",");
                }
            }
            String value = builder.toString();
            // Nothing is written when every entry is empty or null.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            String old = preferences.getString(key, "");
            // An unchanged string returns here, before the preferences or the cache are touched.
            if (old.equals(value)) {
                return;
            }
            // apply() writes to disk asynchronously, and the cache is updated right after.
            preferences.edit().putString(key, value).apply();
            synchronized (this) {
                uriList = uri;
            }
        }

        public String[] load() {
            synchronized (this) {
                // A cached array wins over the stored string, so repeated calls do not parse
                // again.
                if (uriList != null) {
                    return uriList;
                }
            }
            String str = preferences.getString(key, null);
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            // String.split drops trailing empty strings, so "a,b," yields ["a", "b"].
            String[] arr = str.split(",");
            synchronized (this) {
                uriList = arr;
                return uriList;
            }
        }

        /**
         * Uses a synchronous commit and wipes the whole preference file and the cached uriList.
         */
        @SuppressLint("ApplySharedPref")
        public void clear() {
            preferences.edit().clear().commit();
            uriList = null;
        }
    }

    public static void setBackupUris(String[] backupUris) {
        // Null or empty input leaves the stored list untouched.
        if (backupUris == null || backupUris.length < 1) {
            return;
        }
        AppLog.debug(TAG, "HttpBackManager set -> " + Arrays.toString(backupUris));
        backupUriStore.save(backupUris);
    }

    public static String getBackupUri() {
        String[] arr = backupUriStore.load();
        if (arr == null || arr.length < 1) {
            return null;
        }
        // nextInt(length) picks an index from 0 to length - 1 with equal chance, so with three
        // URIs each is returned about a third of the time.
        int i = random.nextInt(arr.length);
        String s = arr[i];
        AppLog.debug(TAG, "HttpBackManager get -> " + s);
        return s;
    }

    public static void clearBackupUris() {
        backupUriStore.clear();
    }
}
