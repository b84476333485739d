/*
 * A compression constraint that re-encodes an image file in a target Bitmap format. It counts as
 * satisfied once the file's detected format equals that target.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import imageutil.ImageUtil;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Changes the given file format to a different one.
 *
 * @param format format to the compressed file.
 */
public final class ConvertFormat implements CompressConstraint {
    public final Bitmap.CompressFormat format;

    @Override
    @NotNull
    public File compress(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        Bitmap bitmap = ImageUtil.loadBitmap(imageFile);
        // Decodes the whole file and writes it back in the target format. The mask 8 marks the
        // quality argument as defaulted, so the 0 passed here is not the quality used.
        return ImageUtil.overwriteWithDefaults(imageFile, bitmap, format, 0, 8, null);
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        return format == ImageUtil.compressFormatOf(imageFile);
    }

    public ConvertFormat(@NotNull Bitmap.CompressFormat format) {
        Intrinsics.checkNotNullParameter(format, "format");
        this.format = format;
    }
}
