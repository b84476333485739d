// Stand-in for AndroidX ContextCompat (androidx.core), which is not on Maven Central.
package content;

import android.content.Context;
import android.content.res.ColorStateList;

/** Resource lookups against a context. */
public final class ContextResources {
    private ContextResources() {
    }

    /** The color state list for the id, themed by the context. */
    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }
}
