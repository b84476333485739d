package image.compress;

import org.jetbrains.annotations.NotNull;

import java.io.File;

/**
 * A constraint that determines when a compression piece should stop looping
 * and if the current file fulfills that condition.
 */
public interface CompressConstraint {
  /** Compresses the image file that does not fulfill the constraint condition.  */
  @NotNull File compress(@NotNull File imageFile);

  /**
   * Returns `true` if the current file fulfills the defined condition, `false` otherwise.
   */
  boolean isSatisfied(@NotNull File imageFile);
}
