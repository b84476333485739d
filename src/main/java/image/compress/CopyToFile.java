package image.compress;

import annotations.NotNull;

import runtime.KotlinChecks;

import java.io.File;

import kotlin.io.FilesKt__UtilsKt;

/**
 * Defines the destination for the compression.
 *
 * @param destination the file where the compressed file will be saved.
 */
public final class CopyToFile implements CompressConstraint {
    public final File destination;

    @Override
    @NotNull
    public File compress(@NotNull File imageFile) {
        KotlinChecks.checkNotNullParameter(imageFile, "imageFile");
        // The file returned here is the result of this step.
        return FilesKt__UtilsKt.a(imageFile, destination, true, 0, 4, null);
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        KotlinChecks.checkNotNullParameter(imageFile, "imageFile");
        // Satisfied only when the current file has the destination's absolute path; paths are
        // compared as strings, with no content check.
        return KotlinChecks.areEqual(imageFile.getAbsolutePath(), destination.getAbsolutePath());
    }

    public CopyToFile(@NotNull File destination) {
        KotlinChecks.checkNotNullParameter(destination, "destination");
        this.destination = destination;
    }
}
