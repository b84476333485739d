/*
 * Routes incoming push JSON either to a system notification or to a pass-through dispatch. A
 * message without a "body" object is passed through whole. When the app is in the background and
 * body.aps.alert exists, the code builds a PushNotification with the next counter id, checks its
 * channel and shows it. In every other case it passes through body.payload, or the whole message
 * text when the payload is empty. Every pass-through uses INKE_CHANNEL_TYPE. update forwards
 * Observable callbacks to ObserverBridge.
 */
package app.push3;

import android.content.Context;
import android.text.TextUtils;

import app.push.observer.JsonObserver;
import app.push.observer.ObserverBridge;
import app.push.report.PassThroughHandler;
import app.pushutil.PushUtils;

import log.PushLog;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * PUSH 消息加载器
 * 解析推送的 JSON 数据，并根据应用状态（前/后台）进行分发。
 */
public class PushLoader implements JsonObserver {
    /**
     * Log tag used for PushLog output.
     */
    public static final String TAG = "InKePushLoader";

    // 透传分发时使用的类型
    public static final int INKE_CHANNEL_TYPE = 6;

    public final Context context;
    /**
     * Starts at 0, and getAndIncrement hands out 0, 1, 2 and so on. Each notification shown by
     * this loader therefore gets a distinct id, even when messages arrive on several threads.
     */
    public final AtomicInteger notificationIdCounter = new AtomicInteger(0);

    public PushLoader(Context context) {
        PushLog.info(TAG, "初始化");
        this.context = context;
    }

    /**
     * 接收并处理 JSON 推送数据
     * @param jsonMessage 推送的 JSON 报文
     */
    @Override
    public void onJsonMessage(JSONObject jsonMessage) {
        // A null message is dropped without logging.
        if (jsonMessage == null) return;

        // 提取 body 结构，这是处理业务的主要载体
        JSONObject body = jsonMessage.optJSONObject("body");
        if (body == null) {
            // 如果没有标准的 body 结构，直接透传原始消息
            PassThroughHandler.dispatch(context, INKE_CHANNEL_TYPE, jsonMessage.toString());
            return;
        }
        // Notifications are built only while the app is in the background.
        if (PushUtils.isAppInBackground(context)) {
            JSONObject aps = body.optJSONObject("aps");
            // A missing aps object is treated the same as a missing alert.
            JSONObject alert = (aps != null) ? aps.optJSONObject("alert") : null;
            // optString returns an empty string for a missing key, so the isEmpty checks below
            // cover both a missing and an empty payload.
            String payload = body.optString("payload");
            if (alert != null) {
                int id = notificationIdCounter.getAndIncrement();
                // agg_type is read from the top-level message, not from body.
                String aggType = jsonMessage.optString("agg_type");
                String channelId = body.optString("channel_id");
                String title = alert.optString("title");
                String content = alert.optString("body");
                String image = alert.optString("image");
                String smallImageUrl = alert.optString("small_image_url");
                PushNotification notification = new PushNotification(id);
                notification.setAggType(aggType);
                notification.setTitle(title);
                notification.setBody(content);
                notification.setChannelId(channelId);
                notification.setImage(image);
                notification.setSmallImageUrl(smallImageUrl);
                notification.setPayload(payload);
                // The channel check receives the full message text along with the channel id, and
                // it runs before the notification is shown.
                PushUtils.checkChannelId(context, notification.getChannelId(), jsonMessage.toString());
                PushUtils.showNotification(context, notification);
            } else {
                // A background message without an alert takes the same payload-or-whole-message
                // fallback as the foreground path.
                if (TextUtils.isEmpty(payload)){
                    PassThroughHandler.dispatch(context, INKE_CHANNEL_TYPE, jsonMessage.toString());

                }else {
                    PassThroughHandler.dispatch(context,INKE_CHANNEL_TYPE,payload);

                }
            }
        } else {
            // 前台：直接透传
            String payload = body.optString("payload");
            if (TextUtils.isEmpty(payload)){
                PassThroughHandler.dispatch(context, INKE_CHANNEL_TYPE, jsonMessage.toString());
            }else {
                PassThroughHandler.dispatch(context,INKE_CHANNEL_TYPE,payload);
            }
        }
    }


    @Override
    public void update(Observable o, Object arg) {
        // Observable notifications are delegated to ObserverBridge rather than handled here.
        ObserverBridge.dispatchUpdate(this, o, arg);
    }
}
