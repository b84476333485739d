/*
 * Builds the app's identity record (app id, version string, channel code, lc, token and name) from
 * AppIdMeta, from the channel data that ChannelInfo reads out of the installed APK, and from two
 * manifest meta-data keys. create reads and validates these values. getInstance caches the first
 * result in the static instance and hands out copies of it. The constructor turns nulls into
 * defaults, so every field is non-null.
 */
package atom.meta;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.logger.IKLog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.ManifestMetaReader;

/**
 * Atom meta-data
 */
public class AtomMeta {

  // 默认的渠道值
  public static final String DEFAULT_CC = "GF10000";
  /**
   * Matches the default lc in ChannelInfo, so a missing value and a missing channel give the same
   * result.
   */
  public static final String DEFAULT_LC = "3000000000000000";

  public static final String TOKEN_PREFIX = "token:";
  public static final String PLATFORM_SUFFIX = "_Android";

  public static final String KEY_TOKEN = "ik_token";
  public static final String KEY_VERSION_NAME = "ik_version";

  public volatile static AtomMeta instance;

  @NonNull
  public final String appToken;
  @NonNull
  public final String appId;
  @NonNull
  public final String appName;
  @NonNull
  public final String cvVersion;
  @NonNull
  public final String channelCode;
  @NonNull
  public final String lc;

  public AtomMeta(String appId,
                   String cv,
                   String cc,
                   String lc,
                   String appToken,
                   String appName) {
    this.appId = null == appId ? "" : appId;
    this.cvVersion = null == cv ? "" : cv;
    this.channelCode = null == cc ? DEFAULT_CC : cc;
    this.lc = null == lc ? DEFAULT_LC : lc;
    this.appToken = null == appToken ? "" : appToken;
    this.appName = null == appName ? "" : appName;
  }

  @NonNull
  public static AtomMeta create(@NonNull Context context) {
    AppIdMeta baseInfo = AppIdMeta.obtainFrom(context);
    ChannelInfo channelInfo = ChannelInfo.fromApk(context);

    String cv = ManifestMetaReader.readString(context, KEY_VERSION_NAME);
    String appToken = parseToken(ManifestMetaReader.readString(context, KEY_TOKEN));

    // Trimming happens before checkCv, so a value made only of spaces counts as empty and is
    // rejected.
    cv = null == cv ? "" : cv.trim();

    // Both checks throw IllegalArgumentException, so create never returns a record with an empty
    // version or token.
    checkCv(cv);
    checkAppToken(appToken);

    // The stored version wraps the raw one: with cvPrefix "A" and cv "1.0" it becomes
    // "A1.0_Android", and the name field takes eidPrefix.
    return new AtomMeta(baseInfo.appId, baseInfo.cvPrefix + cv + PLATFORM_SUFFIX, channelInfo.cc, channelInfo.lc, appToken, baseInfo.eidPrefix);
  }

  @NonNull
  public static AtomMeta getInstance(@NonNull Context context) {
    // Only the first call builds from its context; later calls ignore the argument and reuse the
    // cached fields.
    if (null == instance) {
      synchronized (AppIdMeta.class) {
        if (null == instance) {
          instance = create(context);
        }
      }
    }

    // Each call returns a fresh copy of the cached record, so callers never share one object.
    return new AtomMeta(instance.appId,
      instance.cvVersion,
      instance.channelCode,
      instance.lc,
      instance.appToken,
      instance.appName);
  }

  @NonNull
  public static String parseToken(@Nullable String source) {
    if (TextUtils.isEmpty(source)) {
      return "";
    }

    // For example, "token: abc " loses the six-character prefix to give " abc ", which is then
    // trimmed to "abc"; input without the prefix is only trimmed.
    if (source.startsWith(TOKEN_PREFIX)) {
      String token = source.substring(TOKEN_PREFIX.length());
      IKLog.i("AtomMeta", String.format("ik_token parse: %s --> %s", source, token));
      return token.trim();
    } else {
      return source.trim();
    }

  }

  @NonNull
  @Override
  public String toString() {
    return "AtomMeta{" +
      "appToken='" + appToken + '\'' +
      ", appId='" + appId + '\'' +
      ", appName='" + appName + '\'' +
      ", cv='" + cvVersion + '\'' +
      ", cc='" + channelCode + '\'' +
      ", lc='" + lc + '\'' +
      '}';
  }

  public static void checkCv(@Nullable String cv) {
    if (TextUtils.isEmpty(cv)) {
      throw new IllegalArgumentException("CV版号不能设置为空: 请参照FAQ文档排查 https://git.company.example/android/atom/blob/master/FAQ.md ");
    }
  }

  public static void checkAppToken(@Nullable String appToken) {
    if (TextUtils.isEmpty(appToken)) {
      throw new IllegalArgumentException("appToken不能设置为空: 请参照FAQ文档排查 https://git.company.example/android/atom/blob/master/FAQ.md ");
    }
  }

}
