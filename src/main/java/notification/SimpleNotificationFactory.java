/*
 * Builds a text-only, high-priority, auto-cancelling notification that opens the push's target and
 * uses the app icon. It follows the same flow as BitmapNotificationFactory, without images or the
 * custom drawable lookup.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.push3.PushNotification;

import app.pushutil.PushUtils;

/**
 * 创建只含文字的通知。
 *
 */
public class SimpleNotificationFactory implements NotificationFactory {
    public final int iconResId;

    public SimpleNotificationFactory(@NonNull Context context) {
        // The icon is looked up once at construction and reused for every notification.
        this.iconResId = getAppIconResId(context);
    }

    public static int getAppIconResId(@NonNull Context context) {
        String packageName = context.getPackageName();
        int resId = 0;
        try {
            // If the lookup fails, 0 is returned and buildNotification skips setSmallIcon.
            resId = context.getPackageManager().getApplicationInfo(packageName, 0).icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    @Nullable
    @Override
    public Notification createNotification(@NonNull Context context, @NonNull PushNotification push) {
        // Without a PendingIntent, no notification is built and null is returned, as
        // NotificationFactory allows.
        PendingIntent pendingIntent = PushUtils.createPendingIntent(context, push.getIntentTarget(), push.getIntentExtra());
        if (pendingIntent == null) {
            return null;
        }
        return buildNotification(context, pendingIntent, push);
    }

    private Notification buildNotification(Context context, PendingIntent pendingIntent, PushNotification push) {

        // The builder needs the push's channel id, which requires API level 26 or later.
        Notification.Builder builder = new Notification.Builder(
                context,
                push.getChannelId()
        )
                .setContentTitle(push.getTitle())
                .setContentText(push.getContent())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // A ticker is set only when the push provides a non-empty one.
        if (!TextUtils.isEmpty(push.getTicker())) {
            builder.setTicker(push.getTicker());
        }
        if (iconResId != 0) {
            builder.setSmallIcon(iconResId);
        }
        return builder.build();
    }
}
