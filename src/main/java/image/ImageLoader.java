package image;

import android.graphics.Bitmap;

/**
 * Loads an image synchronously; null when it cannot be had.
 */
public interface ImageLoader {
    /**
     * Blocks the calling thread until the bitmap is loaded or given up.
     */
    Bitmap load(String url);
}
