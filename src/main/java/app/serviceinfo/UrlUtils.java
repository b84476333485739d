/*
 * String helpers for base urls: derive storage names from the host, append the service-info api
 * path, and validate and compare base urls.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UrlUtils {

    @NonNull
    public static String cacheKey(@NonNull String baseUrl) {
        Uri baseUri = Uri.parse(baseUrl);
        // Dots in the host become underscores, so host a.b.c gives service_info_cache_a_b_c; with
        // no host only the prefix remains.
        String domain = baseUri.getHost();
        if (domain != null) {
            domain = domain.replace(".", "_");
        }
        final String cacheKey = "service_info_cache_";
        return cacheKey + (domain == null ? "" : domain);
    }

    @NonNull
    public static String cacheFileName(@NonNull String baseUrl) {
        Uri baseUri = Uri.parse(baseUrl);
        String domain = baseUri.getHost();
        if (domain != null) {
            domain = domain.replace(".", "_");
        }
        final String fileNameSuffix = ".json";
        // Host a.b.c gives a_b_c.json; no host gives an empty name.
        return domain != null ? domain + fileNameSuffix : "";
    }

    @NonNull
    public static String appendApiPath(@NonNull String s) {
        String apiPath = "api/v2/base/serviceinfo/info";
        // Adds a separating slash only when s lacks a trailing one.
        if (s.endsWith("/")) {
            return s + apiPath;
        } else {
            return s + "/" + apiPath;
        }
    }

    public static boolean isValidBaseUrl(@Nullable String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) {
            return false;
        }
        Uri uri = Uri.parse(baseUrl);
        String host = uri.getHost();
        // Any path, even a lone "/", makes the url invalid, so only a scheme and host pass and a
        // url with a trailing slash fails.
        if (!TextUtils.isEmpty(uri.getPath())) {
            return false;
        }
        return !TextUtils.isEmpty(host);
    }

    public static boolean isSameUrl(@NonNull String s, @NonNull String another) {
        return s.equals(another);
    }
}
