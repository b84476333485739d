package com.quavatro.ingkee.log.upload.manager;

/**
 * Callbacks of one log upload, all on the main thread. Failure codes: 1001 no paths, 1002 no files,
 * 1003 zip error, 1004 token request failed, 1005 upload failed.
 */
public interface LogUploadListener {

    void onStart();

    /**
     * total comes first here, the reverse of Progressive, which passes current and then total.
     */
    void onProgress(long total, long current);

    void onSuccess(String url);

    void onFailure(int code, String msg);
}
