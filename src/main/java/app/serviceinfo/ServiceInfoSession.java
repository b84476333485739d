/*
 * Binds one ServiceInfoCache to the updater interface and manages a single Callbacks listener.
 * create seeds the cache for the base url and attaches the listener; lookups and refresh pass
 * straight through to the cache.
 */
package app.serviceinfo;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import updater.Callbacks;
import updater.ServiceInfoUpdater;

public class ServiceInfoSession implements ServiceInfoUpdater {

    public final ServiceInfoCache cache;
    public Callbacks callbacks;

    public ServiceInfoSession(@NonNull ServiceInfoCache cache) {
        this.cache = cache;
    }

    @NonNull
    public static ServiceInfoSession create(@NonNull String baseUrl, @Nullable Callbacks callback) {
        ServiceInfoAssert.checkPrecondition(UrlUtils.isValidBaseUrl(baseUrl), "Got a invalid config.");
        ServiceInfoCache cache = ServiceInfoCache.create(baseUrl);
        ServiceInfoSession session = new ServiceInfoSession(cache);
        session.setListener(callback);
        return session;
    }

    @AnyThread
    @NonNull
    public String resolveUrl(@NonNull String key) {
        return cache.getUrlForKey(key);
    }

    @Override
    @AnyThread
    public void refresh(@Nullable UpdateCallback callback) {
        cache.fetchLatest(callback);
    }

    /**
     * Calls onDetach but keeps the reference; setConfig replaces the whole session right after.
     */
    public void detachListener() {
        if (callbacks != null) {
            callbacks.onDetach();
        }
    }

    /**
     * Detaches the previous listener before attaching and replaces null with Callbacks.Default, so
     * callbacks is never null after this call and onAttach receives this session.
     */
    public void setListener(@Nullable Callbacks listener) {
        if (callbacks != null) {
            callbacks.onDetach();
        }
        if (listener == null) {
            listener = new Callbacks.Default();
        }
        callbacks = listener;
        callbacks.onAttach(this);
    }

    @AnyThread
    @NonNull
    public String findKeyByUrl(@NonNull String url) {
        return cache.getKeyForUrl(url);
    }
}
