// Stand-in for the Alipay security SDK's internal string helper (called by com.alipay.apmobilesecuritysdk.f.a),
// which is not on Maven Central.
package textutil;

public final class StringUtil {
    private StringUtil() {
    }

    /** Null, empty, or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
