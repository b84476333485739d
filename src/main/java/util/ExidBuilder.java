package util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The trace id of one request: an MD5-based name UUID of its path, user, xid and request time.
 */
public class ExidBuilder {

    public static String build(String path, String uid, String xid, String reqTime) {
        // The '|' separators keep the fields apart, so ("a","bc") and ("ab","c") give different
        // keys. A null part becomes "null".
        String key = path + "|" + uid + "|" + xid + "|" + reqTime;
        // A version-3 name UUID without its dashes: always 32 hex characters, and the same inputs
        // always give the same id.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
