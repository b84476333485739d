package notification;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.push3.PushNotification;

/**
 * 通知栏消息的创建接口。
 *
 */
public interface NotificationFactory {
    /**
     * 创建通知
     *
     * @param context 上下文环境，一般为service 或者 activity。
     * @param push 接收到的推送消息。
     * @return 无法创建打开意图时，返回空值。
     */
    @Nullable
    Notification createNotification(@NonNull Context context, @NonNull PushNotification push);
}
