/*
 * Static helpers that add a ResizeCompress constraint to a pipeline: one takes every argument, and
 * one fills in defaults by bit mask.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

public final class ResizeExtensions {
    public static final void resize(@NotNull CompressPipeline pipeline, int maxWidth, int maxHeight, @NotNull Bitmap.CompressFormat format, int quality) {
        Intrinsics.checkNotNullParameter(pipeline, "$this$default");
        Intrinsics.checkNotNullParameter(format, "format");
        pipeline.addConstraint(new ResizeCompress(maxWidth, maxHeight, format, quality));
    }

    // Uses the default value for every argument whose bit is set in the mask.
    public static void resize(CompressPipeline pipeline, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality, int mask, Object handler) {
        // Bits map to arguments in order. For example, mask 5 (bits 1 and 4) gives width 612 and
        // JPEG while keeping the caller's height and quality.
        if ((mask & 1) != 0) {
            maxWidth = 612;
        }

        if ((mask & 2) != 0) {
            maxHeight = 816;
        }

        if ((mask & 4) != 0) {
            format = Bitmap.CompressFormat.JPEG;
        }

        if ((mask & 8) != 0) {
            quality = 80;
        }

        // These defaults match those in ResizeCompress's own mask constructor.
        resize(pipeline, maxWidth, maxHeight, format, quality);
    }
}
