// Stand-in for AndroidX core's ContextCompat (androidx.core:core), which is not on Maven Central.
package compat;

import android.content.Context;
import android.content.res.ColorStateList;

public final class ContextCompat {

    private ContextCompat() {
    }

    /** The colour resource under the context's theme (API 23+). */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    /** The color state list for the id, themed by the context. */
    public static ColorStateList getColorStateList(Context context, int id) {
        // This needs API 23 here, while AndroidX also serves older versions.
        return context.getColorStateList(id);
    }
}
