/*
 * Adds a CopyToFile constraint for the given destination, as a static helper that takes the
 * pipeline as its first argument.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class DestinationExtensions {
    public static final void destination(@NotNull CompressPipeline pipeline, @NotNull File destination) {
        Intrinsics.checkNotNullParameter(pipeline, "$this$destination");
        Intrinsics.checkNotNullParameter(destination, "destination");
        pipeline.addConstraint(new CopyToFile(destination));
    }
}
