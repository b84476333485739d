/*
 * Adds a SizeCompress constraint to a pipeline, always leaving minQuality at its default of 10
 * through mask 8.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class SizeExtensions {
    // Uses the default value for every argument whose bit is set in the mask.
    public static void size(CompressPipeline pipeline, long maxBytes, int qualityStep, int maxAttempts, int mask, Object handler) {
        // Only bits 2 and 4 are read, so maxBytes is always taken as passed.
        if ((mask & 2) != 0) {
            qualityStep = 10;
        }

        if ((mask & 4) != 0) {
            maxAttempts = 10;
        }

        size(pipeline, maxBytes, qualityStep, maxAttempts);
    }

    public static final void size(@NotNull CompressPipeline pipeline, long maxBytes, int qualityStep, int maxAttempts) {
        Intrinsics.checkNotNullParameter(pipeline, "$this$size");
        pipeline.addConstraint(new SizeCompress(maxBytes, qualityStep, maxAttempts, 0, 8, null));
    }
}
