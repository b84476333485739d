/*
 * Checks LollipopFabImpl against a real FloatingActionButton, and ThemeOverlayUtils against
 * Robolectric themes. The FAB tests drive state through the button's StateListAnimator, padding
 * through minTouchTargetSize and getPadding, and background layers through updateBackground. The
 * theme test reads colorForeground from the wrapped context's theme to see which theme took
 * effect.
 */
package fab.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.StateListAnimator;
import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import shape.ShapeAppearanceModel;
import ui.theme.ThemeOverlayUtils;

/** The Lollipop FAB implementation and the theme-overlay wrapper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaterialPiecesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fabElevationFollowsItsStateAndRestsAtItsElevation() {
        FloatingActionButton button = new FloatingActionButton(context);
        // setElevations installs the StateListAnimator read below. Its three values show up as the
        // resting elevation 6, a focused translationZ of 8 and a pressed translationZ of 12.
        LollipopFabImpl impl = new LollipopFabImpl(button, () -> false);
        impl.setElevations(6, 8, 12);
        StateListAnimator animator = button.getStateListAnimator();

        assertZ(button, animator, new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, 6, 12);
        assertZ(button, animator, new int[] {android.R.attr.state_focused, android.R.attr.state_enabled}, 6, 8);
        assertZ(button, animator, new int[] {android.R.attr.state_enabled}, 6, 0);
        // With no state at all, not even enabled, both elevation and translationZ drop to 0.
        assertZ(button, animator, new int[0], 0, 0);
    }

    /**
     * jumpToCurrentState ends the animation at once, so elevation and translationZ can be read
     * straight after setState; the zero delta requires exact values.
     */
    private static void assertZ(FloatingActionButton button, StateListAnimator animator, int[] state,
                                float elevation, float translationZ) {
        animator.setState(state);
        animator.jumpToCurrentState();
        assertEquals(elevation, button.getElevation(), 0);
        assertEquals(translationZ, button.getTranslationZ(), 0);
    }

    @Test
    public void fabPadsUpToTheMinimumTouchTarget() {
        FloatingActionButton button = new FloatingActionButton(context);
        LollipopFabImpl impl = new LollipopFabImpl(button, () -> false);
        // With a 64 target, the button ends up with a left padding of 4 after setElevations.
        impl.minTouchTargetSize = 64;
        impl.setElevations(6, 8, 12);
        assertEquals(4, button.getPaddingLeft());

        // A 48 target needs no extra room. The Rect starts at 1 on every side, so the check shows
        // that getPadding writes zero to all four sides rather than leaving them.
        impl.minTouchTargetSize = 48;
        Rect rect = new Rect(1, 1, 1, 1);
        impl.getPadding(rect);
        assertEquals(new Rect(), rect);
    }

    @Test
    public void fabBackgroundIsARippleOverTheShapeWithABorderOnlyWhenWide() {
        LollipopFabImpl impl = new LollipopFabImpl(new FloatingActionButton(context), () -> false);
        impl.shapeAppearance = new ShapeAppearanceModel(28);
        ColorStateList tint = ColorStateList.valueOf(Color.RED);

        // A border width of 2 makes the ripple's content a layer list with the border under the
        // shape; a width of 0 removes the border and puts the shape directly in the ripple.
        impl.updateBackground(tint, null, null, 2);
        LayerDrawable content = (LayerDrawable) ((RippleDrawable) impl.shadowDrawable).getDrawable(0);
        assertSame(impl.borderDrawable, content.getDrawable(0));
        assertSame(impl.shapeDrawable, content.getDrawable(1));

        impl.updateBackground(tint, null, null, 0);
        assertNull(impl.borderDrawable);
        assertSame(impl.shapeDrawable, ((RippleDrawable) impl.shadowDrawable).getDrawable(0));
    }

    @Test
    public void themeOverlayWrapsTheContextOnceAndAppliesTheThemeAttributeOnTop() {
        int overlay = android.R.style.ThemeOverlay_Material_Dark;
        int theme = android.R.style.ThemeOverlay_Material_Light;
        // materialThemeOverlay names the Dark overlay and android:theme names the Light one, so
        // the two can be told apart below.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(material.R.attr.materialThemeOverlay, "@android:style/ThemeOverlay.Material.Dark")
                .addAttribute(android.R.attr.theme, "@android:style/ThemeOverlay.Material.Light")
                .build();

        // The wrapper is built from the overlay, yet its foreground matches a plain Light theme,
        // because the theme attribute is applied on top of the overlay.
        Context wrapped = ThemeOverlayUtils.wrapWithThemeOverlay(context, attrs, 0, 0);
        assertEquals(overlay, ((ContextThemeWrapper) wrapped).getThemeResId());
        Resources.Theme light = context.getResources().newTheme();
        light.applyStyle(theme, true);
        assertEquals(foreground(light), foreground(wrapped.getTheme()));

        // An already wrapped context comes back as it is, and with no attributes the original
        // context is returned unwrapped.
        assertSame(wrapped, ThemeOverlayUtils.wrapWithThemeOverlay(wrapped, attrs, 0, 0));
        assertSame(context, ThemeOverlayUtils.wrapWithThemeOverlay(context, null, 0, 0));
    }

    /**
     * Resolves colorForeground with references followed, and fails the test if the theme lacks it.
     */
    private static int foreground(Resources.Theme theme) {
        TypedValue value = new TypedValue();
        assertTrue(theme.resolveAttribute(android.R.attr.colorForeground, value, true));
        return value.data;
    }
}
