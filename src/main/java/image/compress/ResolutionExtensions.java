package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class ResolutionExtensions {
    public static final void resolution(@NotNull CompressPipeline $self, int width, int height) {
        Intrinsics.checkNotNullParameter($self, "$this$resolution");
        // Appended after every constraint that was added earlier.
        $self.addConstraint((CompressConstraint) (new ResolutionCompress(width, height)));
    }
}
