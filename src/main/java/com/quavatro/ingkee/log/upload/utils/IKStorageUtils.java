package com.quavatro.ingkee.log.upload.utils;

import android.content.Context;

import java.io.File;

/**
 * Where log archives are written before upload.
 */
public class IKStorageUtils {

    /** The app's external files dir when there is one, else its internal files dir. */
    public static String getRootPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Null when external storage is unavailable; it also falls back when the dir cannot be
        // created.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
