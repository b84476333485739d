/*
 * Holds the values the log upload manager reads: a context, a business name and three server URLs,
 * all fixed at construction. getBizName turns a null name into an empty string, so it never
 * returns null, and getUid always returns null.
 */
package logupload;

import android.content.Context;

import com.quavatro.ingkee.log.upload.manager.LogUploadConfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LogUploadConfigImpl implements LogUploadConfig {
    @NonNull
    public final Context context;
    @Nullable
    public final String bizName;
    @NonNull
    public final String tokenUrl;
    @NonNull
    public final String queryStatusUrl;
    @NonNull
    public final String resultUpdateUrl;

    /**
     * The URLs are stored as given; the plugin's init passes them only after checking that each is
     * non-empty.
     */
    public LogUploadConfigImpl(@NonNull final Context context, @Nullable final String bizName, @NonNull final String tokenUrl, @NonNull final String queryStatusUrl, @NonNull final String resultUpdateUrl) {
        this.context = context;
        this.bizName = bizName;
        this.tokenUrl = tokenUrl;
        this.queryStatusUrl = queryStatusUrl;
        this.resultUpdateUrl = resultUpdateUrl;
    }

    @Override
    public String getUid() {
        return null;
    }

    @NonNull
    @Override
    public String getBizName() {
        return bizName == null ? "" : bizName;
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public String getResultUpdateUrl() {
        return resultUpdateUrl;
    }

    @NonNull
    @Override
    public String getStatusQueryUrl() {
        return queryStatusUrl;
    }

    @NonNull
    @Override
    public String getTokenUrl() {
        return tokenUrl;
    }
}
