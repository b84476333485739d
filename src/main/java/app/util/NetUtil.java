/*
 * Static helpers for the connection layer: message sequence numbers, per-user ids, random strings
 * and ranges, JSON message parsing into a consumer, MD5 and UTF-8 conversion, precondition checks,
 * and Netty channel teardown. nextUInt16 and uniqueIdFor are static synchronized, so they share
 * the class monitor and serialize against each other. JSON errors are logged, and they are
 * rethrown only when the current config is strict.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import app.config.AppConfig;
import app.config.ConfigurationManager;
import app.connection.InkeProtocol;
import app.handler.FilterHandler;
import app.protocol.ResultCodes;

import com.wellara.luban.comm.conn.core.uint.UInt16;

import function.SeqConsumer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Future;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.NonNull;
import androidx.annotation.GuardedBy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {

  public static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
  /**
   * One Random shared by randomString; randomInRange and uniqueIdFor create their own.
   */
  public static final Random RANDOM = new Random();

  /**
   * 获取消息唯一标识
   */
  public static synchronized UInt16 nextUInt16() {
    // The counter is incremented before use, so the first id is 1. Passing Integer.MAX_VALUE
    // overflows it negative, and it is reset to 0.
    sequence++;
    if (sequence < 0) {
      sequence = 0;
    }
    // Modulo 65535 gives 0 to 65534, so 65535 maps to 0 and 65536 maps to 1.
    return UInt16.fromInt(sequence % (65535));
  }

  public static <T> void forEachItem(Iterable<? extends T> items, SeqConsumer<T> consumer) {
    for (T item : items) {
      consumer.accept(item);
    }
  }

  /**
   * Returns the same string for a user id for as long as the cache holds it. The first call builds
   * "<wall millis>#<elapsed millis>@<user_id>$<random int>", for example ...@42$... for user 42.
   */
  public static synchronized String uniqueIdFor(final long user_id) {
    String id = idCache.get(user_id);
    if (id != null) {
      return id;
    }
    id = System.currentTimeMillis() + "#" + SystemClock.elapsedRealtime()
        + "@" + user_id + "$" + new Random().nextInt();
    idCache.put(user_id, id);
    return id;
  }

  public static boolean isChannelActive(ChannelHandlerContext ctx) {
    return ctx != null && ctx.channel().isActive();
  }

  /**
   * Builds length lowercase ASCII letters; length of zero yields an empty string.
   */
  public static String randomString(int length) {
    // A negative length fails here, because StringBuilder rejects a negative capacity.
    StringBuilder builder = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
    }
    return builder.toString();
  }

  /**
   * Null or empty text returns without calling the consumer. Malformed JSON is logged and
   * swallowed unless the config is strict, in which case it is rethrown as a RuntimeException.
   */
  public static void parseJsonObject(String text, SeqConsumer<JSONObject> consumer) {
    if (TextUtils.isEmpty(text)) return;
    try {
      JSONObject json = new JSONObject(text);
      consumer.accept(json);
    } catch (JSONException e) {
      AppLog.error("MsgCenter", "parseJson", e);
      AppConfig config = ConfigurationManager.getConfig();
      if (config.isStrict()) {
        throw new RuntimeException("impossible", e);
      }
    }
  }

  /**
   * Delivers message objects from a "bus_buf" field, whichever form it takes. For
   * {"bus_buf":[{"a":1},{"b":2}]} the consumer runs twice, once per element. For
   * {"bus_buf":{"a":1}} it gets that inner object. Without bus_buf it gets the whole object.
   */
  public static void parseJsonMessages(String text, SeqConsumer<JSONObject> consumer) {
    if (TextUtils.isEmpty(text)) return;
    AppConfig config = ConfigurationManager.getConfig();
    if (config.isStrict()) {
      // The prefix check only runs when the config is strict; a leading '[' still fails parsing
      // as an object below.
      checkState(text.startsWith("[") || text.startsWith("{"));
    }
    try {
      JSONObject json = new JSONObject(text);
      JSONArray array = json.optJSONArray("bus_buf");
      if (array != null) {
        forEachJsonObject(consumer, array);
      } else {
        JSONObject jsonObject = json.optJSONObject("bus_buf");
        if (jsonObject != null) {
          consumer.accept(jsonObject);
        } else {
          consumer.accept(json);
        }
      }
    } catch (JSONException e) {
      AppLog.error("MsgCenter", "parseJson", e);
      if (config.isStrict()) {
        throw new RuntimeException("impossible", e);
      }
    }
  }

  /**
   * A non-object element throws JSONException from getJSONObject, after the earlier elements have
   * already been passed to the consumer.
   */
  public static void forEachJsonObject(SeqConsumer<JSONObject> consumer, JSONArray array) throws JSONException {
    int length = array.length();
    for (int i = 0; i < length; i++) {
      JSONObject object = array.getJSONObject(i);
      consumer.accept(object);
    }
  }

  /**
   * A fresh MessageDigest is returned on each call, so callers never share digest state.
   */
  public static MessageDigest md5Digest() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static String md5(String src) {
    // Uses the platform default charset for the string bytes, unlike toUtf8Bytes, which names
    // UTF-8 explicitly.
    return HexUtils.toHexString(md5Digest().digest(src.getBytes()));
  }

  public static byte[] toUtf8Bytes(@NonNull String src) {
    return src.getBytes(InkeProtocol.UTF8_CHARSET);
  }

  public static void closeQuietly(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  public static String fromUtf8Bytes(@NonNull byte[] src) {
    return new String(src, InkeProtocol.UTF8_CHARSET);
  }

  /**
   * The result runs from min inclusive to max exclusive, so (3, 7) yields 3 to 6. Any check that
   * fails throws IllegalArgumentException without a message.
   */
  public static int randomInRange(int min, int max) {
    checkArgument(min >= 0);
    checkArgument(max > 0);
    checkArgument(max > min);
    Random random = new Random();
    return min + random.nextInt(max - min);
  }

  public static void checkState(boolean condition) {
    if (!condition) {
      throw new IllegalStateException();
    }
  }

  public static void checkArgument(boolean condition) {
    if (!condition) {
      throw new IllegalArgumentException();
    }
  }

  public static void checkStateWithMessage(boolean condition, String msg) {
    if (!condition) {
      throw new IllegalStateException(msg);
    }
  }

  public static boolean isNullOrEmpty(byte[] array) {
    return array == null || array.length <= 0;
  }

  /**
   * Any exception, including a missing connectivity service, is reported as not connected.
   */
  public static boolean isNetworkConnected(Context ctx) {
    try {
      ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) return false;
      NetworkInfo networkInfo = manager.getActiveNetworkInfo();
      return networkInfo != null && networkInfo.isConnected();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Filter handlers are taken out of the pipeline before disconnect and close are issued. Both
   * operations complete asynchronously, and their listeners only log the finished future.
   */
  public static void closeChannel(@NonNull ChannelFuture chFuture, String tag) {
    Channel channel = chFuture.channel();
    if (channel == null) return;
    removeFilterHandlers(channel.pipeline());
    try {
      channel.disconnect().addListener(future -> AppLog.debug(tag, "disconnect future finish: " + future));
      channel.close().addListener(future -> AppLog.debug(tag, "close future finish:" + future));
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.error(tag, "closeChannel", e);
    }
  }

  public static long elapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }

  /**
   * Null and already finished futures are ignored; a running task is interrupted.
   */
  public static void cancelFuture(Future<?> future) {
    if (future != null && !future.isDone()) {
      future.cancel(true);
    }
  }

  /**
   * Looks up each handler by name and removes only the instances of FilterHandler, leaving other
   * handlers in place.
   */
  public static void removeFilterHandlers(ChannelPipeline pipeline) {
    if (pipeline == null) return;
    for (String name :pipeline.names()) {
      ChannelHandler handler = pipeline.get(name);
      if (handler instanceof FilterHandler) {
        pipeline.remove(name);
      }
    }
  }

  public static boolean isDefaultType(InkeProtocol protocol) {
    return protocol.rescode.equals(ResultCodes.DEFAULT);
  }

  /**
   * The last raw counter value issued by nextUInt16, before the modulo is applied; it starts at 0.
   */
  @VisibleForTesting
  @GuardedBy("this")
  public static int sequence;

  /**
   * Maps a user id to the string uniqueIdFor built for it; within this class it is only added to,
   * never cleared.
   */
  @GuardedBy("this")
  public static final LongSparseArray<String> idCache = new LongSparseArray<>();
}
