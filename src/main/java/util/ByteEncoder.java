package util;

import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;

/**
 * Writes bytes as lower-case hex.
 */
public class ByteEncoder {

    public static String encode(byte[] bytes) {
        // Each byte becomes two hex characters; a 16-byte digest gives 32.
        return TrackerMd5Utils.bytesToHexString(bytes);
    }
}
