package image.compress;

import annotations.NotNull;

import runtime.KotlinChecks;

import java.io.File;

public final class DestinationExtensions {
    public static final void destination(@NotNull CompressPipeline $self, @NotNull File destination) {
        KotlinChecks.checkNotNullParameter($self, "$this$destination");
        KotlinChecks.checkNotNullParameter(destination, "destination");
        // Added at the end of the list, after every constraint added earlier.
        $self.addConstraint((CompressConstraint) (new CopyToFile(destination)));
    }
}
