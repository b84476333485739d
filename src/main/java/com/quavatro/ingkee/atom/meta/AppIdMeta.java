/*
 * Builds the app's identity record from the manifest value "ik_appid": the trimmed value is
 * Base64-decoded as URL-safe text and split on ":" into an event-id prefix and a cv prefix. A
 * non-null prefix from MetaPrefixReader replaces the event-id prefix, and the result is validated
 * before use. obtainFrom caches the first valid instance under double-checked locking and hands
 * every caller a fresh copy.
 */
package com.quavatro.ingkee.atom.meta;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quavatro.ingkee.logger.IKLog;

import java.io.Serializable;

import androidx.annotation.NonNull;

import util.ManifestMetaReader;
import reader.MetaPrefixReader;

public class AppIdMeta implements Serializable {
    public static final String META_KEY_IK_APP_ID = "ik_appid";
    public static final String RES_KEY_IK_EID_PREFIX = "";

    /**
     * Volatile so the double-checked locking in obtainFrom publishes a fully built instance; it is
     * assigned only after validation succeeds.
     */
    public static volatile AppIdMeta sInstance = null;

    @NonNull
    public final String appName;
    @NonNull
    public final String eidPrefix;
    @NonNull
    public final String cvPrefix;
    @NonNull
    public final String appId;

    public AppIdMeta(String eidPrefix, String cvPrefix, String appId) {
        this.eidPrefix = eidPrefix == null ? "" : eidPrefix;
        this.cvPrefix = cvPrefix == null ? "" : cvPrefix;
        this.appId = appId == null ? "" : appId;
        this.appName = this.eidPrefix;
    }

    /**
     * 检查appid, 检查过程抛出的异常类型{@link IllegalArgumentException}
     */
    public static void checkAppIdMeta(@NonNull AppIdMeta appIdMeta) {
        if (TextUtils.isEmpty(appIdMeta.appId)) {
            throw new IllegalArgumentException("ik_appid内容不能设置为空: 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md");
        }

        String appId;

        // An empty cv prefix means the decoded text did not split into at least two parts, or its
        // second part was blank.
        if (TextUtils.isEmpty(appIdMeta.cvPrefix)) {
            appId = appIdMeta.appId;// 必然不为空
            throw new IllegalArgumentException(String.format("ik_appid内容错误: cv前缀反解内容为空(当前ik_appid为: %s), 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md", appId));
        } else {
            // Every character of the cv prefix must be 7-bit ASCII; the message reports the
            // still-encoded appId.
            for (int i = appIdMeta.cvPrefix.length() - 1; i >= 0; i--) {
                if (isNotAscii(appIdMeta.cvPrefix.charAt(i))) {
                    appId = appIdMeta.appId; // 必然不为空
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的cv前缀含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md", appId));
                }
            }
        }

        if (!TextUtils.isEmpty(appIdMeta.appName)) {
            for (int i = appIdMeta.appName.length() - 1; i >= 0; i--) {
                if (isNotAscii(appIdMeta.appName.charAt(i))) {
                    appId = appIdMeta.appId;// 必然不为空
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md", appId));
                }
            }
        }

        if (!TextUtils.isEmpty(appIdMeta.eidPrefix)) {
            for (int i = appIdMeta.eidPrefix.length() - 1; i >= 0; i--) {
                if (isNotAscii(appIdMeta.eidPrefix.charAt(i))) {
                    appId = appIdMeta.appId;// 必然不为空
                    throw new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://git.example/android/atom/blob/master/FAQ.md", appId));
                }
            }
        }
    }

    /**
     * 获取配置的"ik_appid"以及其他信息
     */
    public static AppIdMeta obtainAppIdMeta(@NonNull Context context) {
        String encodeAppId = ManifestMetaReader.readString(context, META_KEY_IK_APP_ID);// 获取ik_appid字段
        String appId = encodeAppId == null ? "" : encodeAppId.trim();// 去除前后空格
        String eidPrefix = "", cvPrefix = "";

        // Android's Base64.decode throws IllegalArgumentException on malformed input, which
        // propagates out of obtainFrom.
        byte[] decodeByte = Base64.decode(appId, Base64.URL_SAFE);// 解码
        String originAppId = new String(decodeByte);
        if (!TextUtils.isEmpty(originAppId)) {// 不为空
            // Example: "abc:v1:x" gives eidPrefix "abc" and cvPrefix "v1". "abc" or "abc:" (split
            // drops trailing empties) gives length 1, so both stay empty and validation fails on
            // the cv prefix.
            String[] arr = originAppId.split(":");// 尝试分开
            if (arr.length >= 2) {// 成功分割
                eidPrefix = arr[INDEX_APP_NAME].trim();// 获取前缀
                cvPrefix = arr[INDEX_CV_PREFIX].trim();
            }
        }

        // 自定义的eidPrefix覆盖从appid中解析出的前缀
        String dynamicEidPrefix = MetaPrefixReader.getPrefix(context, RES_KEY_IK_EID_PREFIX);
        // Any non-null override wins, even an empty string.
        if (dynamicEidPrefix != null) {
            IKLog.i("AtomManager", String.format("正在使用自定义埋点前缀覆盖从appid中解析出的埋点前缀, eidPrefix=%s", dynamicEidPrefix));
            eidPrefix = dynamicEidPrefix;
        }

        AppIdMeta appIdMeta = new AppIdMeta(eidPrefix, cvPrefix, appId);// 构造对象
        // Validating before returning means an invalid value is never cached: the exception leaves
        // sInstance null, so the next obtainFrom call reads the manifest again.
        checkAppIdMeta(appIdMeta);
        return appIdMeta;
    }

    /**
     * 从缓存对象中获取一份副本, model不可变
     */
    @NonNull
    public static AppIdMeta obtainFrom(@NonNull Context context) {
        if (sInstance == null) {
            synchronized (AppIdMeta.class) {
                if (sInstance == null) {
                    sInstance = obtainAppIdMeta(context);
                }
            }
        }
        // Each call returns a new object built from the cached fields, so callers never share the
        // cached instance itself.
        return new AppIdMeta(sInstance.eidPrefix, sInstance.cvPrefix, sInstance.appId);
    }

    @Override
    public @NonNull
    String toString() {
        return "AppIdMeta{" +
                "appName='" + appName + '\'' +
                ", eidPrefix='" + eidPrefix + '\'' +
                ", cvPrefix='" + cvPrefix + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }

    /**
     * 判断字符是否为非Ascii字符, 也就是非单字节字符
     */
    public static boolean isNotAscii(int codePoint) {
        // The mask keeps every bit above the low seven. For 'A' (0x41) the result is 0, so it is
        // ASCII; for 0xE9 the result is 0x80, so it is not.
        return (codePoint & 0xFFFFFF80) != 0;
    }

    /**
     * Positions in the array produced by splitting the decoded appId.
     */
    public static final int INDEX_APP_NAME = 0;
    public static final int INDEX_CV_PREFIX = 1;
}
