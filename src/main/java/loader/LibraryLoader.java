package loader;

import android.content.Context;

/**
 * Loads a native library by its short name (e.g. "mmkv" for libmmkv.so).
 */
public class LibraryLoader {
    /**
     * The context is not used. If the library cannot be found, UnsatisfiedLinkError is thrown.
     */
    public static void load(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
