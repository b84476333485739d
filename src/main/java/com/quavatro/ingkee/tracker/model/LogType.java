/*
 * Lists the tracking event types, each carrying the lowercase name written into records through
 * getName. type2NameMap is a read-only map built once from values() when the enum class
 * initializes.
 */
package com.quavatro.ingkee.tracker.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;

/**
 * 文件描述：日志事件类型
 */


public enum LogType implements Serializable {

    //点击事件
    Click("click"),
    // 页面访问事件
    Visit("visit"),
    //基础属性事件
    Basic("basic"),
    //质量事件
    Quality("quality"),
    // 用户操作事件
    Action("action"),
    // 用户批量操作事件
    Batch("batch"),
    // 其他事件
    Other("other");

    @Deprecated
    public static final Map<LogType, String> type2NameMap = Collections.unmodifiableMap(getType2NameMap());

    @NonNull
    @SuppressWarnings("NullableProblems")
    public final String mName;

    LogType(@NonNull String name) {
        mName = name;
    }

    public static HashMap<LogType, String> getType2NameMap() {
        // values() holds each constant once, so the map has seven entries; each call returns a new
        // mutable map.
        HashMap<LogType, String> map = new HashMap<>();
        for (LogType type : values()) {
            if (type == null) {
                continue;
            }
            map.put(type, type.getName());
        }
        return map;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @Deprecated
    @NonNull
    public static String getName(LogType type) {
        // Throws NullPointerException when type is null.
        return type.getName();
    }
}
