package com.quavatro.ingkee.log.upload.model;

import com.wellara.core.network.model.BaseModel;

/**
 * The status query's answer: {dm_error, error_msg, data: {status}}; status 1 asks for the logs.
 */
public class QueryStatusModel extends BaseModel {

    /**
     * Null when the answer carries no data, so check it before reading status.
     */
    public Data data;

    public static class Data {

        public int status;
    }
}
