package com.quavatro.ingkee.serviceinfo.model;

import android.text.TextUtils;

import java.util.List;

import json.JsonParser;

/**
 * The service-info directory as the server sends it: {"data":{"md5":…,"servers":[{key,url}]}}.
 */
public class ServiceInfoModel {

    public Data data;

    public static class Data {
        public String md5;
        public List<ServerModel> servers;
    }

    /** Null for text that is not a directory. */
    public static ServiceInfoModel fromJson(String json) {
        return JsonParser.fromJson(json, ServiceInfoModel.class);
    }

    public String toJson() {
        // Uses the same public fields as fromJson, so the two round-trip.
        return JsonParser.toJson(this);
    }

    /** A directory with an md5 and at least one server. */
    public static boolean isValid(ServiceInfoModel model) {
        // A missing md5 or an empty server list makes the directory invalid, whatever else it
        // holds.
        return model != null && model.data != null && !TextUtils.isEmpty(model.data.md5)
                && model.data.servers != null && !model.data.servers.isEmpty();
    }

    /** The md5, or "" when there is none. */
    public static String getMd5(ServiceInfoModel model) {
        // Empty rather than null, so the result can be compared or stored without a null check.
        return model == null || model.data == null || model.data.md5 == null ? "" : model.data.md5;
    }
}
