package image.compress;

import annotations.NotNull;

import runtime.KotlinChecks;

public final class QualityExtensions {
    public static final void quality(@NotNull CompressPipeline $self, int quality) {
        KotlinChecks.checkNotNullParameter($self, "$this$quality");
        // Appended after constraints that were added earlier.
        $self.addConstraint((CompressConstraint) (new QualityCompress(quality)));
    }
}
