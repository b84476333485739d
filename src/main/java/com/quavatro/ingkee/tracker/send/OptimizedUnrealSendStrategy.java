/*
 * Adds two extra flushes to the periodic non-real-time upload: one whenever the app goes to the
 * background, and one when sending is switched on. Both run on the shared scheduled executor and
 * send the stored data of every priority.
 */
package com.quavatro.ingkee.tracker.send;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.tracker.model.TrackerPriority;

import java.util.concurrent.ScheduledExecutorService;

import androidx.annotation.NonNull;

import lifecycle.AppForegroundTracker;
import lifecycle.ForegroundListener;

/**
 * 功能描述：优化后的非实时上报（应用切到后台时补发数据）
 */

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class OptimizedUnrealSendStrategy extends UnrealTimeSendStrategy {
    /**
     * Milliseconds. A background event is acted on only if more than this has passed since the
     * last accepted one. For example, a send at 10000 is followed by a skip at 12000 (gap 2000)
     * and a send at 13001. Because the field starts at 0, the first event passes.
     */
    public static final long MIN_BACKGROUND_SEND_INTERVAL = 3000;
    public long lastBackgroundSendTime = 0;

    @Override
    public void doInit() {
        super.doInit();
        AppForegroundTracker.getInstance().addListener(new ForegroundListener() {
            @Override
            public void onForeground() {
            }

            @Override
            public void onBackground() {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBackgroundSendTime > MIN_BACKGROUND_SEND_INTERVAL) {
                    lastBackgroundSendTime = currentTime;
                    mScheduledExecutorService.submit(() -> {
                        sendUnrealTrackData();
                    });
                }
            }
        });
    }

    public OptimizedUnrealSendStrategy(@NonNull ScheduledExecutorService scheduledExecutorService) {
        super(scheduledExecutorService);
    }

    private void sendUnrealTrackData() {
        for (TrackerPriority priority : TrackerPriority.values()) {
            if (priority == null) {
                continue;
            }
            sendUnrealTrackData(priority);
        }
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        if (enable) {
            mScheduledExecutorService.submit(() -> {
                sendUnrealTrackData();
            });
        }
    }
}
