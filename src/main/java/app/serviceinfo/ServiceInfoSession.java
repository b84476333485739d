package app.serviceinfo;

import k.d_2;
import k.l0_2;
import k.n0_2;

import updater.Callbacks;
import updater.ServiceInfoUpdater;

/**
 * Binds one cache to one base url; a different base url needs a new session.
 */
public class ServiceInfoSession implements ServiceInfoUpdater {

    public final ServiceInfoCache cache;
    public Callbacks callbacks;

    public ServiceInfoSession(@l0_2 ServiceInfoCache cache) {
        this.cache = cache;
    }

    /**
     * An invalid base url only logs in release, and the session is still created with it.
     */
    @l0_2
    public static ServiceInfoSession create(@l0_2 String baseUrl, @n0_2 Callbacks callback) {
        ServiceInfoAssert.checkPrecondition(UrlUtils.isValidBaseUrl(baseUrl), "Got a invalid config.");
        ServiceInfoCache cache = ServiceInfoCache.create(baseUrl);
        ServiceInfoSession session = new ServiceInfoSession(cache);
        session.setListener(callback);
        return session;
    }

    @d_2
    @l0_2
    public String resolveUrl(@l0_2 String key) {
        return cache.getUrlForKey(key);
    }

    @Override
    @d_2
    public void refresh(@n0_2 UpdateCallback callback) {
        cache.fetchLatest(callback);
    }

    /**
     * Detaches without clearing the field, so a later setListener calls onDetach on the same
     * listener again.
     */
    public void detachListener() {
        if (callbacks != null) {
            callbacks.onDetach();
        }
    }

    /**
     * The previous listener is detached before the new one attaches; null is replaced by a default
     * so callbacks is never null afterwards.
     */
    public void setListener(@n0_2 Callbacks listener) {
        if (callbacks != null) {
            callbacks.onDetach();
        }
        if (listener == null) {
            listener = new Callbacks.Default();
        }
        callbacks = listener;
        callbacks.onAttach(this);
    }

    @d_2
    @l0_2
    public String findKeyByUrl(@l0_2 String url) {
        return cache.getKeyForUrl(url);
    }
}
