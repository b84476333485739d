// Stand-in for AppCompat's ResourceManagerInternal (androidx.appcompat), which is not on Maven Central.
package drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Loads drawables for a context through one shared instance. */
public final class DrawableManager {
    private static final DrawableManager INSTANCE = new DrawableManager();

    public static DrawableManager getInstance() {
        return INSTANCE;
    }

    /** The drawable for the id, themed by the context. */
    public Drawable getDrawable(Context context, int id) {
        // No caching or tint handling here, unlike AppCompat.
        return context.getDrawable(id);
    }
}
