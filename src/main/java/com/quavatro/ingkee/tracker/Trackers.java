/*
 * Runs the tracker as a process-wide singleton that holds the context and config and sends
 * tracking events. init must run first: it sets up storage and network helpers, a session-id
 * generator, and one single-thread executor shared by persistence, both send strategies and the
 * storage monitor. Every public sendTrackData overload ends in the private array overload, which
 * hands the event to the real-time or the non-real-time strategy. Before init, the send paths log
 * an error and return; the enable flag can still be set, and init then applies it.
 */
package com.quavatro.ingkee.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.wellara.core.network.IKNetworkManager;
import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.data.TrackerDataFactory;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.monitor.SendMonitor;
import com.quavatro.ingkee.tracker.monitor.StorageMonitor;
import com.quavatro.ingkee.tracker.send.OptimizedUnrealSendStrategy;
import com.quavatro.ingkee.tracker.send.RealTimeSendStrategy;
import com.quavatro.ingkee.tracker.send.UnrealTimeSendStrategy;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataStorageTrimStrategy;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;
import com.quavatro.ingkee.tracker.utils.Hex;
import com.quavatro.ingkee.tracker.utils.MMKVHelper;
import com.quavatro.ingkee.tracker.utils.SessionManager;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.quavatro.ingkee.tracker.utils.UrlHelper;

import okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Trackers {
    public static final String INITIALIZED_CHECK_TIP = "iktrack has not been initialized!";

    /**
     * Built eagerly when the class loads; the lint warning is suppressed because init stores the
     * application context whenever one is available.
     */
    @SuppressLint("StaticFieldLeak")
    public static final Trackers sTrackers = new Trackers();

    /**
     * Defaults to true and is kept even before init, because init copies it into both send
     * strategies.
     */
    public boolean mEnable = true;

    public Context mContext;

    public TrackerConfig mTrackerConfig;

    public RealTimeSendStrategy mRealTimeSendStrategy;

    public UnrealTimeSendStrategy mUnrealTimeSendStrategy;

    public SendMonitor mSendMonitor;

    public TrackerDataStorageTrimStrategy mStorageTrimStrategy;

    public TrackerDataPersistenceStrategy mDataPersistenceStrategy;

    //region init

    @NonNull
    public static Trackers getInstance() {
        return sTrackers;
    }

    private void checkInitArguments(Context context, TrackerConfig config) {
        if (context == null || config == null) {
            throw new RuntimeException(String.format("context is null: %s , config is null: %s", context == null, config == null));
        }
    }

    /**
     * Synchronized, so two concurrent calls cannot both pass the isInitialized check; a second
     * call only logs a warning, even with a different config.
     */
    public synchronized void init(@NonNull Context context, @NonNull final TrackerConfig config) {
        checkInitArguments(context, config);
        // 是否已经初始化
        if (isInitialized()) {
            TrackerLogger.w("基础埋点库无需重复初始化");
            return;
        }
        // 获取application上下文
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        this.mContext = context;
        this.mTrackerConfig = config;
        // 初始化组件
        MMKVHelper.initMMKVIfNeed(context);

        ActivityHelper.getInstance().initIfNeed(context);

        //网络组件的替换
        OkHttpClient client = config.getOkHttpClient();
        // The network client is replaced only when the config supplies one; otherwise
        // IKNetworkManager is left as it is.
        if (client != null) {
            IKNetworkManager.getInstance().init(client);
        }
        TrackerAtomManager.getInstance().init(context);
        // 会话 ID 生成器
        SessionManager.setSessionGenerator(context, new SessionManager.SessionGenerator() {
            @Override
            public String newSession() {
                // config.getCv() must not be null, or getBytes throws. Each part hex-encodes the
                // bytes of the MD5 string, which doubles its length; for example, a 32-char MD5
                // string becomes 64 hex chars, and substring(8, 24) takes 16 of them. The session
                // id is therefore 32 chars, and each hex string needs at least 24 chars.
                String cv = Hex.encodeHexString(TrackerMd5Utils.encode(config.getCv().getBytes()).getBytes());
                String uuid = Hex.encodeHexString(TrackerMd5Utils.encode(UUID.randomUUID().toString().getBytes()).getBytes());
                return cv.substring(8, 24) + uuid.substring(8, 24);
            }
        });
        // With one core thread, tasks from every component that shares this executor run one at a
        // time on "iktracker-thread", and any uncaught exception on it is logged.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r);
            thread.setName("iktracker-thread");
            thread.setUncaughtExceptionHandler((thread1, ex) -> TrackerLogger.e(String.format("Thread: %s, Throwable: %s, StackTrack: %s", thread1, ex, Arrays.toString(ex.getStackTrace()))));
            return thread;
        });

        mStorageTrimStrategy = new TrackerDataStorageTrimStrategy();
        mDataPersistenceStrategy = new TrackerDataPersistenceStrategy(context, executor);
        mUnrealTimeSendStrategy = new OptimizedUnrealSendStrategy(executor);
        mUnrealTimeSendStrategy.setEnable(mEnable);
        // The real-time strategy is given the non-real-time one, so the latter must be built
        // first; both receive the current mEnable value.
        mRealTimeSendStrategy = new RealTimeSendStrategy(mUnrealTimeSendStrategy, executor);
        mRealTimeSendStrategy.setEnable(mEnable);
        // The monitor receives both strategies in this order, and monitoring starts as soon as
        // init finishes.
        mSendMonitor = new SendMonitor(new SendStrategy[]{mUnrealTimeSendStrategy, mRealTimeSendStrategy});
        mSendMonitor.startMonitor();
        StorageMonitor storageMonitor = new StorageMonitor(executor);
        storageMonitor.startMonitor();

        TrackerLogger.i("基础埋点库已初始化");


    }
    //endregion

    //region getter
    @Nullable
    public Context getContext() {
        return mContext;
    }

    @Nullable
    public TrackerConfig getTrackerConfig() {
        return mTrackerConfig;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Nullable
    public TrackerDataStorageTrimStrategy getTrackerDataStorageTrimStrategy() {
        return mStorageTrimStrategy;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Nullable
    public TrackerDataPersistenceStrategy getTrackerDataPersistenceStrategy() {
        return mDataPersistenceStrategy;
    }


    public boolean isBackground() {
        return ActivityHelper.getInstance().isBackground();
    }

    public synchronized boolean isEnable() {
        return mEnable;
    }

    public synchronized boolean isInitialized() {
        // Becomes true as soon as init assigns both mContext and mTrackerConfig.
        return !(mContext == null || mTrackerConfig == null);
    }
    //endregion

    @Deprecated
    @SafeVarargs
    @NonNull
    public final String makeUrl(@NonNull String path, @Nullable Map<String, String>... params) {
        return UrlHelper.makeUrl(path, params);
    }

    /**
     * Updates the strategies only after init; mEnable is stored either way, so a call made before
     * init still takes effect.
     */
    public synchronized void setEnable(boolean enable) {
        TrackerLogger.i(String.format("iktrack %s to send track!", enable ? "enable" : "disable"));
        if (isInitialized()) {
            if (mUnrealTimeSendStrategy != null) {
                mUnrealTimeSendStrategy.setEnable(enable);
            }
            if (mRealTimeSendStrategy != null) {
                mRealTimeSendStrategy.setEnable(enable);
            }
        }
        mEnable = enable;

    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Nullable
    public SendMonitor getSendMonitor() {
        return mSendMonitor;
    }


    //region sendTrackData
    public void sendTrackData(@NonNull Object bean) {
        if (!isInitialized()) {
            TrackerLogger.e(INITIALIZED_CHECK_TIP);
            return;
        }
        Class<?> clazz = bean.getClass();
        if (!clazz.isAnnotationPresent(Track.class)) {
            throw new IllegalArgumentException("对象没有标注@Track, 不能作为埋点发送");
        }
        Track track = clazz.getAnnotation(Track.class);
        if (track == null) {
            return;
        }
        sendTrackData(bean, mTrackerConfig.getBiz(), track.md_eid(), track.md_etype().getName(), track.isRealTime(), track.md_priority(), track.needMdPath());
    }

    /**
     * These defaults send in real time with Normal priority and with md_path on.
     */
    public void sendTrackData(@NonNull Object data, @NonNull String bid, @NonNull String eventType) {
        sendTrackData(data, bid, eventType, true);
    }

    public void sendTrackData(@NonNull Object data, @NonNull String bid, @NonNull String eventType, boolean realTime) {
        if (!isInitialized()) {
            TrackerLogger.e(INITIALIZED_CHECK_TIP);
            return;
        }
        // Fills in the config's biz as the project, with Normal priority and md_path on;
        // mTrackerConfig is read only after the init check.
        sendTrackData(data, mTrackerConfig.getBiz(), bid, eventType, realTime, TrackerPriority.Normal, true);
    }

    public void sendTrackData(@NonNull Object data, @NonNull String bid, @NonNull String eventType, boolean realTime, @NonNull final TrackerPriority priority, boolean needMdPath) {
        if (!isInitialized()) {
            TrackerLogger.e(INITIALIZED_CHECK_TIP);
            return;
        }
        sendTrackData(data, mTrackerConfig.getBiz(), bid, eventType, realTime, priority, needMdPath);
    }

    /**
     * This overload has no init check of its own; the overload it calls performs it.
     */
    public void sendTrackData(@NonNull Object data, @Nullable String project, @NonNull String bid, @NonNull String eventType, boolean realTime) {
        sendTrackData(data, project, bid, eventType, realTime, TrackerPriority.Normal, true);
    }

    public void sendTrackData(@NonNull Object data, @Nullable String project, @NonNull String bid, @NonNull String eventType, boolean realTime, @NonNull final TrackerPriority priority, boolean needMdPath) {
        if (!isInitialized()) {
            TrackerLogger.e(INITIALIZED_CHECK_TIP);
            return;
        }

        // A non-empty project is joined to the bid with "_"; for example, project "live" and bid
        // "enter" give "live_enter". A null or empty project leaves the bid unchanged.
        if (!TextUtils.isEmpty(project)) {
            bid = String.format("%s_%s", project, bid);
        }

        TrackerData trackerData = TrackerDataFactory.createTrackData(data, bid, eventType, needMdPath);
        // The factory may return null, and then the event is dropped with no error.
        if (trackerData == null) {
            return;
        }
        sendTrackData(new TrackerData[]{trackerData}, realTime, priority);
    }

    /**
     * Takes a one-element array built by the caller and passes a null third argument to the
     * strategy.
     */
    private void sendTrackData(@NonNull TrackerData[] data, boolean realTime, @NonNull TrackerPriority priority) {
        if (!isInitialized()) {
            TrackerLogger.e(INITIALIZED_CHECK_TIP);
            return;
        }

        // realTime only picks which strategy receives the events.
        if (realTime) {
            mRealTimeSendStrategy.send(data, priority, null);
        } else {
            mUnrealTimeSendStrategy.send(data, priority, null);
        }

    }
    //endregion
}
