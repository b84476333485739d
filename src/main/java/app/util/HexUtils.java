package app.util;

import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;

/**
 * Lower-case hex text of bytes, two digits a byte.
 */
public final class HexUtils {

  public static String toHexString(byte[] bytes) {
    // Sixteen bytes give 32 characters.
    return TrackerMd5Utils.bytesToHexString(bytes);
  }
}
