/*
 * Re-encodes an image at a fixed quality exactly once. compress sets the compressed flag, and
 * isSatisfied then returns true whatever the file holds, so an instance is spent after its first
 * compress call because the flag never resets.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import imageutil.ImageUtil;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Changes the compression quality of a file.
 *
 * @param quality the quality value to compress with
 */
public final class QualityCompress implements CompressConstraint {
    public final int quality;
    public boolean compressed;

    @Override
    @NotNull
    public File compress(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        Bitmap bitmap = ImageUtil.loadBitmap(imageFile);
        // The mask 4 marks the format argument as defaulted, so quality is the only setting this
        // constraint chooses.
        File file = ImageUtil.overwriteWithDefaults(imageFile, bitmap, null, quality, 4, null);
        compressed = true;
        return file;
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        return compressed;
    }

    public QualityCompress(int quality) {

        this.quality = quality;
    }
}
