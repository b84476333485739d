/*
 * Runs contract checks for the service-info code, with behaviour chosen by the debug flag of the
 * ServiceInfoManager singleton: in debug mode a failed check throws AssertionError, otherwise it
 * only writes an error log line labelled with the check kind and execution continues. Every check
 * overload has the same shape and differs only in how the condition and message arrive: a ready
 * boolean, a Condition run once per call, or a Supplier or format string turned into text only
 * after the condition fails. Callers must therefore keep working after a failed check in release
 * mode.
 */
package app.serviceinfo;

import com.quavatro.ingkee.logger.IKLog;

import androidx.annotation.NonNull;
import java.util.function.Supplier;

public class ServiceInfoAssert {
    public static final String TAG = "ServiceInfo";
    public static final String PRE_CONDITION_ERROR = "PRE-CONDITION ERROR";
    public static final String INVARIANT_ERROR = "INVARIANT ERROR";
    public static final String POST_CONDITION_ERROR = "POST-CONDITION ERROR";

    /**
     * Functional interface, so callers can pass a lambda such as () -> !map.containsKey(key) that
     * runs only inside the check.
     */
    public interface Condition {
        /**
         * Evaluates this condition.
         *
         * @return {@code true} if the condition match.
         */
        boolean test();
    }

    /**
     * Reads the flag on every call, so setDebug takes effect for the next check.
     */
    public static boolean isDebugEnabled() {
        return ServiceInfoManager.getInstance().isDebug();
    }

    /**
     * Used for failed checks in release mode: the type label comes first, then msg inside a fixed
     * decorative marker, logged at error level so it stands out from plain errors.
     */
    public static void logFailure(@NonNull String type, @NonNull String msg) {
        final String markedFormat = "\u2757\u2757\ufe0f\ufe0f\ud83d\udca3\ud83d\udca3  %s  \ud83d\udca3\ud83d\udca3\ufe0f\u2757\u2757";
        IKLog.e(TAG, String.format("%s: " + markedFormat, type, msg));
    }

    /**
     * Plain variant without the marker, used for ordinary errors such as an invalid model in the
     * cache.
     */
    public static void logError(@NonNull String type, @NonNull String msg) {
        IKLog.e(TAG, String.format("%s: %s", type, msg));
    }

    /**
     * Formats the message only when b is true; with b false nothing is formatted or logged.
     */
    public static void warnIf(boolean b, String format, Object... args) {
        if (b) {
            IKLog.w(TAG, "WARN: " + String.format(format, args));
        }
    }

    /**
     * The caller has already computed the condition, but String.format runs only on failure, so a
     * passing check costs just the branch.
     */
    public static void checkInvariant(boolean condition, String format, Object... args) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition) {
                throw new AssertionError(String.format(format, args));
            }
        } else {
            if (!condition) {
                logFailure(INVARIANT_ERROR, String.format(format, args));
            }
        }
    }

    /**
     * Supplier overload: the message is built only when the check fails, which suits messages that
     * concatenate map contents or other costly text.
     */
    public static void checkInvariant(@NonNull ServiceInfoAssert.Condition condition, @NonNull Supplier<String> errorMsg) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition.test()) {
                throw new AssertionError(errorMsg.get());
            }
        } else {
            if (!condition.test()) {
                logFailure(INVARIANT_ERROR, errorMsg.get());
            }
        }
    }

    public static void checkInvariant(@NonNull ServiceInfoAssert.Condition condition, String format, Object... args) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition.test()) {
                throw new AssertionError(String.format(format, args));
            }
        } else {
            if (!condition.test()) {
                logFailure(INVARIANT_ERROR, String.format(format, args));
            }
        }
    }

    /**
     * Same debug and release split as checkInvariant; failures are labelled as pre-condition
     * errors.
     */
    public static void checkPrecondition(boolean condition, String format, Object... args) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition) {
                throw new AssertionError(String.format(format, args));
            }
        } else {
            if (!condition) {
                logFailure(PRE_CONDITION_ERROR, String.format(format, args));
            }
        }
    }

    public static void checkPrecondition(@NonNull ServiceInfoAssert.Condition check, @NonNull Supplier<String> errorMsg) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!check.test()) {
                throw new AssertionError(errorMsg.get());
            }
        } else {
            if (!check.test()) {
                logFailure(PRE_CONDITION_ERROR, errorMsg.get());
            }
        }
    }

    public static void checkPrecondition(@NonNull ServiceInfoAssert.Condition check, String format, Object... args) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!check.test()) {
                throw new AssertionError(String.format(format, args));
            }
        } else {
            if (!check.test()) {
                logFailure(PRE_CONDITION_ERROR, String.format(format, args));
            }
        }
    }

    /**
     * Post-condition checks confirm a step's result, such as a non-empty url or a successful disk
     * write; in release the calling method carries on with the failed value.
     */
    public static void checkPostcondition(boolean condition, @NonNull Supplier<String> errorMsg) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition) {
                throw new AssertionError(errorMsg.get());
            }
        } else {
            if (!condition) {
                logFailure(POST_CONDITION_ERROR, errorMsg.get());
            }
        }

    }

    public static void checkPostcondition(@NonNull ServiceInfoAssert.Condition condition, String format,  Object... args) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition.test()) {
                throw new AssertionError(String.format(format, args));
            }
        } else {
            if (!condition.test()) {
                logFailure(POST_CONDITION_ERROR, String.format(format, args));
            }
        }
    }

    public static void checkPostcondition(boolean condition, String format,  Object... args) {
        if (ServiceInfoAssert.isDebugEnabled()) {
            if (!condition) {
                throw new AssertionError(String.format(format, args));
            }
        } else {
            if (!condition) {
                logFailure(POST_CONDITION_ERROR, String.format(format, args));
            }
        }
    }
}
