// Stand-in for Material Components' FloatingActionButtonImpl (com.google.android.material:material), which is not on
// Maven Central: the base LollipopFabImpl extends, with the members it uses.
package fab.impl;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.PathInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ripple.RippleUtils;
import shadow.ShadowViewDelegate;
import shape.ShapeAppearanceModel;
import shape.ShapeDrawable;

/** Elevation, background and padding of a floating action button, per platform level. */
public abstract class FloatingActionButtonImpl {

    /** Fast out, linear in. */
    static final TimeInterpolator ANIMATION_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 1f, 1f);

    static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
    static final int[] HOVERED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    /** Enabled and at rest: the state that returns the button to its resting elevation. */
    static final int[] ENABLED_ANIMATION_STATE_SET = {android.R.attr.state_enabled};
    static final int[] EMPTY_STATE_SET = new int[0];

    public final FloatingActionButton button;
    public final ShadowViewDelegate shadowViewDelegate;

    public float elevation;
    public float focusedTranslationZ;
    public float pressedTranslationZ;

    public ShapeAppearanceModel shapeAppearance;
    public ShapeDrawable shapeDrawable;
    public BorderDrawable borderDrawable;
    public Drawable rippleDrawable;
    public Drawable shadowDrawable;

    /** The minimum touch-target size in pixels. */
    public int minTouchTargetSize;

    public FloatingActionButtonImpl(FloatingActionButton button, ShadowViewDelegate shadowViewDelegate) {
        this.button = button;
        this.shadowViewDelegate = shadowViewDelegate;
    }

    public abstract void onPreDraw();

    public abstract void onStateChanged(int[] state);

    public abstract float getElevation();

    public abstract void onCompatShadowChanged();

    public abstract void updateBackground(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode,
                                          ColorStateList rippleColor, int borderWidth);

    public abstract boolean shouldAddPadding();

    public abstract void setElevations(float elevation, float focusedTranslationZ, float pressedTranslationZ);

    public abstract boolean isSupported();

    public abstract ShapeDrawable createShapeDrawable();

    public abstract void onDetached();

    public void setRippleColor(ColorStateList rippleColor) {
        if (rippleDrawable != null) {
            rippleDrawable.setTintList(RippleUtils.sanitizeRippleColor(rippleColor));
        }
    }

    /** Room for the shadow at its highest: resting elevation plus the pressed lift. */
    public void getPadding(Rect rect) {
        int padding = (int) Math.ceil(getElevation() + pressedTranslationZ);
        rect.set(padding, padding, padding, padding);
    }

    void updatePadding() {
        Rect rect = new Rect();
        getPadding(rect);
        button.setPadding(rect.left, rect.top, rect.right, rect.bottom);
    }

    /** True when the button alone already meets the minimum touch-target size. */
    boolean shouldExpandBoundsForA11y() {
        return button.getSizeDimension() >= minTouchTargetSize;
    }
}
