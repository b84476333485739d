/*
 * Reports code 1004 "Get Token Failed" when the token response lacked a usable first entry with
 * headers.
 */
package upload;

public class TokenErrorRunnable implements Runnable {
    public final TokenCallback tokenCallback;

    public TokenErrorRunnable(TokenCallback tokenCallback) {
        this.tokenCallback = tokenCallback;
    }

    @Override
    public void run() {
        tokenCallback.callback.onFailure(1004, "Get Token Failed");
    }
}
