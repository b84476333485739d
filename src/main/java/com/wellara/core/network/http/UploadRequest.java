package com.wellara.core.network.http;

import com.wellara.core.network.model.BaseRequest;

/**
 * A file PUT: the file at filePath is sent to reqUrl as contentType, with headers.
 */
public class UploadRequest extends BaseRequest {

    /**
     * Transient like the base fields, so form serialisation never sends the path or the type.
     */
    public transient String filePath;

    public transient String contentType;
}
