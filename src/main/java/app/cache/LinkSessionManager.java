/*
 * Persists a single int session value in its own private SharedPreferences file, where 0 is the
 * default and means none is stored. saveSession skips 0 and values equal to the stored one.
 * clearSession wipes the file, so loadSession returns 0 again.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.ConfigurationManager;

public class LinkSessionManager {
    /**
     * Built in a static initializer, so ConfigurationManager.getContext() must be non-null when
     * this class is first used.
     */
    public static final SessionCache SESSION_CACHE=new SessionCache(ConfigurationManager.getContext(),"session",0);

    public static void saveSession(int session){
         // Example: with 5 stored, saving 5 is skipped and saving 7 writes. Saving 0 is ignored,
         // so only clearSession resets the value.
         if(session!=0&&SESSION_CACHE.load()!=session)
            SESSION_CACHE.save(session);
    }

    public static int loadSession(){
        return SESSION_CACHE.load();
    }

    public static void clearSession(){
       SESSION_CACHE.clear();
    }

    public static class SessionCache {
        public static final String PREF_NAME = "Connection_Session";
        public final SharedPreferences prefs;
        public final String key;
        public final int defaultValue;

        public SessionCache(Context context, String key, int defaultValue) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /**
         * apply writes asynchronously, while clear writes with commit, synchronously.
         */
        public void save(int session) {
            prefs.edit().putInt(key, session).apply();
        }

        public int load() {
            return prefs.getInt(key, defaultValue);
        }

        @SuppressLint("ApplySharedPref")
        public void clear() {
            prefs.edit().clear().commit();
        }
    }



}
