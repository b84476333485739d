/*
 * Downscales an image toward maxWidth by maxHeight, corrects its rotation and rewrites the file in
 * the given format and quality. Like QualityCompress, it counts as satisfied only after its first
 * compress call, regardless of the resulting file, and the flag never resets.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import imageutil.ImageUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Resizes a given file to a representation with [maxWidth] and [maxHeight] with [quality] and
 * [format].
 */
public final class ResizeCompress implements CompressConstraint {
    public final int quality;
    public final Bitmap.CompressFormat format;
    public boolean compressed;
    public final int maxWidth;
    public final int maxHeight;

    @Override
    @NotNull
    public File compress(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        Bitmap bitmap = ImageUtil.decodeSampledBitmap(imageFile, maxWidth, maxHeight);
        File file = ImageUtil.overwrite(imageFile, ImageUtil.fixRotation(imageFile, bitmap), format, quality);
        compressed = true;
        return file;
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        return compressed;
    }

    public ResizeCompress(int maxWidth, int maxHeight, @NotNull Bitmap.CompressFormat format, int quality) {
        Intrinsics.checkNotNullParameter(format, "format");
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.format = format;
        this.quality = quality;
    }

    /**
     * Passes mask 15 (bits 1, 2, 4 and 8), so every argument takes its default: 612 by 816, JPEG,
     * quality 80.
     */
    public ResizeCompress() {
        this(0, 0, null, 0, 15, null);
    }

    public ResizeCompress(int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality, int mask, DefaultConstructorMarker marker) {
        // Each set bit replaces one argument before the main constructor runs. This is why the
        // null format from the no-arg constructor becomes JPEG before that constructor's null
        // check.
        this((mask & 1) != 0 ? 612 : maxWidth, (mask & 2) != 0 ? 816 : maxHeight, (mask & 4) != 0 ? Bitmap.CompressFormat.JPEG : format, (mask & 8) != 0 ? 80 : quality);
    }
}
