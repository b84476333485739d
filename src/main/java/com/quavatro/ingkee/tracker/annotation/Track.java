package com.quavatro.ingkee.tracker.annotation;

import com.quavatro.ingkee.tracker.model.LogType;
import com.quavatro.ingkee.tracker.model.TrackerPriority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import androidx.annotation.NonNull;

/**
 * 文件描述：追踪事件注解
 */
@Target({ElementType.TYPE, ElementType.LOCAL_VARIABLE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Track {

    /**
     * 必须为唯一，准确传值
     */
    @NonNull
    String md_eid();

    /**
     * 页面统计的类型，必须是选项中的元素
     */
    @NonNull
    LogType md_etype();

    /**
     * 是否需要上传实时类型事件
     */
    boolean isRealTime() default false;

    /**
     * 埋点日志事件的优先级
     */
    @NonNull
    TrackerPriority md_priority() default TrackerPriority.Normal;

    /**
     * 埋点日志事件是否需要md_path字段
     */
    boolean needMdPath() default true;
}
