/*
 * In the main process only, sets up logging, creates the Flutter engine and caches it for
 * MainActivity, starts the SDK and registers push listening. Other processes of the app skip all
 * of this.
 */
package com.ralmevia.funshop;

import com.wellara.luban.comm.api.LuBanComm;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;

import io.flutter.app.FlutterApplication;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import app.pushutil.PushUtils;
import sdk.startup.SdkInitializer;
import app.push.core.PushListenerManager;

public class MainApplication extends FlutterApplication {

    public static final String TAG = "MainApplication";

    /**
     * initialize the IKLog
     */
    private void initIkLog(){
        IKLogConfig cfg = new IKLogConfig();
        cfg.bizName = "FUNSHOP";
        cfg.namePreFix = "FUNSHOP";
        cfg.showLog = true;
        cfg.logLevel = 2;
        // Log files go under the app's private files directory.
        cfg.logPath = getFilesDir() + "/funshop_log";
        IKLog.init(this, cfg, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        boolean isMainProcess = PushUtils.isMainProcess(this);
        // The engine and the SDKs exist only in the main process, so code in other processes must
        // not expect them.
        if (isMainProcess) {

            // initialize the ik log
            initIkLog();

            // create the flutter engine and cache it
            FlutterEngine flutterEngine = new FlutterEngine(this);
            // This key must match the one MainActivity looks up, or the activity gets no cached
            // engine.
            FlutterEngineCache.getInstance().put("cache_engine", flutterEngine);

            SdkInitializer.getInstance().init(this);

            PushListenerManager.getInstance().registerListener();

            // set the debug mode of the LuBan
            LuBanComm.getInstance().setDebug(true);
        }
    }
}
