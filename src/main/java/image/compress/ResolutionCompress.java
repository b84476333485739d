/*
 * Downscales an image to a target width and height. It counts as satisfied once the file's stored
 * bounds need no further sampling.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import imageutil.ImageUtil;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Changes the resolution of a file based on the [width] and [height] provided.
 */
public final class ResolutionCompress implements CompressConstraint {
    public final int width;
    public final int height;

    @Override
    @NotNull
    public File compress(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        Bitmap bitmap = ImageUtil.decodeSampledBitmap(imageFile, width, height);
        // Mask 12 (bits 4 and 8) leaves format and quality to ImageUtil's defaults, so resolution
        // is the only setting chosen here.
        return ImageUtil.overwriteWithDefaults(imageFile, ImageUtil.fixRotation(imageFile, bitmap), null, 0, 12, null);
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds fills in the width and height without allocating the bitmap. A
        // sample size of 1 or less means the image already fits by calculateInSampleSize's
        // measure.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        return ImageUtil.calculateInSampleSize(options, width, height) <= 1;
    }

    public ResolutionCompress(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
