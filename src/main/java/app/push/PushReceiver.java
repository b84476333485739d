package app.push;

import android.content.Context;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * {@link PushReceiver} 接收推送内容的回调
 */

public interface PushReceiver {

    /**
     * 消息到达回调
     *
     * @param code 消息结果
     * @param msg 推送消息体
     */
    boolean onMessage(@NonNull Context context, int code, @NonNull JSONObject msg);

    /**
     * 消息点击回调
     *
     * @param code 消息结果
     * @param msg 推送消息体
     */
    void onMessageClicked(@NonNull Context context, int code, @NonNull JSONObject msg);

    /**
     * 注册结果回调
     *
     * @param code 消息结果
     * @param msg 推送消息体
     */
    void onRegisterResult(@NonNull Context context, int code, @NonNull String msg);

    /**
     * 通知消息的链接回调
     */
    default void onNotificationLink(@NonNull Context context, int code, @NonNull String link) {
    }
}
