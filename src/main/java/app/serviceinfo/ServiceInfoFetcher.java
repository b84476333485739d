/*
 * Downloads the service info model over HTTP with the shared OkHttp client and reports it through
 * FetchCallback. fetch runs on the background pool: it first asks the url stored under
 * SERVICE_INFO_V2 and, if that yields neither an unchanged nor a valid model, retries the fixed
 * api url built from the base url. A result whose md5 equals the caller's is reported as no
 * update, any other valid model as an update, and failure of both attempts as one onFetchFailed.
 */
package app.serviceinfo;

import android.text.TextUtils;

import com.wellara.core.network.IKNetworkManager;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.annotation.AnyThread;
import androidx.annotation.WorkerThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import executors.ThreadPools;

public class ServiceInfoFetcher {

    public interface FetchCallback {
        void onFetched(@NonNull ServiceInfoModel model, boolean hasUpdate);

        void onFetchFailed(@NonNull String err);
    }

    public static final String TAG = "ServiceInfoFetcher";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_USE_TYPE = "use_type";
    public static final String USE_TYPE_VALUE = "3";
    public static final String SERVICE_INFO_KEY = "SERVICE_INFO_V2";

    /**
     * Base url plus the api path; used as the fallback endpoint.
     */
    public final String url;

    public static ServiceInfoFetcher create(String baseUrl) {
        String url = UrlUtils.appendApiPath(baseUrl);
        return new ServiceInfoFetcher(url);
    }

    public ServiceInfoFetcher(@NonNull String url) {
        this.url = url;
    }

    @NonNull
    private HttpUrl buildRequestUrl(String baseUrl, String md5) throws Exception {
        // md5 and use_type are put after the atom parameters, so they replace any of the same
        // name.
        Map<String, String> atomParams = AtomManager.getInstance().getAtomModel().toEncodedParamMap();

        atomParams.put(KEY_MD5, md5);
        atomParams.put(KEY_USE_TYPE, USE_TYPE_VALUE);

        // An unparseable url throws, which requestServiceInfo turns into a null result.
        HttpUrl httpUrl = HttpUrl.parse(baseUrl);
        if (httpUrl == null) {
            throw new Exception("can't parse url: " + baseUrl);
        }

        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();

        Set<String> keys = atomParams.keySet();

        for (String param : keys) {
            if (TextUtils.isEmpty(param)) continue;
            String value = atomParams.get(param);
            if (value == null) continue;

            // Empty names and null values are skipped; values are URL-encoded here and added with
            // the encoded variant so the builder takes them as already encoded.
            urlBuilder.addEncodedQueryParameter(param, URLEncoder.encode(value, "UTF-8"));
        }

        return urlBuilder.build();
    }

    @NonNull
    private Request buildRequest(@NonNull String url, String md5) throws Exception {
        Request.Builder builder = new Request.Builder();
        return builder.get().url(buildRequestUrl(url, md5)).build();
    }

    @AnyThread
    public void fetch(@NonNull String md5, @NonNull FetchCallback callback) {
        // Without an executor the failure is reported on the caller's thread; otherwise every
        // callback runs on a pool thread.
        ThreadPoolExecutor executor = ThreadPools.BACKGROUND.get();
        if (executor != null) {
            executor.submit(() -> {
                // Resolved through the manager on each fetch; an unknown key yields "" in release,
                // the request then fails to build and the base url is tried.
                String url = getServiceInfoUrl();
                String baseUrl = getBaseUrl();
                ServiceInfoModel detail = requestServiceInfo(url, md5);
                // An equal md5 is checked before validity, so an unchanged reply counts as success
                // without update.
                if (detail != null && detail.data != null && md5.equals(detail.data.md5)){
                    callback.onFetched(detail, false);
                    return;
                }

                if (ServiceInfoModel.isValid(detail)) {
                    callback.onFetched(detail, true);
                    return;
                }

                // try again with the base url
                if (!url.equals(baseUrl)) {
                    // Reached only when the two urls differ, so the same endpoint is not asked
                    // twice.
                    ServiceInfoModel baseDetail = requestServiceInfo(baseUrl, md5);
                    if (baseDetail != null && baseDetail.data != null && md5.equals(baseDetail.data.md5)) {
                        callback.onFetched(baseDetail, false);
                        return;
                    }

                    if (ServiceInfoModel.isValid(baseDetail)) {
                        callback.onFetched(baseDetail, true);
                        return;
                    }
                }

                callback.onFetchFailed("fetch failed, no valid data.");
            });
        } else {
            callback.onFetchFailed("Can't get thread pool");
        }
    }

    @NonNull
    private String getBaseUrl() {
        return this.url;
    }

    @NonNull
    private String getServiceInfoUrl() {
        return ServiceInfoManager.getInstance().getUrlForKey(SERVICE_INFO_KEY);
    }

    /**
     * Every failure path, from a missing client, non-2xx status, missing body or an exception
     * while building, sending or parsing, returns null, which fetch treats as no result.
     */
    @WorkerThread
    @Nullable
    private ServiceInfoModel requestServiceInfo(@NonNull String url, @NonNull String md5) {
        OkHttpClient client = IKNetworkManager.getInstance().getClient();

        if (client == null) {
            ServiceInfoAssert.logFailure(TAG, "Got null client from ikbasenetwork, ikbasenetwork is initialized?");
            return null;
        }

        // try-with-resources closes the response on every exit.
        try (Response response = client.newCall(buildRequest(url, md5)).execute()) {
            if (!response.isSuccessful()) {
                ServiceInfoAssert.warnIf(false, "fetch service info from server failed:  network request failed.");
                return null;
            }
            ResponseBody body = response.body();
            if (body == null) {
                ServiceInfoAssert.warnIf(false, "fetch service info from server failed:  no response body.");
                return null;
            }
            return ServiceInfoModel.fromJson(body.string());
        } catch (Exception e) {
            ServiceInfoAssert.warnIf(false, "fetch service info from server failed:  "+e.getClass().getSimpleName() + " -> " + e.getCause());
            e.printStackTrace();
        }
        return null;
    }
}
