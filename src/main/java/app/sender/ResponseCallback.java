package app.sender;

import k.n0_2;

import org.json.JSONObject;

public interface ResponseCallback {

    /**
     * Used when a reply packet carries no result code.
     */
    int CODE_UNKNOWN = -1;

    int CODE_SEND_ERROR = 1001;

    /**
     * Shared callback that ignores both outcomes.
     */
    ResponseCallback NO_OP = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject result) {
            // do nothing
        }

        @Override
        public void onFail(int code, @n0_2 Throwable error) {
            // do nothing
        }
    };

    void onSuccess(JSONObject result);

    void onFail(int code, @n0_2 Throwable error);
}
