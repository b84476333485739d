/*
 * Runs automatic event tracking as one process-wide instance. initAutoTrack wires up a behavior
 * monitor. Its page-open, page-close, click and background/foreground callbacks become screen-in,
 * screen-leave, click, app_start and app_end records, which go to Trackers with the configured biz
 * string. A config fetched from configUrl fills a set of regexes that filter page and click events
 * by name or path, and until that set arrives every such event passes. Heartbeats are sent once a
 * minute from a Timer, on each atom change, on every background/foreground switch, and when
 * refreshAutoTrackConfig sees a new uid. sendFragmentTrackData, sendTrackData and getXpath return
 * early until initFlag is set, which happens as the last step of initAutoTrack.
 */
package com.quavatro.ingkee.autotrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.autotrack.model.AutoTrackConfigModel;
import com.quavatro.ingkee.autotrack.model.TrackAppClick;
import com.quavatro.ingkee.autotrack.model.TrackAppEnd;
import com.quavatro.ingkee.autotrack.model.TrackAppStart;
import com.quavatro.ingkee.autotrack.model.TrackAppViewScreenIn;
import com.quavatro.ingkee.autotrack.model.TrackAppViewScreenLeave;
import com.quavatro.ingkee.autotrack.model.TrackHeartBeat;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.biz.BehaviorInfoManager;
import com.quavatro.ingkee.autotrack.monitor.biz.XPathFinder;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;
import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;
import com.quavatro.ingkee.autotrack.utils.AppUtils;
import com.quavatro.ingkee.autotrack.utils.AtomChangObserver;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.autotrack.utils.CpuUtils;
import com.quavatro.ingkee.autotrack.utils.MainThreadUtils;
import com.quavatro.ingkee.tracker.TrackerAtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import k.Initializer;
import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe 自动埋点管理类
 */
public class AutoTrackManager {

    public static final String TAG = "AutoTrackManager";

    /**
     * Created eagerly and returned by getInstance. The listeners below call the upload filter
     * through it.
     */
    public static final AutoTrackManager sInstance = new AutoTrackManager();

    public BehaviorMonitor mBehaviorMonitor;

    public AutoTrackConfig mAutoTrackConfig;

    /**
     * Written as the last step of initAutoTrack and volatile, so a thread that reads it as true
     * also sees the fields set before it.
     */
    public volatile boolean initFlag = false;

    /**
     * Holds the application context rather than the caller's. refreshAutoTrackConfig uses it to
     * run init when a config arrives before initialization.
     */
    public volatile Context mContext;

    public SharedPreferences mSharedPreferences;

    /**
     * Last uid seen by refreshAutoTrackConfig. Because it starts empty, the first refresh after
     * init with a non-empty uid sends a heartbeat.
     */
    public String mUid = "";

    /* app 安装后是否首次启动*/
    public boolean isFirstInstall = true;

    /* 是否冷启动*/
    public boolean isColdLauncher = true;

    /**
     * Regex whitelist from the fetched config. Null means no config has arrived yet and lets every
     * page and click through, while an empty set blocks them all.
     */
    public HashSet<String> mAutoTracks;

    public String userAgent = "";

    // 心跳定时器
    public Timer mHeartBeatTimer;

    public static AutoTrackManager getInstance() {
        return sInstance;
    }

