/*
 * Routes the app's Logger calls to IKLog for error, info and warn, while debug goes only to
 * Android's Log. Error messages carry the cause's full stack trace as text.
 */
package app.refresh;

import android.util.Log;

import com.quavatro.ingkee.logger.IKLog;

import androidx.annotation.Nullable;

import app.util.Logger;

public class LogAdapter implements Logger {
    @Override
    public void error(String tag, String msg, @Nullable Throwable cause) {
        IKLog.e(tag, "%s, exception: %s", msg, Log.getStackTraceString(cause));
    }

    @Override
    public void info(String tag, String msg) {
        IKLog.i(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        IKLog.w(tag, msg);
    }

}
