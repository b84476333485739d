/*
 * Initializes the LuBanComm singleton with a config whose callback builds Android notification
 * channel groups and channels from the caller's NotificationChannelParams. Each ChannelInfo entry
 * yields one group and one channel assigned to that group. Null entries are skipped, and entries
 * with any empty id or name are logged as errors instead of being created. The group is registered
 * before the channel, so the channel's setGroup names a group the manager already knows.
 */
package app.push2;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.wellara.luban.comm.api.LuBanComm;
import com.wellara.luban.comm.api.LuBanCommConfig;
import com.wellara.luban.comm.api.NotificationChannelParams;
import com.quavatro.ingkee.logger.IKLog;

import java.util.List;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LuBanCommInitializer {
    public static final String TAG = "LubanComm";

    /**
     * context is cast straight to Application, so passing any other Context subtype, such as an
     * Activity, throws ClassCastException.
     */
    public static void init(@NonNull Context context, @NonNull final NotificationChannelParams params) {
        LuBanComm.getInstance().init((Application) context, new LuBanCommConfig() {
            // NotificationChannel and NotificationChannelGroup exist only from API 26 (O), hence
            // the annotation on this callback.
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void createNotificationChannel(@NonNull NotificationManager notificationManager) {
                // params is captured by the anonymous config, so the channel list is read when
                // LuBanComm invokes this callback, not when init is called.
                List<NotificationChannelParams.ChannelInfo> channels = params.getChannels();
                // One builder is shared by every error message and is emptied before each use, so
                // each log line holds only the current entry.
                StringBuilder error = new StringBuilder();
                String groupId;
                String groupName;
                String channelId;
                String channelName;
                int importance;
                for (NotificationChannelParams.ChannelInfo channelInfo : channels) {
                    if (null == channelInfo) {
                        continue;
                    }
                    groupName = channelInfo.groupName;
                    channelName = channelInfo.channelName;
                    groupId = channelInfo.groupId;
                    channelId = channelInfo.channelId;
                    importance = channelInfo.importance;
                    // All four identifiers must be non-empty for an entry to be created.
                    // importance is passed to NotificationChannel without any check here.
                    if (TextUtils.isEmpty(groupId) ||
                            TextUtils.isEmpty(groupName) ||
                            TextUtils.isEmpty(channelId) ||
                            TextUtils.isEmpty(channelName)) {
                        error.delete(0, error.length());
                        error.append("通知消息参数配置不能为空值：")
                                .append("groupId = ").append(groupId)
                                .append(", groupName = ").append(groupName)
                                .append(", channelId = ").append(channelId)
                                .append(", channelName = ").append(channelName);
                        IKLog.e(TAG, error.toString());
                    } else {
                        // 1. create channel group
                        NotificationChannelGroup channelGroup = new NotificationChannelGroup(groupId, groupName);
                        // 2. put channel group
                        notificationManager.createNotificationChannelGroup(channelGroup);
                        // 3. create channel
                        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                        // 4. put channel group id
                        channel.setGroup(groupId);
                        // 5. put channel
                        notificationManager.createNotificationChannel(channel);
                    }
                }
            }
        });
    }
}
