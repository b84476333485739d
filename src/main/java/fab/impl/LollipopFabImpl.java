/*
 * Floating-action-button behaviour for Lollipop and later that relies on real view elevation. On
 * API 21 exactly, setElevations only refreshes drawable state, and onStateChanged then sets
 * elevation and translationZ by hand. On later versions, setElevations installs a
 * StateListAnimator that animates both per pressed, focused, hovered, enabled or disabled state,
 * and onStateChanged returns at once. updateBackground rebuilds the shape, optional border layer
 * and ripple. getPadding and shouldAddPadding size the padding from compat padding or the minimum
 * touch target.
 */
package fab.impl;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import compat.ContextCompat;
import material.R;
import ripple.RippleUtils;
import shadow.ShadowViewDelegate;
import shape.ShapeAppearanceModel;
import shape.ShapeDrawable;
import function.Preconditions;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopFabImpl extends FloatingActionButtonImpl {

  public LollipopFabImpl(FloatingActionButton view, ShadowViewDelegate shadowViewDelegate) {
    super(view, shadowViewDelegate);
  }

  @Override
  public void onPreDraw() {}

  @Override
  public void onStateChanged(int[] state) {
    // Manual Z handling runs only on API 21; later versions get the same effect from the
    // StateListAnimator built in setElevations.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
      return;
    }
    if (button.isEnabled()) {
      button.setElevation(elevation);
      if (button.isPressed()) {
        button.setTranslationZ(pressedTranslationZ);
      } else if (button.isFocused() || button.isHovered()) {
        button.setTranslationZ(focusedTranslationZ);
      } else {
        button.setTranslationZ(0);
      }
    } else {
      // A disabled button loses both elevation and translationZ.
      button.setElevation(0);
      button.setTranslationZ(0);
    }
  }

  @Override
  public float getElevation() {
    // Read from the view rather than a stored field, so it reflects any running elevation
    // animation.
    return button.getElevation();
  }

  @Override
  public void onCompatShadowChanged() {
    updatePadding();
  }

  @Override
  public void updateBackground(
      ColorStateList backgroundTint,
      @Nullable PorterDuff.Mode backgroundTintMode,
      ColorStateList rippleColor,
      int borderWidth) {

    // Every call replaces the previous shape drawable. The tint mode is applied only when one is
    // given.
    shapeDrawable = createShapeDrawable();
    shapeDrawable.setTintList(backgroundTint);
    if (backgroundTintMode != null) {
      shapeDrawable.setTintMode(backgroundTintMode);
    }
    shapeDrawable.initializeElevationOverlay(button.getContext());

    Drawable contentBackground;
    // We now need to wrap it. If we're using a border, update it and add it to
    // the final background
    if (borderWidth > 0) {
      // The border is the first layer, so LayerDrawable draws it beneath the shape.
      borderDrawable = createBorderDrawable(borderWidth, backgroundTint);
      Drawable[] layers = {Preconditions.checkNotNull(borderDrawable), Preconditions.checkNotNull(shapeDrawable)};
      contentBackground = new LayerDrawable(layers);
    } else {
      // Cleared so a border from an earlier call with a positive width does not linger.
      borderDrawable = null;
      contentBackground = shapeDrawable;
    }

    rippleDrawable =
        new RippleDrawable(RippleUtils.sanitizeRippleColor(rippleColor), contentBackground, null);
    // After this call, shadowDrawable and rippleDrawable both refer to the same RippleDrawable.
    shadowDrawable = rippleDrawable;
  }

  @Override
  public void setRippleColor(@Nullable ColorStateList rippleColor) {
    // Once updateBackground has built a RippleDrawable, it is recoloured in place; before that,
    // the superclass handles the colour.
    if (rippleDrawable instanceof RippleDrawable) {
      ((RippleDrawable) rippleDrawable).setColor(RippleUtils.sanitizeRippleColor(rippleColor));
    } else {
      super.setRippleColor(rippleColor);
    }
  }

  @Override
  public boolean shouldAddPadding() {
    // Mirrors getPadding: padding is skipped only when compat padding is off and bounds are
    // expanded for accessibility.
    return shadowViewDelegate.isCompatPaddingEnabled() || !shouldExpandBoundsForA11y();
  }

  @Override
  public void setElevations(float elevation, final float focusedTranslationZ,
                     final float pressedTranslationZ) {
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
      // If we're on L then we'll just use real Z
      button.refreshDrawableState();
    } else {
      // Else, we'll use a StateListAnimator so that we can just use Z 'values'
      StateListAnimator stateListAnimator = new StateListAnimator();

      // Animate elevation and translationZ to our values when pressed
      stateListAnimator.addState(
          PRESSED_ENABLED_STATE_SET,
          createElevationAnimator(elevation, pressedTranslationZ));

      // Same deal for when focused
      stateListAnimator.addState(
          FOCUSED_ENABLED_STATE_SET,
          createElevationAnimator(elevation, focusedTranslationZ));

      // Same deal for when hovered
      stateListAnimator.addState(
          HOVERED_ENABLED_STATE_SET,
          createElevationAnimator(elevation, focusedTranslationZ));

      // Restore the elevation, then animate translationZ back to zero
      AnimatorSet set = new AnimatorSet();
      // Builds the enabled-but-idle transition. Elevation snaps to its value with duration 0, then
      // translationZ returns to 0 over 100 ms.
      List<Animator> animators = new ArrayList<>();
      animators.add(
          ObjectAnimator.ofFloat(button, "elevation", elevation)
              .setDuration(0));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
          && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
        // On API 22-24 hold the current translationZ first
        animators.add(ObjectAnimator.ofFloat(button, View.TRANSLATION_Z, button
            .getTranslationZ()).setDuration(
            100L));
      }
      animators.add(ObjectAnimator.ofFloat(button, View.TRANSLATION_Z, 0)
          .setDuration(
              100L));

      // Sequential playback keeps the API 22–24 hold from overlapping the return to zero.
      set.playSequentially(animators.toArray(new Animator[0]));

      set.setInterpolator(ANIMATION_INTERPOLATOR);

      // A StateListAnimator uses the first state set that matches, so the order pressed, focused,
      // hovered, enabled matters. The empty set added last catches the disabled case.
      stateListAnimator.addState(ENABLED_ANIMATION_STATE_SET, set);

      // Otherwise, we're disabled.
      stateListAnimator.addState(EMPTY_STATE_SET, createElevationAnimator(0, 0));

      button.setStateListAnimator(stateListAnimator);
    }

    // Runs on both API branches after the elevations change.
    if (shouldAddPadding()) {
      updatePadding();
    }
  }

  @Override
  public boolean isSupported() {
    return false;
  }

  @NonNull
  private Animator createElevationAnimator(
      float elevation, float translationZ) {
    // Elevation jumps at once (duration 0) while translationZ animates over 100 ms, and both start
    // together.
    AnimatorSet set = new AnimatorSet();
    set
        .play(ObjectAnimator.ofFloat(button, "elevation", elevation).setDuration(0))
        .with(ObjectAnimator.ofFloat(button, View.TRANSLATION_Z, translationZ)
            .setDuration(100L));
    set.setInterpolator(ANIMATION_INTERPOLATOR);
    return set;
  }

  @NonNull
  public BorderDrawable createBorderDrawable(int borderWidth, ColorStateList backgroundTint) {
    Context context = this.button.getContext();
    BorderDrawable borderDrawable = new BorderDrawable(Preconditions.checkNotNull(shapeAppearance));
    borderDrawable.setGradientColors(ContextCompat.getColor(context,
        R.color.design_fab_stroke_top_outer_color),
        ContextCompat.getColor(context,
            R.color.design_fab_stroke_top_inner_color),
        ContextCompat.getColor(context,
            R.color.design_fab_stroke_end_inner_color),
        ContextCompat.getColor(context,
            R.color.design_fab_stroke_end_outer_color));
    borderDrawable.setBorderWidth(borderWidth);
    borderDrawable.setBorderTint(backgroundTint);
    return borderDrawable;
  }

  @Override
  @NonNull
  public ShapeDrawable createShapeDrawable() {
    // Wraps the shape in a drawable that always reports itself stateful. checkNotNull requires
    // shapeAppearance to be set.
    return new StatefulShapeDrawable(Preconditions.checkNotNull(shapeAppearance));
  }

  @Override
  public void getPadding(@NonNull Rect rect) {
    if (shadowViewDelegate.isCompatPaddingEnabled()) {
      super.getPadding(rect);
    } else if (!shouldExpandBoundsForA11y()) {
      // Example: a minTouchTargetSize of 64 and a size dimension of 56 give 4 px on each side. An odd
      // difference is truncated, so 64 and 57 give 3.
      int minPadding = (minTouchTargetSize - button.getSizeDimension()) / 2;
      rect.set(minPadding, minPadding, minPadding, minPadding);
    } else {
      // With bounds expanded for accessibility, the view already covers the touch target, so no
      // padding is added.
      rect.set(0, 0, 0, 0);
    }
  }

  @Override
  public void onDetached() {
  }

  // Shape drawable that always reports itself as stateful
  public static class StatefulShapeDrawable extends ShapeDrawable {
    public StatefulShapeDrawable(ShapeAppearanceModel shapeAppearance) {
      super(shapeAppearance);
    }

    @Override
    public boolean isStateful() {
      // Reporting stateful makes the host view pass its state changes on to this drawable.
      return true;
    }
  }
}
