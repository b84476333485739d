package compat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification pieces the push code uses, over android.app.Notification.Builder and
 * NotificationManager.
 */
public final class NotificationHelper {

    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }

    public static NotificationManager from(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
