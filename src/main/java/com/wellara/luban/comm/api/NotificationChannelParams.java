/*
 * Collects notification channel descriptions, each with its group and importance, through chained
 * add calls; getChannels returns the backing list itself rather than a copy.
 */
package com.wellara.luban.comm.api;

import android.app.NotificationManager;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;

public class NotificationChannelParams {
    public final List<ChannelInfo> channels = new ArrayList<>();

    /**
     * Returns this so several channels can be added in one expression.
     */
    public NotificationChannelParams add(@NonNull ChannelInfo channelInfo) {
        this.channels.add(channelInfo);
        return this;
    }

    @NonNull
    public List<ChannelInfo> getChannels() {
        return this.channels;
    }

    public static class ChannelInfo {
        public String channelId;
        public String channelName;
        public String groupId;
        public String groupName;
        /**
         * Defaults to IMPORTANCE_DEFAULT unless withImportance changes it.
         */
        public int importance = NotificationManager.IMPORTANCE_DEFAULT;

        /**
         * The parameter order is group id, group name, channel id, channel name, which differs
         * from the order the fields are declared in.
         */
        public ChannelInfo(String groupId, String groupName, String channelId, String channelName) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.channelId = channelId;
            this.channelName = channelName;
        }

        /**
         * Returns this, so it can be chained straight after the constructor inside add.
         */
        public ChannelInfo withImportance(int importance) {
            this.importance = importance;
            return this;
        }
    }
}
