/*
 * Holds a digit string together with the radix implied by its prefix. parse only picks the radix
 * and strips the prefix, and it leaves the digits unchecked.
 */
package app.util3;

import markers.Metadata;

@Metadata
public final class RadixNumber {
    public final String digits;
    public final int radix;

    public RadixNumber(String digits, int radix) {
        this.digits = digits;
        this.radix = radix;
    }

    /**
     * Strips a "0x"/"0X" or "#" prefix (radix 16) or a leading "0" (radix 8);
     * anything else is taken as radix 10.
     */
    public static RadixNumber parse(String s) {
        if (s.length() == 0) {
            throw new NumberFormatException("empty string");
        }
        char first = s.charAt(0);
        int radix = 16;
        // The "0x" test comes before the leading-zero test, so "0x1F" gives digits "1F" in radix
        // 16 rather than octal. "017" gives "17" in radix 8, and "0" alone stays radix 10.
        if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        } else if (first == '#') {
            s = s.substring(1);
        } else if (first == '0' && s.length() > 1) {
            s = s.substring(1);
            radix = 8;
        } else {
            radix = 10;
        }
        return new RadixNumber(s, radix);
    }
}
