/*
 * Reports code 1004 "Get Token Failed" after the token request's onFailure, the same result as a
 * bad response.
 */
package upload;

public class TokenFailRunnable implements Runnable {
    public final TokenCallback tokenCallback;

    public TokenFailRunnable(TokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    @Override
    public void run() {
        tokenCallback.callback.onFailure(1004, "Get Token Failed");
    }
}
