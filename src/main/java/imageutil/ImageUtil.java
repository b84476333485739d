package imageutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for the image/compress constraints: decode, downsample, EXIF rotation and
 * rewriting a file in a given format and quality.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Decodes the image at full size and then turns it upright according to its EXIF orientation.
     */
    public static Bitmap loadBitmap(File imageFile) {
        return fixRotation(imageFile, BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
    }

    public static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image's width and height and allocates no pixels.
        // inSampleSize is worked out from those sizes before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // Worked example: a 4000x3000 image with a 1000x750 request. The halves are 2000x1500, so
        // the sample size becomes 2, then 4, and stops there because 2000/4 < 1000. The image
        // decodes at 1000x750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Turns the bitmap upright as the file's EXIF orientation says.
     */
    public static Bitmap fixRotation(File imageFile, Bitmap bitmap) {
        int degrees;
        try {
            int orientation = new ExifInterface(imageFile.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are applied. The flip and transpose orientations fall
            // through to 0 and come back unchanged.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            // If the EXIF data cannot be read, the bitmap is treated as already upright.
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap.CompressFormat compressFormatOf(File imageFile) {
        // The file name is lower-cased first, so ".PNG" matches too. Any other ending, such as
        // ".jpeg" or no extension at all, counts as JPEG.
        String name = imageFile.getName().toLowerCase();
        if (name.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (name.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.JPEG;
    }

    /**
     * Writes the bitmap over the file. A format other than the file's own replaces the file with
     * one whose extension matches the format, which is returned.
     */
    public static File overwrite(File imageFile, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File result = imageFile;
        if (format != compressFormatOf(imageFile)) {
            String path = imageFile.getAbsolutePath();
            int dot = path.lastIndexOf('.');
            String extension = format == Bitmap.CompressFormat.PNG ? "png"
                    : format == Bitmap.CompressFormat.WEBP ? "webp" : "jpg";
            // The extension is cut only when the last dot comes after the last '/'. For example,
            // "/c/x.png" written as JPEG becomes "/c/x.jpg", while "/c.d/x" becomes "/c.d/x.jpg".
            result = new File((dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "." + extension);
        }
        // The old file is deleted before writing, so after a format change only the file with the
        // new extension is left.
        imageFile.delete();
        try (FileOutputStream out = new FileOutputStream(result)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so the method signature has no throws clause.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Default-argument form: mask 4 takes the file's own format, mask 8 quality 100.
     */
    public static File overwriteWithDefaults(File imageFile, Bitmap bitmap, Bitmap.CompressFormat format,
                                             int quality, int mask, Object handler) {
        // The mask bits stand for omitted arguments. For example, a mask of 12 uses the file's own
        // format and quality 100, whatever values were passed.
        if ((mask & 4) != 0) {
            format = compressFormatOf(imageFile);
        }
        if ((mask & 8) != 0) {
            quality = 100;
        }
        return overwrite(imageFile, bitmap, format, quality);
    }
}
