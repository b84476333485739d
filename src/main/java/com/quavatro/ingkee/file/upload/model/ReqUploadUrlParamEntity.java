package com.quavatro.ingkee.file.upload.model;

import java.util.ArrayList;

/**
 * The "resource" array of a token request, parsed from JSON array text.
 */
public class ReqUploadUrlParamEntity extends ArrayList<ReqUploadUrlParamEntity.Item> {

    /**
     * One file of the request; md5 carries UploadFileModel.base64, not the hex realMd5.
     */
    public static class Item {

        public String type;

        public long length;

        public String md5;

        public String task;

        public String opt;
    }
}
