/*
 * Adds a QualityCompress constraint with the given quality to a pipeline.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class QualityExtensions {
    public static final void quality(@NotNull CompressPipeline pipeline, int quality) {
        Intrinsics.checkNotNullParameter(pipeline, "$this$quality");
        pipeline.addConstraint(new QualityCompress(quality));
    }
}
