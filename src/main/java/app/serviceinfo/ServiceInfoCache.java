/*
 * Keeps an in-memory map from service keys to urls, backed by ServiceInfoStorage and refreshed
 * through ServiceInfoFetcher. create builds both for one base url and seeds the map from the
 * stored diff servers and then the stored main model. fetchLatest sends the stored model's md5;
 * when the server reports new data, the model is merged into the map first and then a diff and the
 * new main model are written to storage. Lookups join relative urls onto the base url, and the map
 * only gains or overwrites entries, so keys dropped by an update keep their last url in memory.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import updater.ServiceInfoUpdater;

public class ServiceInfoCache {

    public static final String TAG = "ServiceInfoContent";

    public final String baseUrl;

    public final ServiceInfoStorage storage;

    public final ServiceInfoFetcher fetcher;

    // Resolves a relative url against the base url; absolute urls are returned unchanged
    @NonNull
    private String joinWithBase(@Nullable String url) {
        // Only a non-empty relative url with a non-empty base is rewritten; anything starting with
        // "http" counts as absolute and is kept.
        if (!TextUtils.isEmpty(url) && !url.startsWith("http") && !TextUtils.isEmpty(baseUrl)) {
            boolean baseHasSlash = baseUrl.endsWith("/");
            boolean urlHasSlash = url.startsWith("/");

            String normalizedUrl = url;

            // Exactly one side has the slash, so plain concatenation gives one separator: base H/
            // with x, or H with /x, both give H/x; with neither, a slash is inserted.
            if (baseHasSlash && !urlHasSlash || (!baseHasSlash && urlHasSlash)) {
                normalizedUrl = baseUrl + normalizedUrl;
            }

            if (!baseHasSlash && !urlHasSlash) {
                normalizedUrl = baseUrl + "/" +normalizedUrl;
            }

            // Both have it: the base's trailing slash is dropped, so H/ and /x give H/x, not H//x.
            if (baseHasSlash && urlHasSlash) {
                normalizedUrl = baseUrl.substring(0, baseUrl.length() -1 ) + normalizedUrl;
            }

            url = normalizedUrl;
        }
        return url == null ? "" : url;
    }

    public static ServiceInfoCache create(@NonNull String baseUrl) {
        ServiceInfoStorage storage = ServiceInfoStorage.create(baseUrl);
        ServiceInfoFetcher fetcher = ServiceInfoFetcher.create(baseUrl);
        ServiceInfoCache cache = new ServiceInfoCache(storage, fetcher, baseUrl);
        // Seeding runs before the cache is returned, so the first lookups do not see an empty map.
        cache.initKvCache();
        return cache;
    }

    // K-V cache
    // key -> url
    public final ConcurrentHashMap<String, String> urlMap = new ConcurrentHashMap<>();

    public ServiceInfoCache(@NonNull ServiceInfoStorage storage, @NonNull ServiceInfoFetcher fetcher,
                            @NonNull String baseUrl) {
        this.storage = storage;
        this.fetcher = fetcher;
        this.baseUrl = baseUrl;
    }

    @AnyThread
    @NonNull
    public String getUrlForKey(@NonNull String key) {
        // Callable from any thread: the map is concurrent and fetch results are merged on a pool
        // thread. A missing key leaves url null, which throws in debug mode and becomes "" in
        // release.
        String url = urlMap.get(key);
        ServiceInfoAssert.checkPostcondition(!TextUtils.isEmpty(url), " Find an empty url !!!!!!  ---->>  key: " + key);
        url = joinWithBase(url);
        return url;
    }

    @AnyThread
    @NonNull
    public String getCurrentMd5() {
        // An empty md5 fails the check but is still returned in release and sent as-is with the
        // fetch.
        String ret = ServiceInfoModel.getMd5(storage.getMainModel());
        ServiceInfoAssert.checkPostcondition(!TextUtils.isEmpty(ret), "Can't get md5 or got an empty md5!");
        return ret;
    }

    @AnyThread
    @NonNull
    public String getKeyForUrl(@NonNull String url) {
        String ret = "";
        // Compares against the stored values, which are kept unjoined, so a relative entry matches
        // only its raw form; gives "" when nothing matches and, for duplicate urls, the first key
        // in map order.
        for (String key : urlMap.keySet()) {
            if (key == null) continue;
            if (!url.equals(urlMap.get(key))) continue;
            ret = key;
            break;
        }
        return ret;
    }


    @AnyThread
    public void fetchLatest(@Nullable ServiceInfoUpdater.UpdateCallback callback) {
        // Read before fetching so the fetcher can report no update when the returned data has the
        // same md5; the callback runs on the fetcher's pool thread.
        final String oldMd5 = getCurrentMd5();
        fetcher.fetch(oldMd5, new ServiceInfoFetcher.FetchCallback() {
            @Override
            public void onFetched(@NonNull ServiceInfoModel model, boolean hasUpdate) {
                if (!hasUpdate) {
                    IKLog.i(ServiceInfoAssert.TAG, "Service info update successfully, no new data.");
                    if (callback != null) callback.onSuccess();
                    return;
                }
                String jsonString = model.toJson();
                ServiceInfoAssert.checkPrecondition(!TextUtils.isEmpty(jsonString), "Empty service info data from server");
                // 先更新K-V Cache
                mergeIntoKvCache(model);
                // 再刷到磁盘
                flushToDisk(model);

                // Reads the main model back from storage and requires its JSON to equal the
                // fetched one; a null stored model compares as "" and fails.
                ServiceInfoAssert.checkPostcondition(() -> {
                    ServiceInfoModel serviceInfoModel = storage.getMainModel();
                    String nowString = serviceInfoModel == null ? "" : serviceInfoModel.toJson();
                    return jsonString.equals(nowString);
                }, "Empty service info data from server");

                IKLog.i(ServiceInfoAssert.TAG, "Service info update successfully! current k-v size is " + urlMap.size());
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onFetchFailed(@NonNull String err) {
                IKLog.w(ServiceInfoAssert.TAG, "Service info update failed.");
                if (callback != null) callback.onFailure(err);
            }
        });
    }

    /**
     * Copies stored diff servers as they are, skipping null models and empty keys or urls.
     */
    private void loadServersIntoCache(Collection<ServerModel> servers) {
        if (servers == null) {
            return;
        }

        for (ServerModel model : servers) {
            if (model == null) continue;
            String key = model.key;
            String url = model.url;

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url)) {
                urlMap.put(key, url);
            }
        }
    }

    private void initKvCache() {
        ServiceInfoModel mainCache = storage.getMainModel();
        // Diff servers are loaded before the main model is merged over them, so on a shared key
        // the main url wins while diff-only keys still resolve.
        Set<ServerModel> diffCache = storage.getDiffServers();

        ServiceInfoAssert.checkPostcondition(mainCache != null, "Can't get service info model from storage.");

        // load server diff
        loadServersIntoCache(diffCache);

        // merge main cache
        mergeIntoKvCache(mainCache);

        ServiceInfoAssert.checkPostcondition(urlMap.size() != 0, "updateKVCache failed! no data exits!");
    }

    /**
     * Returns clones of old servers missing from the update, to be saved as a patch. Old means
     * main servers plus stored patches, compared with ServerModel equality: main {A,B}, patches
     * {C}, update {B} gives {A,C}. No main servers gives an empty set; an empty update returns
     * every main server but no stored patch.
     */
    @NonNull
    public Set<ServerModel> diffServers(@Nullable ServiceInfoModel main, @NonNull ServiceInfoModel update) {
        List<ServerModel> mainServers = main != null && main.data != null ? main.data.servers : null;
        List<ServerModel> updateServers = update.data != null ? update.data.servers : null;

        Set<ServerModel> diff = new HashSet<>();

        if (mainServers == null || mainServers.isEmpty()) {
            return diff;
        }

        if (updateServers == null || updateServers.isEmpty()) {
            for (ServerModel server : mainServers) {
                if (server == null) continue;
                diff.add(server.clone());
            }
            return diff;
        }

        Set<ServerModel> oldServers = new HashSet<>(mainServers);
        Set<ServerModel> patches;

        patches = storage.getDiffServers();

        if (patches != null && patches.size() >0) {
            oldServers.addAll(patches);
        }

        Set<ServerModel> newServers = new HashSet<>(updateServers);

        for (ServerModel oldServer : oldServers) {
            if (oldServer == null) continue;
            if (!newServers.contains(oldServer)) {
                diff.add(oldServer.clone());
            }
        }

        return diff;
    }

    /**
     * Trims keys and urls and stores the url unjoined; the joined form is parsed only as a check,
     * so a bad url is reported but still stored. Empty keys or urls are reported and skipped; a
     * repeated key is reported, and in release the later url wins.
     */
    private HashMap<String, String> parseServersToMap(ServiceInfoModel model) {
        HashMap<String, String> tmp = new HashMap<>();
        List<ServerModel> servers = model != null && model.data != null ? model.data.servers : null;

        if (model == null || model.data == null || servers == null || servers.size() == 0) {
            return tmp;
        }

        for (ServerModel server : servers) {
            if (server == null) continue;
            String key = server.key == null ? "" : server.key.trim();
            String originValue = server.url == null ? "" : server.url.trim();

            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(originValue)) {
                String url = originValue;
                String formatUrl = "";
                try {
                    formatUrl = joinWithBase(originValue);
                    Uri uri = Uri.parse(formatUrl);
                    String host = uri.getHost();
                    String path = uri.getPath();
                    ServiceInfoAssert.checkPostcondition(host != null && path != null, "");
                } catch (Throwable t) {
                    ServiceInfoAssert.checkPostcondition(false, "find a invalid format url: originValue -> %s  formatUrl -> %s", originValue, formatUrl);
                }
                ServiceInfoAssert.checkInvariant(
                        () -> !tmp.containsKey(key),
                        () -> "Find a repetitive key! \t last K-V: " +
                                key + "->" +
                                tmp.get(key) +
                                "\tconflict K-V: " +
                                key + "->" +
                                url);
                tmp.put(key, url);
            } else {
                String msg = "find a broken key-url: " + key + " - " + originValue;
                ServiceInfoAssert.checkInvariant(false, "%s", msg);
            }
        }
        return tmp;
    }

    private void flushToDisk(@NonNull ServiceInfoModel update) {
        if (ServiceInfoModel.isValid(update)) {
            // Holding the storage lock keeps the diff and both writes together against other code
            // locking storage; the diff must read the old main model before writeMain replaces it.
            synchronized (storage) {
                // 将变化的数据单独缓存
                // 也就是打补丁的概念
                Set<ServerModel> diff = diffServers(storage.getMainModel(), update);
                if (!diff.isEmpty()) {
                    boolean writeDiffSuccessful = storage.writeDiff(diff);
                    ServiceInfoAssert.checkPostcondition(writeDiffSuccessful, "flush to disk failed! writeDiffSuccessful = false");
                }
                // write to disk
                boolean writeMainSuccessful = storage.writeMain(update);
                ServiceInfoAssert.checkPostcondition(writeMainSuccessful, "flush to disk failed! writeMainSuccessful = false");
            }
        } else {
            ServiceInfoAssert.logError(TAG, "model is invalid, can't flush to Disk");
        }
    }

    /**
     * Null is ignored silently; putAll never removes keys, so readers see the old or new url for
     * each key.
     */
    private void mergeIntoKvCache(ServiceInfoModel model) {
        if (model == null) {
            return;
        }
        if (ServiceInfoModel.isValid(model)) {
            HashMap<String, String> tmp = parseServersToMap(model);
            urlMap.putAll(tmp);
        } else {
            ServiceInfoAssert.logFailure(TAG, "model is invalid, can't update K-V Cache incrementally");
        }
    }
}
