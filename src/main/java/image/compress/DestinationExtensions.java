package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class DestinationExtensions {
    public static final void destination(@NotNull CompressPipeline $self, @NotNull File destination) {
        Intrinsics.checkNotNullParameter($self, "$this$destination");
        Intrinsics.checkNotNullParameter(destination, "destination");
        // Added at the end of the list, after every constraint added earlier.
        $self.addConstraint((CompressConstraint) (new CopyToFile(destination)));
    }
}
