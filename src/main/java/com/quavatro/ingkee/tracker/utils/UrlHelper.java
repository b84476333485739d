/*
 * Appends query parameters to a base URL, URL-encoding each value as UTF-8. makeUrl builds the
 * string by hand, skips null keys and values, and throws on an empty base. makeUrlSafely parses
 * the base with OkHttp's HttpUrl and returns null for an empty or unparsable base.
 */
package com.quavatro.ingkee.tracker.utils;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import okhttp3.HttpUrl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import k.SafeResult;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UrlHelper {

    /**
     * 生成URL
     *
     * @param baseUrl 如: http://www.demo.example
     * @param queries 查询参数
     * @return 返回拼接了query string的url地址
     */
    @Deprecated
    @SafeVarargs
    @NonNull
    public static String makeUrl(@NonNull String baseUrl, @Nullable Map<String, String>... queries) {
        // IllegalAccessError is an Error, not an Exception, so a catch for Exception will not stop
        // it.
        if (TextUtils.isEmpty(baseUrl))
            throw new IllegalAccessError("URL为空");
        StringBuilder sb = new StringBuilder();
        if (Uri.parse(baseUrl).getQueryParameterNames().size() != 0) {
            sb.append(baseUrl).append("&");
        } else if(baseUrl.charAt(baseUrl.length() - 1) != '?'){
            sb.append(baseUrl).append("?");
        } else {
            sb.append(baseUrl);
        }
        if (queries != null) {
            for (Map<String, String> query : queries) {
                if (query != null && query.size() > 0) {
                    for (Map.Entry<String, String> entry : query.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (value != null && key != null) {
                            try {
                                if (sb.lastIndexOf("?") != sb.length() - 1 && sb.lastIndexOf("&") != sb.length() - 1) sb.append("&");
                                // Only the value is encoded, so a space becomes "+", while the key
                                // is appended unchanged.
                                sb.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                TrackerLogger.e(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    @SafeResult
    @Nullable
    public static String makeUrlSafely(@NonNull String baseUrl, @NonNull Map<String, String> queries) {
        if (TextUtils.isEmpty(baseUrl)) return null;
        HttpUrl httpUrl = HttpUrl.parse(baseUrl);
        if (httpUrl == null) return null;
        // An empty map returns the input string as given, not HttpUrl's normalized form.
        if (queries.isEmpty()) return baseUrl;
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        Set<String> keys = queries.keySet();
        for (String key : keys) {
            // Empty keys are skipped and null values are sent as empty strings.
            if (TextUtils.isEmpty(key)) continue;
            String value = queries.get(key);
            try {
                // The value is already encoded, so the encoded variant stops the builder from
                // encoding it a second time.
                urlBuilder.addEncodedQueryParameter(key, URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                TrackerLogger.e(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
            }
        }
        return urlBuilder.toString();
    }

}
