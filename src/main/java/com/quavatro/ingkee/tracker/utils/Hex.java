package com.quavatro.ingkee.tracker.utils;

import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;

public class Hex {
    /** Lower-case hex, two characters per byte. */
    public static String encodeHexString(byte[] bytes) {
        // Delegates, so the output matches TrackerMd5Utils; a 16-byte MD5 gives 32 characters.
        return TrackerMd5Utils.bytesToHexString(bytes);
    }
}
