package image.compress;

import annotations.NotNull;

import runtime.KotlinChecks;

import android.graphics.Bitmap;

public final class FormatExtensions {
    public static final void format(@NotNull CompressPipeline $self, @NotNull Bitmap.CompressFormat format) {
        KotlinChecks.checkNotNullParameter($self, "$this$format");
        KotlinChecks.checkNotNullParameter(format, "format");
        // Added at the end of the list, after earlier constraints.
        $self.addConstraint((CompressConstraint) (new ConvertFormat(format)));
    }
}
