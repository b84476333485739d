/*
 * Adds a ConvertFormat constraint for the given Bitmap format, as a static helper that takes the
 * pipeline as its first argument.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

public final class FormatExtensions {
    public static final void format(@NotNull CompressPipeline pipeline, @NotNull Bitmap.CompressFormat format) {
        Intrinsics.checkNotNullParameter(pipeline, "$this$format");
        Intrinsics.checkNotNullParameter(format, "format");
        pipeline.addConstraint(new ConvertFormat(format));
    }
}
