package logupload;

import android.content.Context;

import com.quavatro.ingkee.log.upload.manager.LogUploadConfig;

import k.l0_2;
import k.n0_2;

/**
 * Immutable upload settings handed to the upload manager.
 */
public class LogUploadConfigImpl implements LogUploadConfig {
    @l0_2
    public final Context context;
    @n0_2
    public final String bizName;
    @l0_2
    public final String tokenUrl;
    @l0_2
    public final String queryStatusUrl;
    @l0_2
    public final String resultUpdateUrl;

    public LogUploadConfigImpl(@l0_2 final Context context, @n0_2 final String bizName, @l0_2 final String tokenUrl, @l0_2 final String queryStatusUrl, @l0_2 final String resultUpdateUrl) {
        this.context = context;
        this.bizName = bizName;
        this.tokenUrl = tokenUrl;
        this.queryStatusUrl = queryStatusUrl;
        this.resultUpdateUrl = resultUpdateUrl;
    }

    @Override
    public String getUid() {
        // No user id is supplied.
        return null;
    }

    @l0_2
    @Override
    public String getBizName() {
        // bizName is the only field allowed to be null, so it is mapped to "" for callers.
        return bizName == null ? "" : bizName;
    }

    @l0_2
    @Override
    public Context getContext() {
        return context;
    }

    @l0_2
    @Override
    public String getResultUpdateUrl() {
        return resultUpdateUrl;
    }

    @l0_2
    @Override
    public String getStatusQueryUrl() {
        return queryStatusUrl;
    }

    @l0_2
    @Override
    public String getTokenUrl() {
        return tokenUrl;
    }
}
