/*
 * Result callback with success and failure methods, a shared instance that ignores both, and two
 * codes: -1 when a reply has no result code, and 1001 for a failed or timed-out send.
 */
package app.sender;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ResponseCallback {

    int CODE_UNKNOWN = -1;

    int CODE_SEND_ERROR = 1001;

    ResponseCallback NO_OP = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            // do nothing
        }

        @Override
        public void onFail(int code, @Nullable Throwable error) {
            // do nothing
        }
    };

    void onSuccess(JSONObject result);

    void onFail(int code, @Nullable Throwable error);
}
