package app.digest;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closes streams without throwing; null is ignored.
 */
public class CloseUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with a stream that fails to close
        }
    }
}
