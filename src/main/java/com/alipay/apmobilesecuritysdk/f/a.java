/*
 * Keeps encrypted string values in two kinds of store: a per-name preference store reached through
 * a Context, and a per-name JSON config that is read through ConfigStore and written both as a
 * system property and as a file under external storage. Every value passes through CryptoUtil with
 * the key from CryptoUtil.getKey(), encrypted on write and decrypted on read. The two config
 * methods lock on the class, so a write's read-modify-write of the JSON cannot interleave with
 * another config call here. Errors are caught: reads return null and writes end quietly.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import cipher.CryptoUtil;
import storage.ConfigStore;
import storage.PrefsStore;
import storage.StorageCheck;
import textutil.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class a {
    // Reads a stored value and decrypts it.
    public static String a(Context context, String name, String key) {
        // A null context or a blank name or key returns null without touching the store.
        if (!(context == null || StringUtil.isBlank(name) || StringUtil.isBlank(key))) {
            try {
                // The empty default makes a missing entry read as blank, so it returns null below
                // rather than being decrypted.
                String stored = PrefsStore.getString(context, name, key, "");
                if (StringUtil.isBlank(stored)) {
                    return null;
                }
                // If decryption throws, the catch below drops the error and null is returned.
                return CryptoUtil.decrypt(CryptoUtil.getKey(), stored);
            } catch (Throwable unused) {
            }
        }
        return null;
    }

    // Reads a JSON config by name and decrypts the value under the given key.
    public static String a(String name, String key) {
        // This lock is shared with the config writer, so a read cannot run while that writer is
        // mid-update.
        synchronized (a.class) {
            if (!StringUtil.isBlank(name) && !StringUtil.isBlank(key)) {
                try {
                    String config = ConfigStore.read(name);
                    if (StringUtil.isBlank(config)) {
                        return null;
                    }
                    // JSONObject.getString throws when the key is absent, which the catch turns
                    // into null.
                    String string = new JSONObject(config).getString(key);
                    if (StringUtil.isBlank(string)) {
                        return null;
                    }
                    return CryptoUtil.decrypt(CryptoUtil.getKey(), string);
                } catch (Throwable unused) {
                    return null;
                }
            }
            return null;
        }
    }

    // Encrypts a value and stores it.
    public static void a(Context context, String name, String key, String value) {
        if (!StringUtil.isBlank(name) && !StringUtil.isBlank(key) && context != null) {
            try {
                Map<String, String> hashMap = new HashMap<>();
                // Only this one key is put in the map handed to putStrings.
                hashMap.put(key, CryptoUtil.encrypt(CryptoUtil.getKey(), value));
                PrefsStore.putStrings(context, name, hashMap);
            } catch (Throwable unused) {
            }
        }
    }

    // Builds the updated JSON config, then stores it in the system property and the external config file.
    public static void a(String name, String key, String value) {
        Throwable error;
        synchronized (a.class) {
            if (StringUtil.isBlank(name) || StringUtil.isBlank(key)) {
                return;
            }
            try {
                String config = ConfigStore.read(name);
                JSONObject json = new JSONObject();
                // If the existing config is not valid JSON, a fresh object is used, so any keys it
                // held are dropped.
                if (StringUtil.isNotBlank(config)) {
                    try {
                        json = new JSONObject(config);
                    } catch (Exception e) {
                        json = new JSONObject();
                    }
                }
                // Only this key is replaced; other keys already in the config are kept.
                json.put(key, CryptoUtil.encrypt(CryptoUtil.getKey(), value));
                String updated = json.toString();
                try {
                    // A failure here is ignored and the file write is still tried.
                    System.setProperty(name, updated);
                } catch (Throwable unused3) {
                }
                if (StorageCheck.isExternalStorageUsable()) {
                    // For a name of "cfg" the path is ".SystemConfig/cfg", relative to the
                    // external storage root.
                    StringBuilder stringBuilder = new StringBuilder(".SystemConfig");
                    stringBuilder.append(File.separator);
                    stringBuilder.append(name);
                    String path = stringBuilder.toString();
                    try {
                        // Storage is checked again right before the write because it can become
                        // unusable after the first check.
                        if (StorageCheck.isExternalStorageUsable()) {
                            File file = new File(Environment.getExternalStorageDirectory(), path);
                            // Only a regular file is written; a directory of that name is left in
                            // place.
                            if (!file.isDirectory()) {
                                // Creates the .SystemConfig folder if it does not exist yet.
                                file.getParentFile().mkdirs();
                                // Replaces the whole file with the updated JSON as UTF-8 text.
                                Files.write(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    } catch (Exception e2) {
                        error = e2;
                    }
                }
            } catch (Throwable th) {
                error = th;
                return;
            }
        }
    }
}
