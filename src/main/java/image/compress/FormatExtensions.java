package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

public final class FormatExtensions {
    public static final void format(@NotNull CompressPipeline $self, @NotNull Bitmap.CompressFormat format) {
        Intrinsics.checkNotNullParameter($self, "$this$format");
        Intrinsics.checkNotNullParameter(format, "format");
        // Added at the end of the list, after earlier constraints.
        $self.addConstraint((CompressConstraint) (new ConvertFormat(format)));
    }
}
