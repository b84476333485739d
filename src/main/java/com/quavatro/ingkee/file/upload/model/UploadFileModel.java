package com.quavatro.ingkee.file.upload.model;

/**
 * One file of an upload: what is asked for it, its checksums, and the target the token gave.
 */
public class UploadFileModel {

    public String filePath;

    public String type;

    public String task;

    public String opt;

    // Hex MD5, reported on success.
    public String realMd5;

    // Base64 of the raw MD5, sent as "md5" in the token request.
    public String base64;

    public long length;

    public int uploadState;

    /**
     * Null until a target from the token response is set on it.
     */
    public UploadUrlEntity uploadUrlEntity;
}
