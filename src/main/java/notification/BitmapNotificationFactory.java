/*
 * Builds a high-priority, auto-cancelling notification that opens the push's target and can show
 * downloaded images. createNotification gives null when no PendingIntent can be made. Otherwise
 * buildNotification loads the image and icon URLs through ImageLoader, which returns bitmaps
 * directly, so building waits for them.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import image.ImageLoader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.push3.PushNotification;

import app.pushutil.PushUtils;

/**
 * 创建可带图片的通知。
 *
 */
public class BitmapNotificationFactory implements NotificationFactory {
    public final int iconResId;
    public final ImageLoader imageLoader;

    public BitmapNotificationFactory(@NonNull Context context, @NonNull ImageLoader imageLoader) {
        // A drawable named lb_notify_icon in the app's package is preferred. getIdentifier gives 0
        // when it is absent, and the app icon is used instead.
        int iconResId = context.getResources().getIdentifier("lb_notify_icon", "drawable", context.getPackageName());
        if (iconResId != 0) {
            this.iconResId = iconResId;
        } else {
            this.iconResId = getAppIconResId(context);
        }
        this.imageLoader = imageLoader;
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
        PendingIntent pendingIntent = PushUtils.createPendingIntent(context, push.getIntentTarget(), push.getIntentExtra());
        if (pendingIntent == null) {
            return null;
        }
        return buildNotification(context, pendingIntent, push);
    }

    private Notification buildNotification(Context context, PendingIntent pendingIntent, PushNotification push) {
        Bitmap largeBitmap = null;
        // An empty or null URL skips loading; a failed load leaves the bitmap null.
        if (!TextUtils.isEmpty(push.getImageUrl())) {
            largeBitmap = imageLoader.load(push.getImageUrl());
        }
        Bitmap iconBitmap = null;
        if (!TextUtils.isEmpty(push.getIconUrl())) {
            iconBitmap = imageLoader.load(push.getIconUrl());
        }
        // The channel-id constructor of Notification.Builder requires API level 26 or later.
        Notification.Builder builder = new Notification.Builder(
                context,
                push.getChannelId()
        )
                .setContentTitle(push.getTitle())
                .setContentText(push.getContent())
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (!TextUtils.isEmpty(push.getTicker())) {
            builder.setTicker(push.getTicker());
        }
        if (iconResId != 0) {
            builder.setSmallIcon(iconResId);
        }
        // The icon bitmap becomes the large icon only when there is no big picture. With a
        // picture, it serves as the large icon, and bigLargeIcon(null) hides that icon in the
        // expanded view.
        if (iconBitmap != null && largeBitmap == null) {
            builder.setLargeIcon(iconBitmap);
        }
        if (largeBitmap != null) {
            builder.setLargeIcon(largeBitmap);
            builder.setStyle(
                    new Notification.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(largeBitmap)
            );
        }
        return builder.build();
    }
}
