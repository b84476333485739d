/*
 * Shrinks an image file toward maxBytes by re-encoding it at a quality that drops by qualityStep
 * on each compress call, never going below minQuality. It counts as satisfied when the file is
 * small enough or after maxAttempts compress calls, and the attempts counter never resets.
 */
package image.compress;

import org.jetbrains.annotations.NotNull;

import imageutil.ImageUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Checks the size of the given file and if it is bigger than [maxBytes]
 * then it will start to compress the file changing its quality to match the required target size.
 */
public final class SizeCompress implements CompressConstraint {
    public final int qualityStep;
    public final int maxAttempts;
    public final int minQuality;
    public final long maxBytes;
    public int attempts;

    @Override
    @NotNull
    public File compress(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        // The counter is raised before use. With step 10, the first call writes quality 90 and the
        // second 80. At attempt 10 the value 0 falls below a minQuality of 10, so minQuality is
        // used instead.
        Integer quality = 100 - ++attempts * qualityStep;
        if (!(quality >= minQuality)) {
            quality = null;
        }

        int q = quality != null ? quality.intValue() : minQuality;
        Bitmap bitmap = ImageUtil.loadBitmap(imageFile);
        return ImageUtil.overwriteWithDefaults(imageFile, bitmap, null, q, 4, null);
    }

    @Override
    public boolean isSatisfied(@NotNull File imageFile) {
        Intrinsics.checkNotNullParameter(imageFile, "imageFile");
        return imageFile.length() <= maxBytes || attempts >= maxAttempts;
    }

    public SizeCompress(long maxBytes, int qualityStep, int maxAttempts, int minQuality) {
        this.qualityStep = qualityStep;
        this.maxAttempts = maxAttempts;
        this.minQuality = minQuality;
        this.maxBytes = maxBytes;
    }

    /**
     * Bit 1 (maxBytes) has no default; bits 2, 4 and 8 each set their argument (qualityStep,
     * maxAttempts, minQuality) to 10.
     */
    public SizeCompress(long maxBytes, int qualityStep, int maxAttempts, int minQuality, int mask, DefaultConstructorMarker marker) {
        this(maxBytes, (mask & 2) != 0 ? 10 : qualityStep, (mask & 4) != 0 ? 10 : maxAttempts, (mask & 8) != 0 ? 10 : minQuality);
    }
}
