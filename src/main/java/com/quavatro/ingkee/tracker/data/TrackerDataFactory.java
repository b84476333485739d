/*
 * Turns an event payload into a pooled TrackerData record. createTrackData reads the current
 * config, session and foreground state, flattens the payload into a map with object2Map, and signs
 * the record with TrackerSigner. object2Map copies Map entries directly and falls back to
 * reflection over the object's declared fields for any other type.
 */
package com.quavatro.ingkee.tracker.data;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.checksum.TrackerSigner;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;
import com.quavatro.ingkee.tracker.utils.SessionManager;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Class description: 工厂类，生成TrackerData
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TrackerDataFactory {

    @Nullable
    public static TrackerData createTrackData(
        @NonNull Object eventInfo, @NonNull String eventID,
        @NonNull String eventType, boolean needMdPath) {

        // 判空一下，避免sdk未初始化的时候产生空指针异常
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        // Returns null while Trackers has no config, so callers must handle a missing record
        // before the SDK is set up.
        if (trackerConfig == null) {
            return null;
        }

        // data中的一些动态数据
        long eventTime = System.currentTimeMillis();
        String uid = trackerConfig.getUid();
        String session = SessionManager.getSessionId();

        // 从池子中获取实例，省去对象创建的过程
        TrackerData data = TrackerDataPool.getInstance().acquire();
        // The instance may come from the pool, but all ten fields are assigned below, so no value
        // from an earlier event survives.
        data.md_einfo = object2Map(eventInfo);
        data.md_eid = eventID;
        data.md_etype = eventType;
        // md_etime and md_chk come from the same eventTime, so the checksum matches the timestamp
        // text sent in the record.
        data.md_etime = String.valueOf(eventTime);
        data.md_userid = uid;
        // md_mod is "0" when the app is reported to be in the background and "1" otherwise.
        data.md_mod = ActivityHelper.getInstance().isBackground() ? "0" : "1";
        data.md_path = needMdPath ? trackerConfig.getMdPath() : "";
        data.md_session = session;
        data.md_chk = TrackerSigner.computeChecksum(eventTime, uid, session);
        data.md_logid = trackerConfig.getLogId();
        return data;
    }

    /**
     * 将传入的对象转化为map形式，方便序列化到json
     */
    @NonNull
    public static HashMap<String, Object> object2Map(Object object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }

        // 如果是Map类型的，直接复制Map数据，省去反射
        if (object instanceof Map) {
            // Null keys are skipped and non-String keys are stored under toString(), so two keys
            // with equal text overwrite each other; values, including null, are copied unchanged.
            Map objMap = (Map) object;
            for (Object key : objMap.keySet()) {
                if (key == null) {
                    continue;
                }
                Object value = objMap.get(key);
                if (key instanceof String) {
                    map.put(((String) key), value);
                } else {
                    map.put(key.toString(), value);
                }
            }
            return map;
        }

        // 如果不是Map类型的，那么使用反射获取其字段，然后转化为map形式
        Class<?> objectClass = object.getClass();
        // Starting with an empty array means a reflection failure yields an empty map instead of
        // an exception.
        Field[] fields = new Field[0];
        try {
            // getDeclaredFields returns static and instance fields of this class only, so
            // inherited fields are not included.
            fields = objectClass.getDeclaredFields();
        } catch (Exception e) {
            TrackerLogger.e(String.format("TrackerDataFactory: 无法通过反射拿到fields, obj=%s, e=%s", object, e));
        }
        for (Field field : fields) {
            if (field == null) {
                continue;
            }
            try {
                // setAccessible allows private fields to be read; a failure on one field is logged
                // and skipped so the remaining fields still reach the map.
                field.setAccessible(true);
                String key = field.getName();
                // serialVersionUID is left out so Serializable payloads do not carry it into the
                // event info.
                if (key.equals("serialVersionUID")) {
                    continue;
                }
                Object value = field.get(object);
                map.put(key, value);
            } catch (Exception e) {
                TrackerLogger.e(String.format("TrackerDataFactory: field获取失败, obj=%s, field=%s, e=%s", object, field, e));
            }
        }
        return map;
    }

}
