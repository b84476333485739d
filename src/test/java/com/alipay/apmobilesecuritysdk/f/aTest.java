/*
 * Drives the static methods of a, with and without a Context, and checks the values they return
 * against what the test stored. The values are first kept under the SharedPreferences group sec,
 * then in the JSON file .SystemConfig/cfg on Robolectric's external storage, whose tid entry is
 * encrypted with CryptoUtil's key.
 */
package com.alipay.apmobilesecuritysdk.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import cipher.CryptoUtil;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class aTest {

    @Test
    public void storesEncryptedValuesAndReadsAndUpdatesNamedConfigs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        a.a(context, "sec", "tid", "value-1");
        assertEquals("value-1", a.a(context, "sec", "tid"));
        // The raw string saved in SharedPreferences is expected to differ from the plain value.
        assertNotEquals("value-1", context.getSharedPreferences("sec", 0).getString("tid", null));
        assertNull(a.a(context, "sec", "other"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig/cfg");
        file.getParentFile().mkdirs();
        String sealed = CryptoUtil.encrypt(CryptoUtil.getKey(), "value-2");
        Files.write(file.toPath(), new JSONObject().put("tid", sealed).toString().getBytes());
        assertEquals("value-2", a.a("cfg", "tid"));

        a.a("cfg", "uid", "value-3");
        assertEquals("value-3", a.a("cfg", "uid"));
        assertEquals("value-2", a.a("cfg", "tid"));
        // With the system property named cfg cleared, both values are still expected back.
        System.clearProperty("cfg");
        assertEquals("value-3", a.a("cfg", "uid"));
        assertEquals("value-2", a.a("cfg", "tid"));
    }
}
