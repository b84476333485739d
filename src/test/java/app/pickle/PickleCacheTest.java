/*
 * Checks that the cache turns objects into JSON, passes them through the configured cipher into
 * SharedPreferences-backed storage, and reads them back. It covers the synchronous calls and the
 * Rx wrappers that return blocking-readable singles.
 */
package app.pickle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import app.codec.Base64Codec;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PickleCacheTest {

    static class Item {
        String name;
        int age;
    }

    @Test
    public void putEncryptsAndLoadDecryptsSynchronouslyAndThroughRx() {
        PrefsStorage storage = new PrefsStorage(RuntimeEnvironment.getApplication(), "pickle");
        PickleCache cache = new PickleCacheBuilder().setCipher(new Base64Codec()).setStorage(storage).build();
        Item item = new Item();
        item.name = "bob";
        item.age = 3;

        assertTrue(cache.put("user", item));
        // Reading the storage directly skips the cipher, so decoding the Base64 text shows the
        // plain JSON the cache wrote.
        String stored = storage.get("user");
        assertEquals("{\"name\":\"bob\",\"age\":3}",
                new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8));
        Item loaded = cache.loadAs("user", Item.class);
        assertEquals("bob 3", loaded.name + " " + loaded.age);
        // An absent key loads as null.
        assertNull(cache.loadAs("missing", Item.class));

        assertTrue(cache.putAsync("tags", Arrays.asList("a", "b")).toBlocking().value());
        // The TypeToken keeps the generic element type, so the list comes back as strings.
        List<String> tags = cache.load("tags", new TypeToken<List<String>>() { }.getType());
        assertEquals(Arrays.asList("a", "b"), tags);
        assertEquals(new ArrayList<String>(), cache.loadOrDefaultAsync("none", new ArrayList<String>()).toBlocking().value());
        // Only "user" and "tags" are stored. "none" was read with a default and never written, so
        // the size is 2.
        assertEquals(Long.valueOf(2), cache.sizeAsync().toBlocking().value());
        assertTrue(cache.removeAsync("user").toBlocking().value());
        assertEquals(Long.valueOf(1), cache.sizeAsync().toBlocking().value());
    }
}
