/*
 * Two-way outcome callback: onFail carries a numeric code, an optional throwable and a response
 * JSON, and onSuccess carries the response JSON. The constants are codes for onFail, such as those
 * ConnManager passes.
 */
package connection;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ResultCallback {

    /**
     * responseJson is not marked nullable, but ConnManager passes null for it on failures it
     * raises itself.
     */
    public void onFail(int code, @Nullable Throwable throwable, JSONObject responseJson);

    public void onSuccess(JSONObject responseJson);


    public static final int CODE_OK = 0;

    public static final int CODE_NOT_SET = -1;

    public static final int CODE_1001 = 1001;

    public static final int CODE_1002 = 1002;

    public static final int CODE_1003 = 1003;

    public static final int CODE_1004 = 1004;

    public static final int CODE_1005 = 1005;

    /**
     * 重复启动
     */
    public static final int CODE_ALREADY_STARTED = 2001;

    public static final int CODE_2002 = 2002;

    public static final int CODE_2003 = 2003;

    public static final int CODE_2004 = 2004;

    public static final int CODE_3001 = 3001;

    public static final int CODE_3002 = 3002;

    public static final int CODE_3003 = 3003;

    public static final int CODE_3004 = 3004;

    public static final int CODE_6001 = 6001;

    /**
     * 空实现的回调
     */
    static final ResultCallback EMPTY_CALLBACK = new ResultCallback() {
        // Both methods ignore their arguments, so EMPTY_CALLBACK serves where no result is wanted,
        // such as subscriber calls in ConnManager.start.
        @Override
        public void onFail(int code, @Nullable Throwable throwable, JSONObject responseJson) {
        }

        @Override
        public void onSuccess(JSONObject responseJson) {
        }
    };
}
