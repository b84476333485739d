/*
 * Holds one tracking record as public fields, filled by TrackerDataFactory and recycled through
 * TrackerDataPool. toJson serializes through toHashMap, fromJson parses back with JsonParser, and
 * reset clears every field so the pool can reuse the instance.
 */
package com.quavatro.ingkee.tracker.model;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.data.TrackerDataPool;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import json.JsonParser;

/**
 * 文件描述：埋点日志的数据模型
 */

@Keep
public class TrackerData {

    //一般情况下md_einfo为Map类型
    public Object md_einfo;
    /**
     * These are all strings; the factory writes md_etime as the event time in milliseconds in
     * decimal text.
     */
    public String md_eid;
    public String md_etype;
    public String md_etime;
    public String md_userid;
    public String md_mod;
    public String md_path;
    public String md_session;
    public String md_chk;
    public String md_logid;

    /**
     * 从将字符串转变为该类型对象
     *
     * @param object 字符串
     * @return 该类型对象
     */
    @Nullable
    public static TrackerData fromJson(@Nullable String object) {
        // The result may be null, as its annotation allows.
        return JsonParser.fromJson(object, TrackerData.class);
    }

    @Override
    public void finalize() {
        TrackerDataPool.getInstance().release(this);
    }

    /**
     * 重置数据
     */
    public void reset() {
        // All ten fields are cleared, including md_einfo, so a pooled instance holds no reference
        // to the previous payload.
        md_einfo = null;
        md_eid = null;
        md_etype = null;
        md_etime = null;
        md_userid = null;
        md_mod = null;
        md_path = null;
        md_session = null;
        md_chk = null;
        md_logid = null;
    }

    @NonNull
    public HashMap<String, Object> toHashMap() {
        // Builds a new map on each call, and null fields are kept as null-valued entries.
        HashMap<String, Object> map = new HashMap<>();
        map.put("md_einfo", md_einfo);
        map.put("md_etype", md_etype);
        map.put("", md_eid);
        map.put("md_etime", md_etime);
        map.put("md_userid", md_userid);
        map.put("md_mod", md_mod);
        map.put("md_path", md_path);
        map.put("md_session", md_session);
        map.put("", md_chk);
        map.put("md_logid", md_logid);
        return map;
    }

    //将对象转变为json字符串
    @NonNull
    public String toJson() {
        // Serialization goes through the map from toHashMap, so the JSON keys are that map's keys
        // rather than the field names.
        return JsonParser.toJson(toHashMap());
    }

    @NonNull
    @Override
    public String toString() {
        return "TrackerData{" +
                "md_einfo=" + md_einfo + "" +
                md_eid + '\'' +
                ", md_etype='" + md_etype + '\'' +
                ", md_etime='" + md_etime + '\'' +
                ", md_userid='" + md_userid + '\'' +
                ", md_mod='" + md_mod + '\'' +
                ", md_path='" + md_path + '\'' +
                ", md_session='" + md_session + "" +
                md_chk + '\'' +
                ", md_logid='" + md_logid + '\'' +
                '}';
    }
}
