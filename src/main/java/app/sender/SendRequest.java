/*
 * Holds one outgoing message: its sequence number, JSON body, callback, tag, timeout and retry
 * settings. The builder starts from defaults that its setters override, and build copies them into
 * the final fields. Only callback can change afterwards; it is volatile so a wrapper installed on
 * one thread is seen by threads reporting results.
 */
package app.sender;

import com.wellara.luban.comm.api.ConnCallback;
import com.wellara.luban.comm.conn.core.uint.UInt16;

import java.util.concurrent.atomic.AtomicInteger;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class SendRequest {

    @NonNull
    public final UInt16 sequence;
    @NonNull
    public final JSONObject body;
    @NonNull
    public volatile ConnCallback callback;
    /**
     * Compared by DefaultMatcher.matches against the id in a reply body.
     */
    public final String tag;
    /**
     * In seconds; MessageSender starts no timer when it is zero or less.
     */
    public final int timeoutSec;

    public final boolean quiet;
    public final int retries;
    public final int retryIntervalSec;

    public SendRequest(@NonNull UInt16 sequence, @NonNull JSONObject body, @NonNull ConnCallback callback, String tag, int timeoutSec, boolean quiet, int retries, int retryIntervalSec) {
        this.body = body;
        this.sequence = sequence;
        this.callback = callback;
        this.tag = tag;
        this.timeoutSec = timeoutSec;

        this.quiet = quiet;
        this.retries = retries;
        this.retryIntervalSec = retryIntervalSec;
    }

    public static Builder newBuilder(@NonNull UInt16 sequence, @NonNull JSONObject body) {
        return new Builder(sequence, body);
    }

    public static class Builder {

        /**
         * Shared by all builders; getAndIncrement gives each builder a distinct number, so the
         * first two builders get conn-msg-0 and conn-msg-1.
         */
        public static final AtomicInteger counter = new AtomicInteger(0);

        @NonNull
        public final UInt16 sequence;
        @NonNull
        public final JSONObject body;

        public String tag;
        public ConnCallback callback;

        /**
         * Defaults: a 10 s timeout and up to 3 resends spaced 1 s apart on the retrying path.
         */
        public int timeoutSec = 10;

        public int retries = 3;
        public int retryIntervalSec = 1;

        public boolean quiet = false;

        public Builder(@NonNull UInt16 sequence, @NonNull JSONObject body) {
            // A tag is drawn even if setTag replaces it later, so the numbers in used tags can
            // skip.
            tag = generateTag();

            callback = ConnCallback.empty;

            this.sequence = sequence;
            this.body = body;
        }

        private String generateTag() {
            return "conn-msg-" + counter.getAndIncrement();
        }

        @Deprecated
        public Builder setQuiet(boolean quiet) {
            this.quiet = quiet;
            return this;
        }

        public Builder setTimeoutSec(int timeoutSec) {
            this.timeoutSec = timeoutSec;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setTag(@NonNull String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRetryIntervalSec(int retryInternalSec) {
            this.retryIntervalSec = retryInternalSec;
            return this;
        }

        public Builder setCallback(ConnCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * No values are checked here; positivity is only checked on the retrying send path.
         */
        public SendRequest build() {
            return new SendRequest(sequence, body, callback, tag, timeoutSec, quiet, retries, retryIntervalSec);
        }

    }


}
