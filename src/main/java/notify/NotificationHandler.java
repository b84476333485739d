/*
 * Handles an incoming notification message. Empty content is ignored and the content is parsed as
 * JSON. A click is then reported to PushTracker, and each registered push receiver is offered the
 * parsed message.
 */
package notify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushFacade;
import app.push.PushReceiver;

import push.track.PushTracker;

public class NotificationHandler {
    public static final String TAG = "NotificationHandler";
    public static void dispatch(Context context, int channelType, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Log.d(TAG, String.format(Locale.US, "收到通知消息 channelType = %d, msg = %s", channelType, content));

        JSONObject json = parseJson(content);
        if (json == null) {
            return;
        }

        PushTracker.reportClick(context, json, String.valueOf(channelType));

        for (PushReceiver receiver : PushFacade.getInstance().getObservers()) {
            // A receiver that returns true also gets the message's link unless the link is missing
            // or empty, which is only logged; every receiver is offered the message whatever
            // earlier ones return.
            if (receiver.onMessage(context, channelType, json)) {
                String link = json.optString("link");
                if (TextUtils.isEmpty(link)) {
                    Log.e(TAG, "收到通知类型消息 link is Empty");
                } else {
                    receiver.onNotificationLink(context, channelType, link);
                }
            }
        }
    }


    /**
     * Returns null instead of throwing when content is not valid JSON, after logging the stack
     * trace.
     */
    public static JSONObject parseJson(@NonNull String content) {
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            Log.e(TAG, "收到通知消息解析失败~ " + Log.getStackTraceString(e));
            return null;
        }
    }
}
