/*
 * Logging contract with four severity levels. DEFAULT is a shared AndroidLogger that writes each
 * call straight to android.util.Log at the matching level.
 */
package app.util;

import android.util.Log;

import androidx.annotation.Nullable;

public interface Logger {

  /**
   * One instance is created when the interface is initialized and shared by every use of DEFAULT.
   */
  Logger DEFAULT = new AndroidLogger();

  void error(String tag, String message, @Nullable Throwable throwable);

  void info(String tag, String message);

  void debug(String tag, String message);

  void warn(String tag, String message);

  class AndroidLogger implements Logger {

    @Override
    public void error(String tag, String message, Throwable throwable) {
      Log.e(tag, message, throwable);
    }

    @Override
    public void info(String tag, String message) {
      Log.i(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
      Log.d(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
      Log.w(tag, message);
    }
  }

}
