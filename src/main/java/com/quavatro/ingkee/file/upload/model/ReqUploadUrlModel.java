package com.quavatro.ingkee.file.upload.model;

import java.util.List;

/**
 * A token request: the uid and the files to upload.
 */
public class ReqUploadUrlModel {

    public String uid;

    /**
     * The files asked for, one UploadFileModel each, and each later gets its own target.
     */
    public List<UploadFileModel> entityList;
}
