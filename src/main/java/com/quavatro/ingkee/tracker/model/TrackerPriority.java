/*
 * Ranks event priorities by level, where a lower number means higher priority: Core is 1,
 * Important 2 and Normal 3.
 */
package com.quavatro.ingkee.tracker.model;

import androidx.annotation.NonNull;

/**
 * 文件描述：日志事件优先级
 */
public enum TrackerPriority {

    // 核心数据
    Core(1),

    // 重要数据
    Important(2),

    // 常规数据(最低优先级)
    Normal(3);

    public final int level;

    TrackerPriority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @NonNull
    public String getLevelString() {
        return String.valueOf(level);
    }

}
