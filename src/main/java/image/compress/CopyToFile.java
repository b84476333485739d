/*
 * A constraint that copies the current image to a fixed destination. It counts as satisfied once
 * the file being processed is that destination, compared by absolute path.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import kotlin.io.FilesKt;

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
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        // Overwrites any existing destination file, copying with an 8192-byte buffer, and returns
        // the destination so later work happens on the copy rather than the source.
        return FilesKt.copyTo(imageFile, destination, true, 8192);
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        return Intrinsics.areEqual(imageFile.getAbsolutePath(), destination.getAbsolutePath());
    }

    public CopyToFile(@NotNull File destination) {
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.destination = destination;
    }
}
