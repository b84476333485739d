// Stand-in for Material Components' RippleUtils (com.google.android.material:material), which is not on Maven Central.
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;

public final class RippleUtils {

    private RippleUtils() {
    }

    /** A missing ripple colour means no ripple: transparent. */
    public static ColorStateList sanitizeRippleColor(ColorStateList rippleColor) {
        return rippleColor != null ? rippleColor : ColorStateList.valueOf(Color.TRANSPARENT);
    }
}
