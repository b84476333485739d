/*
 * Single entry point of the push library, used through INSTANCE. init() must run first. It stores
 * the application, the connection-state observer and the config, creates the notification channel
 * on Android O and later, runs PushSetup, creates a PushLoader when enabled, and initializes each
 * vendor plugin. Registration goes through getSmidAsync(): the smid arrives in a callback, an
 * invalid one aborts, and a valid one registers every plugin, by device for registerByDeviceId()
 * and by uid for registerWhenLogin(). The unregister methods undo each path, and the logout path
 * also detaches the PushLoader that login attached.
 */
package app.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.wellara.luban.comm.protocol.VendorPushPlugin;
import com.wellara.luban.comm.push.register.RegisterHelper;
import com.quavatro.ingkee.logger.IKLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.ResultListener;
import log.PushLog;
import androidx.annotation.NonNull;
import app.push.observer.PushConnStateObserver;
import app.push3.PushLoader;
import app.pushutil.PushUtils;
import setup.PushSetup;

/**
 * {@link PushFacade} 是推送库对外的门面类(单例)
 */
public class PushFacade {

    public static final String TAG = "PushFacade";

    public static final PushFacade INSTANCE = new PushFacade();

    public static PushFacade getInstance() {
        return INSTANCE;
    }

    /**
     * 推送插件
     */
    public List<VendorPushPlugin> vendorPlugins;
    /**
     * 监听接口列表
     */
    public List<PushReceiver> observers = new CopyOnWriteArrayList<>();
    /**
     * app相关的回调信息
     */
    public PushConfig pushConfig;
    public Application appContext;
    public PushConnStateObserver pushObserver;
    /**
     * 注册状态
     */
    public boolean registered = false;

    public PushLoader pushMsgObserver;


    /**
     * 初始化
     */
    public void init(Application application,
                     PushConnStateObserver pushObserver,
                     @NonNull PushConfig pushConfig) {
        PushLog.info(TAG, "init :" + pushConfig);
        this.appContext = application;
        this.pushObserver = pushObserver;
        this.pushConfig = pushConfig;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                pushConfig.createNotificationChannel(manager);
            }
        }
        PushSetup.init(appContext);
        // 只有开启推送且存在LuBanCommManager时才创建消息监听
        if (pushConfig.isOpenInkePush()) {
            if (pushObserver != null) {
                pushMsgObserver = new PushLoader(application);
            }
        }

        // An unmodifiable view of the config's list: plugins cannot be added through
        // vendorPlugins, but changes made to the config's own list are still seen.
        vendorPlugins = Collections.unmodifiableList(pushConfig.getVendorPushPlugins());
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.initialize(application);
        }
    }

    /**
     * 设置是否开启日志
     *
     * @param enable true or false
     */
    public void setLogEnabled(boolean enable) {
        PushLog.setEnabled(enable);
    }

    public List<PushReceiver> getObservers() {
        return observers;
    }

    public PushConfig getPushConfig() {
        return pushConfig;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * 添加监听器
     */
    public void addObserver(@NonNull PushReceiver observer) {
        observers.add(observer);
    }

    /**
     * 移除监听器
     */
    public void removeObserver(@NonNull PushReceiver observer) {
        observers.remove(observer);
    }

    /**
     * 注册推送
     */
    public void registerByDeviceId() {
        // The only method here that checks for a missing init(); the other register and unregister
        // methods read pushConfig, vendorPlugins and appContext directly, so they require init()
        // to have run.
        if (getPushConfig() == null) {
            IKLog.e(TAG, "registerByDeviceId getPushConfig() is null, please int sdk first");
            return;
        }
        PushLog.info(TAG, "registerByDeviceId");
        // Registration continues in realRegisterByDeviceId() when the config delivers the smid.
        getPushConfig().getSmidAsync(this::realRegisterByDeviceId);
    }

    /**
     * 取消推送注册
     */
    public void unRegisterByDeviceId() {
        PushLog.info(TAG, "unRegisterByDeviceId");
        // The flag is cleared before the plugins and RegisterHelper are called, so isRegistered()
        // is false even while unregistration is still in progress.
        registered = false;
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.unregister(appContext);
        }
        RegisterHelper.unRegisterDevice(appContext);
    }

    /**
     * 登录之后可以注册
     *
     * @param uid 用户id
     */
    public void registerWhenLogin(long uid) {
        PushLog.info(TAG, "registerWhenLogin uid:" + uid);
        // The uid is captured in the lambda so the async smid callback can pass both values on.
        getPushConfig().getSmidAsync(smid -> realRegisterWhenLogin(uid, smid));
    }

    /**
     * 登出时的反注册
     *
     * @param uid 用户id
     */
    public void unRegisterWhenLogout(long uid) {
        PushLog.info(TAG, "unRegisterWhenLogout" + uid);
        if (pushObserver != null) {
            if (pushMsgObserver != null) {
                pushObserver.removeObserver(pushMsgObserver);
            }
        }
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.unregisterWithUid(appContext, uid);
        }
        RegisterHelper.unRegisterByUid(appContext, uid);
    }

    private void realRegisterWhenLogin(long uid, String smid) {
        // An invalid smid stops here, before the PushLoader is attached or any plugin is
        // registered.
        if (PushUtils.isInvalidId(smid)) {
            IKLog.e(TAG, "realRegisterWhenLogin，smid 非法，注册失败，smid = " + smid);
            return;
        }
        PushLog.info(TAG, "realRegisterWhenLogin uid:" + uid + ",  smid: " + smid);
        if (pushObserver != null) {
            if (pushMsgObserver != null) {
                pushObserver.addObserver(pushMsgObserver);
            }
        }
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.registerWithUid(appContext, uid);
        }
    }

    private void realRegisterByDeviceId(String smid) {
        if (PushUtils.isInvalidId(smid)) {
            IKLog.e(TAG, "realRegisterByDeviceId，smid 非法，注册失败，smid = " + smid);
            return;
        }
        PushLog.info(TAG, "realRegisterByDeviceId, smid: " + smid);
        // The flag is set before the plugins are called, as soon as the smid is valid.
        registered = true;
        for (VendorPushPlugin plugin : vendorPlugins) {
            plugin.register(appContext);
        }
    }

    /**
     * 获取持有的Context对象
     */
    public Context getContext() {
        return appContext;
    }


    /**
     * App相关推送配置
     */
    public interface PushConfig {
        @NonNull
        List<VendorPushPlugin> getVendorPushPlugins();

        /**
         * 获取推送注册url
         */
        String getRegisterUrl();

        /**
         * 获取当前设备的注册url
         */
        String getDeviceRegisterUrl();

        /**
         * 创建通知渠道
         */
        void createNotificationChannel(@NonNull NotificationManager notificationManager);

        /**
         * 获取smid
         */
        String getSmid();

        /**
         * 异步获取smid
         */
        void getSmidAsync(@NonNull ResultListener<String> smidConsumer);

        /**
         * 获取AppId
         */
        String getAppId();

        Map<String, String> getAtomMap();

        /**
         * 是否开启该推送，开启后才会创建推送消息监听
         *
         * @return true 开启 false 关闭
         */
        boolean isOpenInkePush();
    }

}
