/*
 * Fetches an image by opening the URL's stream and decoding it with BitmapFactory, which blocks
 * the caller.
 */
package style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import image.ImageLoader;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a notification's pictures over HTTP.
 */
public class HttpImageLoader implements ImageLoader {
    @Override
    public Bitmap load(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any exception, including a malformed URL or an I/O error, gives null.
            return null;
        }
    }
}
