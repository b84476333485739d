/*
 * Measures how many bytes can be written under a directory, creating the directory first if
 * needed. TrackerDataStorage uses the result to choose between file and memory storage.
 */
package com.quavatro.ingkee.tracker.utils;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

public class FileUtils {
    @WorkerThread
    public static long getUsableSpace(@NonNull String rootPath, @Nullable Context context) {
        File fileRoot = new File(rootPath);
        // A directory that is missing and cannot be created reports 0, which pushes the caller to
        // memory storage.
        if (!fileRoot.exists() && !fileRoot.mkdirs()) {
            return 0;
        }

        // From API 26, asks StorageManager for the allocatable bytes of the volume holding the
        // path. If that throws IOException, it falls through to File.getUsableSpace, as it also
        // does for a null context or a missing service.
        if (null != context && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (null != sm) {
                try {
                    UUID uuid =  sm.getUuidForPath(fileRoot);
                    return sm.getAllocatableBytes(uuid);
                } catch (IOException e) {
                    // fall back to the file's usable space
                }
            }
        }

        return fileRoot.getUsableSpace();
    }
}
