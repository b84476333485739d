package com.quavatro.ingkee.log.upload.model;

import java.io.Serializable;

/**
 * The "app_log_result" event: where the uploaded logs are served.
 */
public class TrackLogResult implements Serializable {

    public String url;
}
