/*
 * Contract for an extended floating action button's animation helper. It keeps animator listeners
 * and a motion spec (with an optional default), exposes an animator resource id and a show
 * AnimatorSet, performs the extend, hide and show transitions, and reports whether the button is
 * extended.
 */
package fab.impl;

import android.animation.Animator;
import android.animation.AnimatorSet;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.List;

import androidx.annotation.AnimatorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import motion.MotionSpec;

public  interface FabAnimationDelegate {

  void addOnChangedListener(@Nullable ExtendedFloatingActionButton.OnChangedCallback listener);

  void removeAnimationListener(@NonNull Animator.AnimatorListener listener);

  void addAnimationListener(@NonNull Animator.AnimatorListener listener);

  MotionSpec getMotionSpec();

  void setMotionSpec(@Nullable MotionSpec spec);

  @Nullable
  MotionSpec getDefaultMotionSpec();

  void onAnimationStart(Animator animation);

  @AnimatorRes
  int getAnimatorResId();

  List<Animator.AnimatorListener> getListeners();

  void extend();

  void hide();

  void show();

  boolean isExtended();

  AnimatorSet getShowAnimator();
}
