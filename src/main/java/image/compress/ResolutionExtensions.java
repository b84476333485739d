/*
 * Adds a ResolutionCompress constraint with the given width and height to a pipeline.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class ResolutionExtensions {
    public static final void resolution(@NotNull CompressPipeline pipeline, int width, int height) {
        Intrinsics.checkNotNullParameter(pipeline, "$this$resolution");
        pipeline.addConstraint(new ResolutionCompress(width, height));
    }
}
