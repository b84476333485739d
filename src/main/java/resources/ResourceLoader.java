package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import compat.ContextCompat;

import drawable.DrawableManager;

/**
 * Helper for accessing resources.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceLoader {

    /**
     * Loads a {@link android.content.res.ColorStateList} from a resource id.
     */
    public static ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
        // Delegates to ContextCompat, which resolves the color state list against the given
        // context's resources.
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Returns the {@link android.graphics.drawable.Drawable} for the given resource id.
     *
     * @param context your {@link android.content.Context Context}
     * @param resId   the resource identifier of the desired Drawable
     * @return the Drawable, or null
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        // Goes through the shared DrawableManager instance rather than the context directly, so
        // drawable loading is handled in one place; the result may be null.
        return DrawableManager.getInstance().getDrawable(context, resId);
    }

}
