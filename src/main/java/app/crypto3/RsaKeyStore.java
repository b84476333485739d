/*
 * Keeps one RSA public key and its numeric id in app-private shared preferences, and uses that key
 * to encrypt byte arrays. The stored key text is kept letter-shifted. encrypt loads it, undoes the
 * shift through RsaUtils, parses the Base64 result as an X.509 key and runs PKCS#1 encryption.
 * Until saveKey has run, loadKey falls back to the built-in default text with id 1.
 */
package app.crypto3;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.core.crypto.RsaKey;

import java.security.PublicKey;

import keys.RsaKeyProvider;
import androidx.annotation.NonNull;

public class RsaKeyStore implements RsaKeyProvider {
    public static final String PREFIX = "a";
    public static final String PREFS_NAME = "RSA-PREF";

    public static final String KEY_PUBLIC_ID = "PUBLIC_ID";
    public static final String KEY_PUBLIC_KEY = "PUBLIC_KEY";

    public static final String DEFAULT_PUBLIC_KEY = "WSQpWK0QMCaQCSl3NAOLKAEKK4QXKNMLsAULqANsEWnOg/kwLblL+ffcQlj4jQ6MCtbxP8QwU1DiXlxt7ZR7qMbzTwBGe0l/YtYMD6BmAo4ffD56iugaKaV+RRNSoRjookhIRTMpSZzLWHgZqTE49jyPQYzQCzdcSiqXbSEpQ1Ie2T/1FBXsDoPYvzFo8eaXiY51KFQBCgGPD+xbzgSNKAKL";
    public Context context;

    public RsaKeyStore(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void saveKey(@NonNull RsaKey key) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadKey already sees the new pair.
        getPreferences().edit()
                        .putInt(KEY_PUBLIC_ID, key.publicId)
                        .putString(KEY_PUBLIC_KEY, key.publicKey)
                        .apply();
    }

    @NonNull
    @Override
    public RsaKey loadKey() {
        SharedPreferences sp = getPreferences();

        String pubKey = sp.getString(KEY_PUBLIC_KEY, DEFAULT_PUBLIC_KEY);
        int id = sp.getInt(KEY_PUBLIC_ID, 1);

        return new RsaKey(id, pubKey);
    }

    @Override
    public byte[] encrypt(@NonNull byte[] data) {
        // The key is read again on every call, so a saveKey takes effect on the next encryption.
        // Parse failures are rethrown unchecked, while cipher failures come back as null from
        // encryptRsa.
        RsaKey key = loadKey();
        String shiftedKey = RsaUtils.shiftKeyText(key.publicKey, data);
        try {
            PublicKey pubKey = RsaUtils.parsePublicKey(shiftedKey);
            return RsaUtils.encryptRsa(data, pubKey);
        } catch (Exception e) {
            throw new RuntimeException("RSA 问题", e);
        }
    }

}
