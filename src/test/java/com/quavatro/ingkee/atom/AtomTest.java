/*
 * Checks the atom parameter model kept by the AtomManager singleton. The model is filled at init
 * from the test app's manifest meta-data and the device; a bad ik_appid is refused; smid and oaid
 * are fetched and cached in atom_sp. The tests also cover the network type, export of the values
 * as maps, JSON, a query string and serializable HttpParams, the inke_atom Flutter method channel,
 * and the locale. Because the manager, the model and the meta caches outlive a single test,
 * freshSingletons puts their fields back before each one. The expected strings are the values of
 * that meta-data, compared as they stand.
 */
package com.quavatro.ingkee.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import app.locale.LocaleUtils;
import atom.meta.AtomMeta;

import com.quavatro.ingkee.atom.meta.AppIdMeta;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtomTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomManager manager = AtomManager.getInstance();
    /**
     * Read once per test object; freshSingletons clears its fields in place rather than replacing
     * it.
     */
    private final AtomModel model = manager.getAtomModel();

    @Before
    public void freshSingletons() {
        manager.context = null;
        manager.initialized = false;
        manager.listeners.clear();
        model.smid = model.oaid = "";
        // Two slots, for the uid and the sid that setUserIds takes.
        model.userIds = new String[2];
        model.extras.clear();
        // Both static fields go back to null before each test, so nothing an earlier test left in
        // them affects the next.
        AtomMeta.instance = null;
        AppIdMeta.sInstance = null;
    }

    @Test
    public void initFillsTheModelFromManifestMetaDataAndDevice() {
        manager.initWithoutSzlm(app);
        assertEquals("ZnVuc2hvcDpGVU5TSE9Q", model.getAppId());
        assertEquals("FUNSHOP1.0.0_Android", model.getClientVersion());
        assertEquals("funshop", model.getReserved());
        assertEquals("GF10000", model.getCountryCode());
        assertEquals("3000000000000000", model.getLanguageCode());
        // The OS version is android_ plus the SDK level, and the device name is
        // Build.MANUFACTURER.
        assertEquals("android_" + Build.VERSION.SDK_INT, model.getOsVersion());
        assertEquals(Build.MANUFACTURER, model.getDeviceName());
        assertEquals("CFCD208495D565EF66E7DFF9F98764DA", model.getAtid());
    }

    @Test
    public void missingOrBadIkAppidIsRefused() {
        // The mutable package info is what the package manager hands back, so edits to this Bundle
        // are what obtainAppIdMeta sees.
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.remove("ik_appid");
        assertThrows(IllegalArgumentException.class, () -> AppIdMeta.obtainAppIdMeta(app));
        // A URL-safe Base64 value without a colon is refused.
        meta.putString("ik_appid", Base64.encodeToString("funshop".getBytes(), Base64.URL_SAFE));
        assertThrows(IllegalArgumentException.class, () -> AppIdMeta.obtainAppIdMeta(app));
        // A value with a colon is still refused when the part after it holds a non-ASCII letter.
        meta.putString("ik_appid", Base64.encodeToString("funshop:FÜN".getBytes(), Base64.URL_SAFE));
        assertThrows(IllegalArgumentException.class, () -> AppIdMeta.obtainAppIdMeta(app));
    }

    @Test
    public void smidAndOaidComeFromTheDeviceIdSdkAreCachedAndTold() throws Exception {
        manager.initWithoutSzlm(app);
        CountDownLatch told = new CountDownLatch(2);
        // An array, since the anonymous listener can only write through an effectively final
        // local.
        String[] ids = new String[2];
        manager.addListener(new AtomManager.AtomListener() {
            public void onUidUpdated(String uid) { }
            public void onSmidAcquired(String smid) { ids[0] = smid; told.countDown(); }
            public void onOaidAcquired(String oaid) { ids[1] = oaid; told.countDown(); }
        });
        manager.initSmidAndOaid();
        // Both ids arrive through listeners, so the test waits up to 5 s for both callbacks.
        assertTrue(told.await(5, TimeUnit.SECONDS));
        SharedPreferences prefs = app.getSharedPreferences("atom_sp", 0);
        assertEquals(ids[0], prefs.getString("smid", ""));
        assertEquals(ids[1], prefs.getString("oaid", ""));
        assertEquals(ids[0], model.getSmid());

        // A later start takes both from atom_sp at once.
        manager.initialized = false;
        model.smid = model.oaid = "";
        // No wait follows this call, so both ids must be in the model as soon as it returns.
        manager.initSmidAndOaid();
        assertEquals(ids[0], model.getSmid());
        assertEquals(ids[1], model.getOaid());
    }

    @Test
    public void connFollowsTheNetworkType() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is a connected mobile one, and the capabilities below add internet
        // access over the cellular transport.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        manager.initWithoutSzlm(app);
        manager.initSmidAndOaid();
        assertEquals("mobile", model.toParamMap().get("conn"));

        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The broadcast is delivered on the main looper, so idling it runs any receiver before
        // conn is read again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("wifi", model.toParamMap().get("conn"));
    }

    @Test
    public void setParamsAreExportedAsQueryMapsAndJson() throws Exception {
        List<String> uids = new ArrayList<>();
        manager.addListener(new AtomManager.AtomListener() {
            public void onUidUpdated(String uid) { uids.add(uid); }
            public void onSmidAcquired(String smid) { }
            public void onOaidAcquired(String oaid) { }
        });
        manager.newConfigBuilder().setUserIds("42", "s1").setDeviceId("dev").putExtra("cc", "XX").apply();
        manager.newConfigBuilder().setUserIds("42", "s2").apply();
        // The second apply keeps uid 42 and only changes the sid, and the listener heard just one
        // uid update.
        assertEquals(List.of("42"), uids);

        Map<String, String> map = model.toParamMap();
        assertEquals("42", map.get("uid"));
        assertEquals("dev", map.get("devi"));
        assertEquals("XX", map.get("cc"));
        Map<String, String> encoded = model.toEncodedParamMap();
        // The encoded map leaves out the plain device id devi and holds the encoded one under
        // evid.
        assertFalse(encoded.containsKey("devi"));
        assertEquals(model.getEncodedDeviceId(), encoded.get("evid"));
        JSONObject json = model.toEncodedParams().toJson();
        // sid comes from the latest apply.
        assertEquals("s2", json.getString("sid"));
        assertEquals("XX", json.getString("cc"));
        String query = model.toQueryString();
        assertTrue(query, query.contains("&uid=42&sid=s2&evid=" + model.getEncodedDeviceId() + "&"));
        // cc appears twice in the query: once with the model's country code, and last with the
        // extra XX.
        assertTrue(query, query.contains("&cc=" + model.getCountryCode() + "&") && query.endsWith("&cc=XX"));

        HttpParams params = model.toParams();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(params);
        }
        // Round trip through Java serialization; the copy must give the same values and the same
        // URL string.
        HttpParams copy = (HttpParams) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("42", copy.get("uid"));
        assertEquals(params.toUrlString(), copy.toUrlString());
    }

    @Test
    public void inkeAtomChannelSetsAndGetsEveryParameter() {
        // Method calls go over the inke_atom channel. Each returned object exposes the reply
        // through result(), isSuccess() and isNotImplemented().
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        assertEquals(true, dart.callMethod("inke_atom", "init", null).result());
        // Each pair is a setter name and the key its value shows up under in getAtomMap; for
        // example, setLogId sets logid.
        String[][] setters = {{"setLc", "lc"}, {"setCc", "cc"}, {"setCv", "cv"}, {"setDevi", "devi"},
                {"setVv", "vv"}, {"setLogId", "logid"}, {"setCpu", "cpu"}, {"setRam", "ram"},
                {"setNdid", "ndid"}, {"setSourceInfo", "source_info"}, {"setProto", "proto"},
                {"setLocaleLanguage", "lca_lang"}, {"setLocaleCountry", "lca_coun"}};
        for (String[] setter : setters) {
            // Each setter answers true for a non-null string, here the key plus -v, such as lc-v.
            assertEquals(setter[0], true, dart.callMethod("inke_atom", setter[0], setter[1] + "-v").result());
        }
        dart.callMethod("inke_atom", "setUidSid", Map.of("uid", "u1", "sid", "s1"));
        dart.callMethod("inke_atom", "setLatitudeAndLongitude", Map.of("latitude", "30.5", "longitude", "104.1"));
        dart.callMethod("inke_atom", "setExtra", Map.of("name", "k", "value", "v"));
        // A null value is answered with false, and so is setExtra with neither name nor value.
        assertEquals(false, dart.callMethod("inke_atom", "setLc", null).result());
        assertEquals(false, dart.callMethod("inke_atom", "setExtra", new HashMap<>()).result());

        @SuppressWarnings("unchecked")
        Map<String, String> atom = (Map<String, String>) dart.callMethod("inke_atom", "getAtomMap", null).result();
        for (String[] setter : setters) {
            assertEquals(setter[1] + "-v", atom.get(setter[1]));
        }
        assertEquals("u1", atom.get("uid"));
        assertEquals("s1", atom.get("sid"));
        assertEquals("30.5", atom.get("latitude"));
        assertEquals("104.1", atom.get("longitude"));
        assertEquals("v", atom.get("k"));
        // With only these values set, the original map equals the atom map.
        assertEquals(atom, dart.callMethod("inke_atom", "getOriginalAtomMap", null).result());
        assertEquals("ZnVuc2hvcDpGVU5TSE9Q", dart.callMethod("inke_atom", "getAppId", null).result());
        // The channel's string matches the model's query string, so both read the same singleton
        // model.
        assertEquals(model.toQueryString(), dart.callMethod("inke_atom", "getAtomString", null).result());
        assertTrue(dart.callMethod("inke_atom", "getPlatformVersion", null).isSuccess());
        // An unknown method name gets a not-implemented reply.
        assertTrue(dart.callMethod("inke_atom", "unknown", null).isNotImplemented());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeUtilsPassesTheLocaleOn() {
        LocaleUtils.updateLocale(app);
        assertEquals("fr", model.getLcaLang());
        assertEquals("CA", model.getLcaCoun());
        // The app id is expected as well, though this test never calls initWithoutSzlm.
        assertEquals("ZnVuc2hvcDpGVU5TSE9Q", model.getAppId());
    }
}
