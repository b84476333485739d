package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class QualityExtensions {
    public static final void quality(@NotNull CompressPipeline $self, int quality) {
        Intrinsics.checkNotNullParameter($self, "$this$quality");
        // Appended after constraints that were added earlier.
        $self.addConstraint((CompressConstraint) (new QualityCompress(quality)));
    }
}
