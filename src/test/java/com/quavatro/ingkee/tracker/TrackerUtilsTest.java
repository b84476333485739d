/*
 * Checks four tracker utilities under Robolectric: query building for upload URLs, snowflake ID
 * generation and parsing, network-type detection from shadowed connectivity and telephony
 * services, and moving a range out of a MemoryChunk. The tests share no state. Within the network
 * test, one NetworkCapabilities object is changed step by step, so each assertion sees the earlier
 * changes.
 */
package com.quavatro.ingkee.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.quavatro.ingkee.tracker.storage.base.MemoryChunk;
import com.quavatro.ingkee.tracker.utils.NetworkTypeUtils;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.quavatro.ingkee.tracker.utils.UrlHelper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerUtilsTest {

    @Test
    public void urlsGetTheirQueryOnce() {
        // The map is appended after the existing "a=1" with "&" rather than a second "?", and the
        // space in "x y" is form-encoded as "+".
        assertEquals("http://h/p?a=1&b=x+y", Trackers.getInstance().makeUrl("http://h/p?a=1", Map.of("b", "x y")));
        // With no query in the base URL, the parameters start one with "?".
        assertEquals("http://h/p?b=x+y", UrlHelper.makeUrlSafely("http://h/p", Map.of("b", "x y")));
        // The safe variant turns an empty base URL into null instead of throwing.
        assertNull(UrlHelper.makeUrlSafely("", Map.of("b", "x")));
        // Only IllegalAccessError is caught, so a normal return hits fail(), and any other
        // throwable escapes and fails the test.
        try {
            UrlHelper.makeUrl("");
            fail();
        } catch (IllegalAccessError expected) {
        }
    }

    @Test
    public void snowFlakeIdsParseBack() throws Exception {
        // The prefix bound here is the one parseBizPrefix recovers from the generated string.
        SnowFlakeID.SnowFlakeIDGenerator generator = SnowFlakeID.SnowFlakeIDGenerator.register("biz");
        // Read before generation, so the timestamp inside the ID must be at or after it.
        long before = System.currentTimeMillis();
        String id = generator.generateSnowFlakeID();

        // The id is the assertion message, so a failure shows the rejected string.
        assertTrue(id, SnowFlakeID.SnowFlakeIDParser.isValidID(id));
        assertEquals("biz", SnowFlakeID.SnowFlakeIDParser.parseBizPrefix(id));
        assertTrue(SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(id) >= before);
        // Two IDs taken back to back from one generator must differ, even within the same
        // millisecond.
        assertFalse(id.equals(generator.generateSnowFlakeID()));
        // A prefix and separators with an empty last field are not a valid ID.
        assertFalse(SnowFlakeID.SnowFlakeIDParser.isValidID("biz:1:2:"));
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the utility may read connectivity and the phone's
        // network type.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Later steps change caps without registering it again, so the assertions rely on the
        // active network reporting this same object.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // With a cellular transport, EDGE is expected to map to "2G".
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals("2G", NetworkTypeUtils.getNetworkType(app));

        // Once the transport is Wi-Fi the result is "wifi", although the telephony type is still
        // EDGE.
        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("wifi", NetworkTypeUtils.getNetworkType(app));

        // Without the INTERNET capability the network counts as absent, even with the Wi-Fi
        // transport left in place.
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertEquals("no_network", NetworkTypeUtils.getNetworkType(app));
    }

    @Test
    public void memoryChunkIsolatesTheGivenRange() {
        MemoryChunk chunk = new MemoryChunk("Range");
        for (int i = 0; i < 10; i++) {
            chunk.add("{\"i\":" + i + "}");
        }

        // Both ends of 0..2 are included, so three entries move to the new chunk and leave the
        // original: 10 - 3 = 7.
        assertEquals(3, chunk.subIsolatedChunk(0, 2).count());
        assertEquals(7, chunk.count());
    }
}