    /**
     * Resolves the user agent sent with heartbeats. In the main process it reads the default
     * string from a temporary WebView, then falls back to the http.agent system property, and
     * finally to an empty string, so userAgent is never left null. It builds a WebView, so it must
     * run on the UI thread, which is why initAutoTrack posts it there.
     */
    @Initializer
    private void initUa(@NonNull Context cx) {
        if (AppUtils.isMainProcess(cx)) {
            try {
                WebView webview = new WebView(cx.getApplicationContext());
                WebSettings webSettings = webview.getSettings();
                if (webSettings != null) {
                    userAgent = webSettings.getUserAgentString();
                }
                // The WebView is needed only for its settings, so it is destroyed at once. Any
                // failure here leaves userAgent empty for the fallbacks below.
                webview.destroy();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }
        if (userAgent == null) {
            userAgent = "";
        }
    }

    /**
     * 初始化
     */
    public synchronized void initAutoTrack(Context context, AutoTrackConfig autoTrackConfig) {
        // Null arguments and repeated calls are ignored. Because the method is synchronized, two
        // racing callers cannot both pass the initFlag check.
        if (context == null || autoTrackConfig == null) {
            return;
        }
        if (initFlag) {
            AutoTrackLogger.w("You have initialized ikautotrack!");
            return;
        }
        mContext = context.getApplicationContext();
        mAutoTrackConfig = autoTrackConfig;

        AutoTrackLogger.i("init config : " + autoTrackConfig.toString());

        // The stored first_install value defaults to true, so a fresh install reports first_start
        // 1 on its first start record.
        mSharedPreferences = mContext.getSharedPreferences("autotrack", Context.MODE_PRIVATE);
        isFirstInstall = mSharedPreferences.getBoolean("first_install", true);

        AutoTrackConstants.isDebug = mAutoTrackConfig.debuggable;

        mBehaviorMonitor = new NewBehaviorMonitorImpl();

        // 初始化完毕后，若不在后台则发送一条启动埋点
        if (!ActivityHelper.getInstance().isBackground()) {
            sendStartTrack();
        }
        // Order matters here. mBehaviorMonitor must exist before startBehaviorMonitor, and events
        // that arrive before the config fetch replies still meet a null whitelist and pass.
        startBehaviorMonitor();
        startBehaviorConfig();
        // Building the WebView needs the UI thread. The heartbeat timer starts after initUa in the
        // same task, so its first heartbeat, sent immediately, already carries the user agent.
        MainThreadUtils.runOnUiThread(() -> {
            initUa(context);
            startHeartBeat();
        });
        // Set only after every step above has run, so an exception during setup leaves the manager
        // uninitialized and a later call can try again.
        initFlag = true;
    }

    /**
     * 刷新自动埋点配置，未初始化时用其初始化；uid 变化时发送一次心跳
     *
     * @param autoTrackConfig 自动埋点配置信息
     */
    public void refreshAutoTrackConfig(AutoTrackConfig autoTrackConfig) {
        // The config is stored before the init check, so initAutoTrack below receives this same
        // config. A null config keeps the one in use.
        if (autoTrackConfig != null) {
            mAutoTrackConfig = autoTrackConfig;
        }
        AutoTrackLogger.i("refresh config : " + autoTrackConfig);
        /**
         * 如果在没初始化的时机 拿到配置
         */
        if (!initFlag) {
            // Without a context from an earlier init call there is nothing to initialize with, so
            // the config simply waits in mAutoTrackConfig.
            if (mContext != null) {
                initAutoTrack(mContext, mAutoTrackConfig);
            }
        }
        // Runs only when a config was actually passed in and init has completed. It compares the
        // tracker's current uid with the last one seen.
        if (initFlag && null != autoTrackConfig) {
            TrackerConfig config = Trackers.getInstance().getTrackerConfig();
            String currentUid = "";
            if (null != config) {
                currentUid = config.getUid();
            }
            // For example, if mUid is empty and the tracker now reports 1001, one heartbeat with
            // only its time set is sent and mUid becomes 1001. Later refreshes with the same uid
            // send nothing.
            if (!TextUtils.equals(mUid, currentUid)) {
                TrackHeartBeat mode = new TrackHeartBeat();
                mode.time = String.valueOf(System.currentTimeMillis());
                //uid 变化了就发送一次
                String biz = !TextUtils.isEmpty(mAutoTrackConfig.biz) ? mAutoTrackConfig.biz : "";
                Trackers.getInstance().sendTrackData(mode, biz, "app_heartbeat", "batch", true);
                mUid = currentUid;
            }
        }
    }

    /**
     * Decides whether an event name passes the whitelist. A null set passes everything and an
     * empty set passes nothing. Otherwise the name passes as soon as any regex fully matches it.
     */
    private boolean autoTrackUpload(String eventKey) {
        boolean result = false;
        if (mAutoTracks == null) {
            result = true;
        } else if (!mAutoTracks.isEmpty()) {
            for (String regex : mAutoTracks) {
                if (matchViewOrPage(regex, eventKey)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses matches(), so the regex must cover the whole string: Main.* accepts MainActivity, but
     * Activity does not. The pattern is compiled on every call, and a malformed regex throws
     * PatternSyntaxException out to the caller. An empty or null name never matches.
     */
    private boolean matchViewOrPage(String regex, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    /**
     * 启动行为监控
     */
    private void startBehaviorMonitor() {
        if (mBehaviorMonitor == null) {
            AutoTrackLogger.e("BehaviorMonitor has not been inited!");
            return;
        } else {
            AutoTrackLogger.i("startBehaviorMonitor");
        }
        // Registers five listeners. Behavior changes are ignored, and each of the other four turns
        // its callback into a track record.
        mBehaviorMonitor.startMonitor(new BehaviorMonitor.BehaviorListener() {
            @Override
            public void onBehaviorChange(BehaviorModel behaviorModel) {

            }
        }, new BehaviorMonitor.PageOpenListener() {
            @Override
            public void onPageOpenEvent(PageModel pageModel, PageModel pageModelPrevious) {
                // The page name is checked against the whitelist before any record is built.
                if (pageModel == null || !AutoTrackManager.getInstance().autoTrackUpload(pageModel.pageName)) {
                    return;
                }
                TrackAppViewScreenIn mode = new TrackAppViewScreenIn();
                if (null != pageModel) {
                    AutoTrackLogger.d("open page name : " + pageModel.pageName);
                    AutoTrackLogger.d("open page time : " + pageModel.startTime);
                    mode.screen_name = pageModel.pageName;
                    mode.screen_time = String.valueOf(pageModel.startTime);
                } else {
                    AutoTrackLogger.e("impossible");
                    mode.screen_name = "unknown";
                    mode.screen_time = "0";
                }
                // With no previous page, the screen is recorded as opened from the launcher with
                // time 0.
                if (null != pageModelPrevious) {
                    AutoTrackLogger.d("refer page name : " + pageModelPrevious.pageName);
                    AutoTrackLogger.d("refer page time : " + pageModelPrevious.startTime);
                    mode.last_screen_name = pageModelPrevious.pageName;
                    mode.last_screen_time = String.valueOf(pageModelPrevious.startTime);
                } else {
                    AutoTrackLogger.d("refer page name : " + "Launcher");
                    AutoTrackLogger.d("refer page time : " + "unknown");
                    mode.last_screen_name = "Launcher";
                    mode.last_screen_time = "0";
                }
                AutoTrackLogger.i(TAG, "onPageOpenEvent:" + mode);
                // mAutoTrackConfig is read when the event fires, so a refreshed config changes the
                // biz of all later events.
                String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                Trackers.getInstance().sendTrackData(mode, biz, "app_view_screen_in", "batch", true);
            }
        }, new BehaviorMonitor.PageCloseListener() {
            @Override
            public void onPageCloseEvent(PageModel pageModel) {
                if (pageModel == null || !AutoTrackManager.getInstance().autoTrackUpload(pageModel.pageName)) {
                    return;
                }
                TrackAppViewScreenLeave mode = new TrackAppViewScreenLeave();
                mode.screen_name = pageModel.pageName;
                // Only the end time goes into the record. stayTime is logged but not sent.
                mode.leave_screen_time = String.valueOf(pageModel.endTime);
                AutoTrackLogger.d("close page name : " + pageModel.pageName);
                AutoTrackLogger.d("close page time : " + pageModel.endTime);
                AutoTrackLogger.d("stay page time : " + pageModel.stayTime);
                Log.e(TAG, "onPageCloseEvent:" + mode);
                String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                Trackers.getInstance().sendTrackData(mode, biz, "app_view_screen_leave", "batch", true);
            }

        }, new BehaviorMonitor.ClickEventListener() {
            @Override
            public void onClickEvent(ClickModel clickModel, int eventType) {
                if (clickModel != null) {
                    AutoTrackLogger.d("user click time : " + clickModel.clickTime);
                    AutoTrackLogger.d("user click view : " + clickModel.simplePath);
                }
                /**
                 * 1.如果是undefine 则跳过
                 * 2.是否在自动上传白名单
                 */
                if (clickModel == null || !AutoTrackManager.getInstance().autoTrackUpload(clickModel.simplePath)) {
                    return;
                }
                TrackAppClick mode = new TrackAppClick();
                // The screen name comes from the monitor's current page, so it stays unset when no
                // page is known.
                if (null != mBehaviorMonitor) {
                    PageModel pageModel = mBehaviorMonitor.getPageInfo();
                    if (null != pageModel) {
                        mode.screen_name = pageModel.pageName;
                    }
                }
                mode.xpath = clickModel.simplePath;
                mode.key_id = "";

                TrackerConfig config = Trackers.getInstance().getTrackerConfig();
                // The retry interval decides how the click is passed on. With both configs present
                // and an interval above 0, the last argument is false. Otherwise it is true, as
                // for every other event here. The default of 10 applies only when there is no
                // tracker config.
                int retryInterval = 10;//默认10
                if (null != config) {
                    retryInterval = config.getRetryInterval();
                }
                Log.d(TAG, "onClickEvent:" + mode);
                String biz = mAutoTrackConfig != null && !TextUtils.isEmpty(mAutoTrackConfig.biz) ? mAutoTrackConfig.biz : "";
                if (mAutoTrackConfig != null && retryInterval > 0) {
                    Trackers.getInstance().sendTrackData(mode, biz, "app_click", "batch", false);
                } else {
                    Trackers.getInstance().sendTrackData(mode, biz, "app_click", "batch", true);
                }
            }
        }, new BehaviorMonitor.AppBackgroundListener() {
            @Override
            public void onAppBackground(boolean isBackground) {
                // Going to the background sends app_end with the current time. Coming back sends
                // app_start, which is warm because the first start already cleared isColdLauncher.
                // In either case a heartbeat follows.
                if (isBackground) {
                    AutoTrackLogger.i("onAppBackground");
                    TrackAppEnd mode = new TrackAppEnd();
                    mode.end_time = String.valueOf(System.currentTimeMillis());
                    String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
                    Trackers.getInstance().sendTrackData(mode, biz, "app_end", "batch", true);
                } else {
                    AutoTrackLogger.i("onAppForeground");
                    sendStartTrack();
                }
                sendHeartBeat();
            }
        });
    }

    /**
     * 启动config拉取
     */
    private void startBehaviorConfig() {
        AutoTrackLogger.i("startBehaviorConfig");
        // Without a configUrl no fetch happens and mAutoTracks stays null, so every page and click
        // event keeps passing.
        AutoTrackConfig trackConfig = AutoTrackManager.getInstance().getAutoTrackConfig();
        if (trackConfig == null || TextUtils.isEmpty(trackConfig.configUrl)) {
            return;
        }
        BaseRequest request = new BaseRequest();
        // The request URL is configUrl with the tracker's atom parameters added by makeUrl.
        request.reqUrl = Trackers.getInstance().makeUrl(trackConfig.configUrl, TrackerAtomManager.getInstance().getAtomMap());
        request.reqType = IKNetworkManager.REQ_TYPE.GET;
        BaseResponse<AutoTrackConfigModel> response = new BaseResponse<>(AutoTrackConfigModel.class);
        IKNetworkManager.getInstance().getAsyncHttp(request, response, new IKNetworkManager.NetworkCallback<AutoTrackConfigModel>() {

            @Override
            public void onFailure(int errorCode) {
                // A failed fetch leaves mAutoTracks as it was.
                AutoTrackLogger.e("get onFailure " + errorCode);
            }

            @Override
            public void onSuccess(AutoTrackConfigModel model) {
                if (model != null && model.upload_event != null) {
                    // A new set replaces the old one as a whole. A reply without upload_event
                    // keeps the previous set, or null if none was ever fetched.
                    mAutoTracks = new HashSet<>();
                    for (String path : model.upload_event) {
                        mAutoTracks.add(path);
                        AutoTrackLogger.d("add path " + path);
                    }
                }
                if (model != null)
                    AutoTrackLogger.d("get onSuccess " + model.error_msg + " " + model.dm_error);
            }
        });
    }

    /**
     * 给外层埋点用的，比如fragment、dialog等
     */
    public void sendFragmentTrackData(Object customObject) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return;
        }
        // The screen name is the class string, e.g. "class com.x.MyFragment", and the time is
        // fixed at "0". The event is sent as a page-open event.
        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        TrackAppViewScreenIn mode = new TrackAppViewScreenIn();
        mode.screen_name = customObject.getClass().toString();
        mode.screen_time = "0";
        // The previous screen is the page that the behavior manager holds as current. When there
        // is none, the last_screen fields are left unset.
        BehaviorModel behaviorModel = BehaviorInfoManager.getInstance().getCurBehaviorModel();
        if (null != behaviorModel && null != behaviorModel.pageModel) {
            mode.last_screen_name = behaviorModel.pageModel.pageName;
            mode.last_screen_time = "0";
        }
        AutoTrackLogger.i(TAG, "sendFragmentTrackData:");
        Trackers.getInstance().sendTrackData(mode, biz, "app_view_screen_in", "batch", true);
    }

    /**
     * Overload that passes true for sendNow.
     */
    public void sendTrackData(Object data, String appid, String tag) {
        sendTrackData(data, appid, tag, true);
    }

    /**
     * After init, the arguments go to Trackers unchanged. Before init, the data is dropped and an
     * error is logged.
     */
    public void sendTrackData(Object data, String appid, String tag, boolean sendNow) {
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return;
        }
        Trackers.getInstance().sendTrackData(data, appid, tag, sendNow);
    }

    /**
     * Builds the app_start record. It is called at init when the app is in the foreground, and
     * again on each return from the background.
     */
    private void sendStartTrack() {
        // 发送一条启动埋点
        TrackAppStart mode = new TrackAppStart();
        mode.start_time = String.valueOf(System.currentTimeMillis());
        // 标识app安装后第一次启动, 0代表否, 1代表是
        if (isFirstInstall) {
            mode.first_start = "1";
            // The flag flips only when preferences exist. commit() writes false to storage before
            // returning, so later processes read first_install as false.
            if (null != mSharedPreferences) {
                isFirstInstall = false;
                mSharedPreferences.edit().putBoolean("first_install", isFirstInstall).commit();
            }
        } else {
            mode.first_start = "0";
        }
        // Only the first start in this process is cold. mod is 0 once, then 1 for every later
        // return to the foreground.
        if (isColdLauncher) {
            mode.mod = "0";  //0 for cold launch
            isColdLauncher = false;
        } else {
            mode.mod = "1";  //1 for warm launch
        }

        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        Trackers.getInstance().sendTrackData(mode, biz, "app_start", "batch", true);
    }

    /**
     * 获取AutoTrackConfig
     *
     * @return AutoTrackConfig
     */
    public AutoTrackConfig getAutoTrackConfig() {
        return mAutoTrackConfig;
    }

    public BehaviorMonitor getBehaviorMonitor() {
        return mBehaviorMonitor;
    }

    /**
     * 获取XPath. XPath一般在用户点击时获取.
     *
     * @param target 点击控件
     * @return action 点击路径
     */
    public String getXpath(View target) {
        // Before init, returns an empty string instead of walking the view tree.
        if (!initFlag) {
            AutoTrackLogger.e("you should init AtuoTrack first!");
            return "";
        }
        return XPathFinder.getXpath(target);
    }

    public Context getContext() {
        return mContext;
    }

    /***
     * 获取全局source_info
     * @return source_info,转换成json后再base64编码
     */
    public String getSourceInfo() {
        // Builds a JSON object with appid, uid when a tracker config exists, and the current page
        // name and start time, or unknown and 0 when no page is known. It then Base64-encodes the
        // text. On a JSONException the result stays empty before encoding.
        if (null == mAutoTrackConfig) {
            return "";
        }
        String result = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", mAutoTrackConfig.appid);
            TrackerConfig config = Trackers.getInstance().getTrackerConfig();
            if (null != config) {
                String uid = config.getUid();
                jsonObject.put("uid", uid);
            }
            if (null != mBehaviorMonitor) {
                PageModel pageModel = mBehaviorMonitor.getPageInfo();
                if (null != pageModel) {
                    jsonObject.put("page", pageModel.pageName);
                    jsonObject.put("time", String.valueOf(pageModel.startTime));
                } else {
                    jsonObject.put("page", "unknown");
                    jsonObject.put("time", "0");
                }
            } else {
                jsonObject.put("page", "unknown");
                jsonObject.put("time", "0");
            }
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoTrackLogger.i("source_info : " + result);
        return paramBase64(result);
    }

    private String paramBase64(String paramString) {
        // NO_WRAP leaves out line breaks in the output. getBytes() uses the platform default
        // charset.
        return Base64.encodeToString(paramString.getBytes(), Base64.NO_WRAP);
    }

    private void startHeartBeat() {
        // A second call keeps the existing timer and registers no extra atom listener.
        if (mHeartBeatTimer != null) {
            AutoTrackLogger.e("HeartBeat already started!");
            return;
        }
        // Any atom change also sends a heartbeat, outside the timer's schedule.
        AtomManager.getInstance().addListener(new AtomChangObserver(() -> {
            sendHeartBeat();
        }));
        mHeartBeatTimer = new Timer();
        // Runs first with a delay of 0, then every 60000 ms, once a minute, on the Timer's own
        // background thread.
        mHeartBeatTimer.schedule(new TimerTask() {
            public void run() {
                sendHeartBeat();
            }
        }, 0L, 60000L);
    }

    /**
     * Builds a heartbeat with the current time, the cached user agent, and is64bit as 1 or 0. It
     * is called from the timer thread, from the atom listener and from background switches.
     */
    public void sendHeartBeat() {
        TrackHeartBeat mode = new TrackHeartBeat();
        mode.time = String.valueOf(System.currentTimeMillis());
        mode.user_agent = userAgent;
        mode.is64bit = CpuUtils.is64bitCPU() ? "1" : "0";
        String biz = TextUtils.isEmpty(mAutoTrackConfig.biz) ? "" : mAutoTrackConfig.biz;
        Trackers.getInstance().sendTrackData(mode, biz, "app_heartbeat", "batch", true);
    }

}
