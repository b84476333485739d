/*
 * Keeps connection timeouts in one private SharedPreferences file, with one TimeoutSetting per key
 * and a default for each. Every setting shares a validator that accepts 1 to 100. saveTimeouts
 * writes a value only when it is positive and differs from what load currently returns. load falls
 * back to the default when the stored value is missing or out of range. The settings are built in
 * static initializers from ConfigurationManager.getContext(), so that context must be non-null the
 * first time this class is used.
 */
package app.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.config.ConfigurationManager;

import function.Predicate;

public class ConnectionTimeoutConfig {
  /**
   * Shared by every setting below; it calls back into isValidTimeout.
   */
  public static final Predicate<Integer> TIMEOUT_VALIDATOR = IntRangePredicate.INSTANCE;

  public static final TimeoutSetting CONNECT_TIMEOUT = new TimeoutSetting(ConfigurationManager.getContext(), "connect", 10, TIMEOUT_VALIDATOR);
  public static final TimeoutSetting HANDSHAKE_TIMEOUT = new TimeoutSetting(ConfigurationManager.getContext(), "handshake", 10, TIMEOUT_VALIDATOR);
  public static final TimeoutSetting LOGIN_TIMEOUT = new TimeoutSetting(ConfigurationManager.getContext(), "login", 10, TIMEOUT_VALIDATOR);
  public static final TimeoutSetting HEARTBEAT_INTERVAL = new TimeoutSetting(ConfigurationManager.getContext(), "heartbeat-interval", 10, TIMEOUT_VALIDATOR);
  public static final TimeoutSetting SUBSCRIBE_TIMEOUT = new TimeoutSetting(ConfigurationManager.getContext(), "subscribe", 10, TIMEOUT_VALIDATOR);
  public static final TimeoutSetting HTTP_BACK_CONN_TIMEOUT=new TimeoutSetting(ConfigurationManager.getContext(),"http_back_conn_timeout",5,TIMEOUT_VALIDATOR);
  /**
   * The default of 100 sits on the inclusive upper bound, so the fallback still passes the
   * validator.
   */
  public static final TimeoutSetting HTTP_BACK_READ_TIMEOUT=new TimeoutSetting(ConfigurationManager.getContext(),"http_back_read_timeout",100,TIMEOUT_VALIDATOR);

  //    连接超时间不可以小于0
  public static boolean isValidTimeout(Integer integer) {
    // Accepts 1 to 100 inclusive: 0 and 101 fail, 100 passes. Unboxing a null Integer throws
    // NullPointerException.
    return integer > 0 && integer <= 100;
  }

  public static void saveTimeouts(
          int heartbeatInterval,
          int connectTimeout,
          int handshakeTimeout,
          int loginTimeout,
          int subscribeTimeout,
          int backupConnectTimeout,
          int backupReadTimeout
  ) {

    // Example: 30 against a stored 10 is saved. 0, or a value equal to load(), is skipped. 150
    // gets past this check, but save's validator drops it.
    if (heartbeatInterval > 0 && HEARTBEAT_INTERVAL.load() != heartbeatInterval) {
      HEARTBEAT_INTERVAL.save(heartbeatInterval);
    }


    if (connectTimeout > 0 && CONNECT_TIMEOUT.load() != connectTimeout) {
      CONNECT_TIMEOUT.save(connectTimeout);
    }

    if (handshakeTimeout > 0 && HANDSHAKE_TIMEOUT.load() != handshakeTimeout) {
      HANDSHAKE_TIMEOUT.save(handshakeTimeout);
    }

    if (loginTimeout > 0 && LOGIN_TIMEOUT.load() != loginTimeout) {
      LOGIN_TIMEOUT.save(loginTimeout);
    }

    if (subscribeTimeout > 0 && SUBSCRIBE_TIMEOUT.load() != subscribeTimeout) {
      SUBSCRIBE_TIMEOUT.save(subscribeTimeout);
    }


    if (backupConnectTimeout > 0 &&HTTP_BACK_CONN_TIMEOUT.load()!=backupConnectTimeout) {
      HTTP_BACK_CONN_TIMEOUT.save(backupConnectTimeout);
    }

    if (backupReadTimeout > 0 && HTTP_BACK_READ_TIMEOUT.load()!=backupReadTimeout) {
      HTTP_BACK_READ_TIMEOUT.save(backupReadTimeout);
    }

  }

  /**
   * clear() empties the whole Connection_Time file, not just the connect key, so every setting
   * falls back to its default.
   */
  public static void resetTimeouts() {
    CONNECT_TIMEOUT.clear();
  }

  /**
   * One key in the shared Connection_Time file. Several instances use the same file under
   * different keys.
   */
  public static class TimeoutSetting {
    public static final String PREF_NAME = "Connection_Time";
    public final SharedPreferences prefs;
    public final String key;
    public final int defaultValue;
    public final Predicate<Integer> validator;

    public TimeoutSetting(Context context, String key, int defaultValue, Predicate<Integer> validator) {
      this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      this.key = key;
      this.defaultValue = defaultValue;
      this.validator = validator;
    }

    public void save(int value) {
      // An out-of-range value is dropped silently and the previously stored value stays.
      if (!validator.test(value)) {
        return;
      }
      // apply updates the in-memory preferences at once and writes to disk asynchronously.
      prefs.edit().putInt(key, value).apply();
    }

    public int load() {
      final int value = prefs.getInt(key, defaultValue);
      // A stored value outside the validator's range is replaced by the default rather than
      // returned.
      if (!validator.test(value)) {
        return defaultValue;
      }
      return value;
    }

    @SuppressLint("ApplySharedPref")
    public void clear() {
      // commit blocks until the write finishes. It removes every key in the file, not only this
      // setting's key.
      prefs.edit().clear().commit();
    }
  }
}
