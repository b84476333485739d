/*
 * Supplies the app-specific part of the push setup: creating notification channels, and whether
 * the app's own push is on, which by default is decided by LuBanCommConfigDefaults.
 */
package com.wellara.luban.comm.api;

import android.app.NotificationManager;

import app.connect.LuBanCommConfigDefaults;

import androidx.annotation.NonNull;

public interface LuBanCommConfig {
    void createNotificationChannel(@NonNull NotificationManager notificationManager);

    default boolean isOpenInkePush() {
        return LuBanCommConfigDefaults.isOpenInkePush(this);
    }
}
