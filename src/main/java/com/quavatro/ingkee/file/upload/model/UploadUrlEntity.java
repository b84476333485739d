package com.quavatro.ingkee.file.upload.model;

import java.util.List;
import java.util.Map;

/**
 * Where to PUT one file, the headers to send with it, and the URL the file is served at.
 */
public class UploadUrlEntity {

    public String url;

    public String effect_url;

    /**
     * Multi-valued: one header name may carry several values, and each is to be sent.
     */
    public Map<String, List<String>> headers;
}
