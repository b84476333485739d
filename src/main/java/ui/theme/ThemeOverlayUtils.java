/*
 * Wraps a context in the material theme overlay named by the view's attributes or its default
 * style, then applies any theme attribute set on the view on top of it with force.
 * getMaterialThemeOverlayResId and getThemeOverlayResId each read a styled-attribute array and
 * recycle it before returning. wrapWithThemeOverlay combines the two, returning the context
 * unchanged when no overlay is set or when it already wraps that same overlay.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import android.view.ContextThemeWrapper;

public class ThemeOverlayUtils {

  public static final int[] THEME_ATTRS = {android.R.attr.theme, material.R.attr.theme};
  public static final int[] MATERIAL_THEME_OVERLAY_ATTRS =
      new int[] {material.R.attr.materialThemeOverlay};

  @StyleRes
  public static int getThemeOverlayResId(
      @NonNull Context context,
      AttributeSet attrs) {
    int themeResId;

    TypedArray array = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    // Retrieve theme attribute, if specified
    int androidThemeId = array.getResourceId(0, 0 /* fallback value */);
    int appThemeId = array.getResourceId(1, 0 /* fallback value */);
    array.recycle();

    if (androidThemeId != 0) {
      themeResId = androidThemeId;
    } else {
      themeResId = appThemeId;
    }
    return themeResId;
  }

  @NonNull
  public static Context wrapWithThemeOverlay(
      @NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
    int materialThemeOverlayId = getMaterialThemeOverlayResId(context, attrs, defStyleAttr, defStyleRes);

    boolean alreadyWrapped =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;

    // Skipping an existing wrapper of the same overlay keeps repeated calls from stacking
    // wrappers.
    if (materialThemeOverlayId == 0 || alreadyWrapped) {
      return context;
    }

    ContextThemeWrapper wrappedContext =
        new ContextThemeWrapper(context, materialThemeOverlayId);
    int themeOverlayId = getThemeOverlayResId(context, attrs);
    if (themeOverlayId != 0) {
      // Applied after the overlay and with force, so the view's own theme values override the
      // overlay's.
      wrappedContext.getTheme().applyStyle(themeOverlayId, /* force= */ true);
    }

    return wrappedContext;
  }

  @StyleRes
  public static int getMaterialThemeOverlayResId(
      @NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
    // defStyleAttr and defStyleRes let the overlay come from a default style when attrs sets none.
    TypedArray array = context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTRS,
        defStyleAttr, defStyleRes);
    int materialThemeOverlayId = array.getResourceId(0 /* index */, 0);
    array.recycle();
    return materialThemeOverlayId;
  }

}
