package app.util;

/**
 * Lower-case hex text of bytes, two digits a byte.
 */
public final class HexUtils {

  public static String toHexString(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return builder.toString();
  }
}
