package com.quavatro.ingkee.autotrack.model;

import com.wellara.core.network.model.BaseModel;

import java.util.List;

/** Remote auto-track config: the regexes of pages and click paths to upload. */
public class AutoTrackConfigModel extends BaseModel {
    /**
     * Patterns as received from the remote config; nothing here checks them.
     */
    public List<String> upload_event;
}
