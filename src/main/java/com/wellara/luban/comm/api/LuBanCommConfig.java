package com.wellara.luban.comm.api;

import android.app.NotificationManager;

import app.connect.LuBanCommConfigDefaults;

import k.l0_2;

/**
 * Host-app hooks used by the push setup in LuBanComm.init.
 */
public interface LuBanCommConfig {
    /**
     * Called through the push config so the host app can create its notification channels.
     */
    void createNotificationChannel(@l0_2 NotificationManager notificationManager);

    default boolean isOpenInkePush() {
        return LuBanCommConfigDefaults.isOpenInkePush(this);
    }
}
