/*
 * Process-wide entry point holding the application context, the active ServiceInfoSession, the
 * config url and the debug flag that ServiceInfoAssert reads. init validates the base url, stores
 * the context and builds the first session; later init calls are ignored once both context and
 * session exist. setConfig keeps one session per config url, replacing it and detaching the old
 * listener only when the url string changes. Url lookups go through the session's cache and need
 * init to have run.
 */
package app.serviceinfo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import updater.Callbacks;

/**
 * A ServiceInfoManager manage all server properties.
 */
public class ServiceInfoManager {

    /**
     * Eager singleton; it holds the application context, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    public static final ServiceInfoManager INSTANCE = new ServiceInfoManager();

    public Context context;
    public ServiceInfoSession serviceInfoSession;
    /**
     * Read by ServiceInfoAssert on every check: true makes failed checks throw.
     */
    public boolean debug;
    public String configUrl;

    @MainThread
    public void init(@NonNull Context appContext, @NonNull String config) {
        init(appContext, config, null);
    }

    @AnyThread
    @NonNull
    public static ServiceInfoManager getInstance() {
        return INSTANCE;
    }

    @MainThread
    public void refreshServiceInfo() {
        // Refreshes without a callback, so the outcome only shows in the log; nothing happens
        // before a session exists.
        ServiceInfoAssert.checkPrecondition(context != null, "Need to initialize service info manager first.");
        if (serviceInfoSession != null) {
            serviceInfoSession.refresh(null);
        }
    }

    @MainThread
    public void init(@NonNull Context appContext, @NonNull String baseUrl, @Nullable Callbacks listener) {
        // An invalid base url is reported and stops init before the context is stored.
        if (!UrlUtils.isValidBaseUrl(baseUrl)) {
            ServiceInfoAssert.checkPrecondition(false, "Config is invalid!");
            return;
        }

        if (this.context != null && serviceInfoSession != null) {
            IKLog.w(ServiceInfoAssert.TAG, "You init service info manager many times, but we just work for the first one.");
            return;
        }

        // A non-Application context is only reported; it is still stored.
        ServiceInfoAssert.checkPrecondition(appContext instanceof Application, "appContext must be subclass of application, " +
                "You can get valid context by using context.getApplicationContext()");
        this.context = appContext;

        setConfig(baseUrl, listener);

        IKLog.i(ServiceInfoAssert.TAG, "Service info manager initialized.");
    }

    @MainThread
    public void setConfig(@NonNull String url, @Nullable Callbacks listener) {
        ServiceInfoAssert.checkPrecondition(UrlUtils.isValidBaseUrl(url), "find a config exception, " +
                "check your config and config's content!");
        if (this.serviceInfoSession == null) {
            serviceInfoSession = ServiceInfoSession.create(url, listener);
            configUrl = url;
        } else if (!UrlUtils.isSameUrl(url, configUrl)) {
            // Reached only when url differs as a string from configUrl, so the same address
            // written differently builds a new session; an identical url keeps the current session
            // and ignores the new listener.
            serviceInfoSession.detachListener();
            serviceInfoSession = ServiceInfoSession.create(url, listener);
            configUrl = url;
        }
        ServiceInfoAssert.checkPostcondition(serviceInfoSession != null, "Can't apply config.");
    }

    @Nullable
    public Context getContext() {
        ServiceInfoAssert.checkPrecondition(context != null, "Need to initialize service info manager first.");
        return context;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    @NonNull
    public String getConfigUrl() {
        ServiceInfoAssert.checkPrecondition(configUrl != null, "Need to initialize service info manager first.");
        return configUrl == null ? "" : configUrl;
    }

    @AnyThread
    @NonNull
    public String getUrlForKey(@NonNull String key) {
        ServiceInfoAssert.checkPrecondition(context != null, "Need to initialize service info manager first.");
        ServiceInfoAssert.checkPrecondition(!TextUtils.isEmpty(key), "key is empty!");
        // Without a session the empty string is returned, as for an unknown key in release.
        return serviceInfoSession != null ? serviceInfoSession.resolveUrl(key) : "";
    }
}
