/*
 * Static logging front end that fetches the logger from ConfigurationManager's current config on
 * every call, then forwards tag, message and any throwable to it at the matching level. Because of
 * this, a logger swapped into the config takes effect on the next call.
 */
package app.util;

import app.config.ConfigurationManager;

import androidx.annotation.Nullable;

public final class AppLog {

  /**
   * The throwable may be null; it is handed to the configured logger as is.
   */
  public static void error(String tag, String message, @Nullable Throwable throwable) {
    ConfigurationManager.getConfig().getLogger()
        .error(tag, message, throwable);
  }

  public static void info(String tag, String message) {
    ConfigurationManager.getConfig().getLogger()
        .info(tag, message);
  }

  public static void warn(String tag, String message) {
    ConfigurationManager.getConfig().getLogger()
        .warn(tag, message);
  }

  public static void debug(String tag, String message) {
    ConfigurationManager.getConfig().getLogger()
        .debug(tag, message);
  }

  // Variants taking an explicit logger; they do nothing.
  public static void logErrorTo(Logger logger, String tag, String message, Throwable throwable) {
  }

  public static void logInfoTo(Logger logger, String tag, String message) {
  }

  public static void logWarnTo(Logger logger, String tag, String message) {
  }

  public static void logDebugTo(Logger logger, String tag, String message) {
  }

}
