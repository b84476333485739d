/*
 * Static helpers that answer UploadConfig-style queries from AtomManager's shared state rather
 * than from the passed config, which none of the four methods reads.
 */
package upload;

import android.content.Context;

import com.quavatro.ingkee.atom.AtomManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * @see UploadConfig
 */
public final class UploadConfigKt {

    @NonNull
    public static String getAtomKey(UploadConfig config) {
        // The config parameter is ignored. The value comes from the AtomManager singleton.
        return AtomManager.getInstance().getAtomModel().getAppId();
    }

    @Nullable
    @Deprecated
    public static Context getAtomContext(UploadConfig config) {
        return AtomManager.getInstance().getContext();
    }

    @NonNull
    public static String getAtomToken(UploadConfig config) {
        // A null uid becomes "" so callers receive a non-null string.
        String atomToken = AtomManager.getInstance().getAtomModel().getUid();
        return atomToken == null ? "" : atomToken;
    }

    /**
     * Returns "" whatever config is passed.
     */
    @Deprecated
    public static String getLegacyBizName(UploadConfig config) {
        return "";
    }
}
