/*
 * Identifies the device's brand, model, ROM and ROM version from Build fields and Android system
 * properties. getRomInfo builds a RomInfo once, using getRomAndVersion, which asks
 * getCachedProperty for each vendor version property. getCachedProperty tries the SystemProperties
 * class by reflection, falls back to running the getprop command, and stores every answer, empty
 * ones included, in a map guarded by cacheLock.
 */
package com.wellara.luban.comm.push.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.pushutil.CollectionUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BuildProps
{
    public static final String         MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name";

    public static final String         EMUI_VERSION_PROP      = "ro.build.version.emui";
    public static final String         OPPO_VERSION_PROP      = "ro.build.version.opporom";
    public static final String         VIVO_VERSION_PROP      = "ro.vivo.os.version";
    
    public static final String         EMUI_NAME = "EMUI";
    public static final String         MIUI_NAME = "MIUI";
    public static final String         OPPO_NAME = "OPPO";
    public static final String         VIVO_NAME = "VIVO";
    public static final String         ANDROID_NAME         = "ANDROID";
    
    /**
     * Volatile so a RomInfo assigned on one thread is seen fully by others.
     */
    public static volatile RomInfo cachedRomInfo;

    /**
     * A plain HashMap, so every access goes through cacheLock.
     */
    public static final Map<String, String> propertyCache = new HashMap<String, String>();
    public static final Object              cacheLock     = new Object();

    @SuppressWarnings("unchecked")
	public static Pair<String, String> getRomAndVersion()
    {
       // version property -> rom name
       Set<Entry<String,String>> set = CollectionUtils.toMap(CollectionUtils.newPair(EMUI_VERSION_PROP, EMUI_NAME),
        		CollectionUtils.newPair(MIUI_VERSION_NAME_PROP, MIUI_NAME),
        		CollectionUtils.newPair(OPPO_VERSION_PROP, OPPO_NAME),
        		CollectionUtils.newPair(VIVO_VERSION_PROP, VIVO_NAME)).entrySet();
        // Returns the ROM name paired with the first property whose value is non-empty, in the
        // iteration order of the map CollectionUtils.toMap builds; if none is set, the fallback
        // below yields ("ANDROID", "V30") at SDK level 30.
        for (Entry<String,String> entry: set)
        {
            String verProp = entry.getKey();
            String rom = entry.getValue();
            String version = getCachedProperty(verProp);
            if (!TextUtils.isEmpty(version))
            {
                return CollectionUtils.newPair(rom, version);
            }
        }
        // fallback to Android info only
        return CollectionUtils.newPair(ANDROID_NAME, "V" + Build.VERSION.SDK_INT);
    }

    public static RomInfo getRomInfo()
    {
        // The first call builds and stores the result; later calls return that same instance
        // without reading properties again.
        if (cachedRomInfo != null)
        {
            return cachedRomInfo;
        }
        String brand = Build.BRAND;
        String model = Build.MODEL;
        Pair<String, String> pair = getRomAndVersion();
        String rom = pair.first;
        String version = pair.second;
        cachedRomInfo = new RomInfo(brand, model, rom, version);
        return cachedRomInfo;
    }

    public static String readGetpropValue(String name)
    {
        Process p = null;
        BufferedReader reader = null;
        try
        {
            String command = "getprop " + name;
            // Runs getprop as a child process and waits for it to exit before reading only the
            // first output line; readLine gives null if nothing was printed.
            p = Runtime.getRuntime().exec(command);
            p.waitFor();
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            return reader.readLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(reader);
        }
        // Reached only after an IOException or InterruptedException, so a failure looks like an
        // empty property.
        return "";
    }

    public static String readSystemProperty(String name)
    {
        try
        {
            // SystemProperties is not in the public SDK, so it is reached by reflection; get
            // receives an empty default, returned when the key is unset.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            String defaultValue = "";
            Object value = SystemProperties.getMethod("get", String.class, String.class).invoke(null, name, defaultValue);
            return (String) value;
        }
        catch (Throwable e)
        {
            // Any Throwable, from class lookup to the cast, yields an empty string so the caller
            // tries getprop.
            e.printStackTrace();
        }
        return "";
    }

    public static String getCachedProperty(String key)
    {
        synchronized (cacheLock)
        {
            // containsKey rather than a null check, so cached empty or null results are returned
            // too and never read again.
            if (propertyCache.containsKey(key))
            {
                return propertyCache.get(key);
            }
        }
        // try SystemProperties via reflection first, fall back to the getprop command
        String value = readSystemProperty(key);
        if (TextUtils.isEmpty(value))
        {
            value = readGetpropValue(key);
        }
        // The lock is not held while reading, so two threads missing the same key may both read
        // it, and the later put replaces the earlier value.
        synchronized (cacheLock)
        {
            propertyCache.put(key, value);
        }
        return value;
    }

    public static void closeQuietly(Closeable closeable)
    {
        if (null != closeable)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public final static class RomInfo implements Serializable
    {
        public final String brand;
        public final String model;
        public final String rom;
        public final String version;
        /**
         * support_opush stays 0 until setSupportOpush is called, while the constructor sets
         * support_vivo_intent to 1.
         */
        public int support_opush;
        public int support_vivo_intent;

        public RomInfo(String brand, String model, String rom, String version)
        {
            this.brand = brand;
            this.model = model;
            this.rom = rom;
            this.version = version;
            this.support_vivo_intent = 1;
        }

        public void setSupportOpush(int support)
        {
            support_opush = support;
        }
    }
}
