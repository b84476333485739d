/*
 * Handles pass-through push messages. dispatch parses the JSON text and drops the message if its
 * taskid is empty or already handled. Otherwise it records the taskid, reports arrival to
 * PushTracker, and posts a main-thread task that notifies every PushReceiver that PushFacade
 * holds. The handled-taskid set is static, shared across calls and threads, and is only ever added
 * to.
 */
package app.push.report;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.push.PushReceiver;

import app.push.PushFacade;

import push.track.PushTracker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PassThroughHandler {

    public static final String TAG = "PassThroughHandler";



    /**
     *  已处理的taskid, 用于判断是否为重复的消息
     */
    public static final Set<String> handledTaskIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 用于将监听回调 放置到主线程执行
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * 接收到透传消息后对消息进行处理
     *
     * @param msg 消息内容，json 格式
     *
     */
    public static void dispatch(final Context context, final int channelType, final String msg) {

        // Null or empty text is dropped silently, before any logging or parsing.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // 此时做下日志打印
        Log.d(TAG, String.format(Locale.US, "收到透传消息：channelType = %d, msg = %s", channelType, msg));
        try {
            final JSONObject json = new JSONObject(msg);

            // A missing taskid yields an empty value, which the next check rejects.
            final String taskid = json.optString("taskid");
            if (TextUtils.isEmpty(taskid)) {
                Log.e(TAG, "收到透传消息, task is empty");
                return;
            }
            if (handledTaskIds.contains(taskid)) {
                Log.e(TAG, "收到重复的透传消息~:" + taskid);
                return;
            }
            // The taskid is recorded before tracking and notifying, so a later copy is rejected
            // even if those steps throw.
            handledTaskIds.add(taskid);

            //--------------------------------------------------------------------------------------
            // 处理推送的埋点逻辑

            PushTracker.reportArrive(context, channelTypeName(channelType), json);

            //--------------------------------------------------------------------------------------
            // 在主线程通知所有推送监听器


            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Observers are fetched when the runnable runs on the main thread, not when
                    // the message arrived.
                    for (PushReceiver pushReceiver : PushFacade.getInstance().getObservers()) {
                        pushReceiver.onMessageClicked(context, channelType, json);
                    }
                }
            });

        } catch (JSONException e) {
            // Text that is not valid JSON ends here, with only logging. No taskid is recorded.
            e.printStackTrace();
            Log.e(TAG, "收到透传消息解析失败~ " + Log.getStackTraceString(e));
        }
    }

    /**
     * channelType 转为名称
     *
     * @param channelType 渠道
     *
     * @return string
     */
    public static String channelTypeName(final int channelType) {
        // The name is just the decimal form of the number; for example, 2 gives "2".
        return String.valueOf(channelType);
    }

}
