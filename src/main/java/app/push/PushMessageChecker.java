package app.push;

import android.content.Context;

import org.json.JSONObject;

/**
 * {@link PushMessageChecker} 推送消息过滤器
 */
public final class PushMessageChecker {

    /**
     * 判断此推送消息是否能够被此类处理
     *
     * @param code 推送类型编码
     * @param msg 推送消息体
     * @return boolean
     */
    public static boolean canHandle(PushReceiver receiver,
                                    Context context,
                                    int code,
                                    JSONObject msg) {
        // Every message is accepted for every receiver. The arguments are not inspected.
        return true;
    }
}
