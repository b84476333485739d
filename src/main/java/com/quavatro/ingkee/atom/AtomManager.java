/*
 * Collects device, network and caller-supplied identifiers into one shared AtomModel held by a
 * single AtomManager instance. Callers fill a chained AtomConfigBuilder whose apply() copies only
 * its non-null fields into the model, and the manager uses the same path for values it discovers
 * itself. Calls must run in order: initWithoutSzlm (or init/initWithUid) sets the context and
 * preferences first, and initSmidAndOaid then reads hardware and network ids and starts background
 * timers. Those timers query the external Main SDK until a smid and an oaid are cached in
 * preferences. Registered AtomListener objects are told when the uid changes and when a smid or an
 * oaid becomes available.
 */
package com.quavatro.ingkee.atom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import cn.shuzilm.core.Listener;
import cn.shuzilm.core.Main;

import com.quavatro.ingkee.logger.IKLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import atom.meta.AtomMeta;

import util.ByteEncoder;
import util.NetworkState;
import util.ProxyResolver;
import util.DebugMode;
import util.ValueEncoder;

/**
 * atom 设置相关信息管理类
 */
public class AtomManager {
    /**
     * Returned in place of any identifier that cannot be read, so the device getters and
     * getWifiInfo never hand back null.
     */
    public static final String EMPTY = "";
    @SuppressLint("StaticFieldLeak")
    public static final AtomManager instance = new AtomManager();
    /**
     * TAG
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final String TAG = "AtomManager";
    /**
     * The one model that every config apply, metadata load and device lookup writes into.
     * getAtomModel exposes it to readers.
     */
    public final AtomModel atomModel = new AtomModel();
    /**
     * A non-null value marks the manager as initialized. Both init entry points return early when
     * it is already set, and the device getters need it.
     */
    public Context context;
    /**
     * Separate from context. It guards initSmidAndOaid so that the timers, the network receiver
     * and the Main SDK setup happen at most once.
     */
    public boolean initialized;
    /**
     * Copy-on-write, so the timer threads and SDK callbacks can iterate it while other threads add
     * or remove listeners.
     */
    @NonNull
    public final CopyOnWriteArrayList<AtomListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Checked on each getImsi call. Because fillDeviceIds only fills empty fields, turning this
     * off after a value has been read does not clear it.
     */
    public boolean imsiEnabled = true;
    public boolean imeiEnabled = true;
    /**
     * The "atom_sp" private preferences, created in initWithoutSzlm. They cache "smid" and "oaid"
     * across launches and are read by the polling timers.
     */
    public SharedPreferences prefs;

    //<editor-fold desc="Config Builder">
    public static class AtomConfigBuilder {
        /**
         * Every field starts null, and applyConfig copies a field only when it is non-null, so one
         * builder can update a subset of the model without erasing the rest. Entries added here
         * are merged into the model's extras and never replace the whole map.
         */
        public final Map<String, String> extras = new HashMap<>();
        public String[] userIds;
        public String clientVersion;
        public String countryCode;
        public String languageCode;
        public String deviceId;
        public String vvVersion;
        public String smid;
        public String logId;
        public String cpu;
        public String ram;
        public String ndId;
        public String protocol;
        public String sourceInfo;
        public String oaid;
        public String atid;
        public String ongd;
        public String ikToken;

        public String lcaCoun;
        public String lcaLang;


        @NonNull
        public AtomConfigBuilder setIkToken(@NonNull String ikToken) {
            this.ikToken = ikToken;
            return this;
        }

        public String getIkToken() {
            return ikToken;
        }

        public String getAtid() {
            return atid;
        }

        /**
         * set Atid
         *
         * @param atid Atid
         */
        @NonNull
        public AtomConfigBuilder setAtid(int atid) {
            // The int is turned into its decimal string before digesting, so setAtid(5) digests
            // "5", while setAtid(5.0) digests "5.0" and yields a different value.
            return setAtid(String.valueOf(atid));
        }

        /**
         * set Atid
         *
         * @param atid Atid
         */
        @NonNull
        public AtomConfigBuilder setAtid(double atid) {
            return setAtid(String.valueOf(atid));
        }

        /**
         * set Atid
         *
         * @param atid Atid
         */
        @NonNull
        public AtomConfigBuilder setAtid(@NonNull String atid) {
            // The stored value is the upper-cased digest, not the input. If the digest comes back
            // empty, the previous atid is kept.
            String atidStr = ValueEncoder.digest(atid);
            if (!TextUtils.isEmpty(atidStr)) {
                this.atid = atidStr.toUpperCase();
            }
            return this;
        }

        @NonNull
        public AtomConfigBuilder setLcaCoun(@NonNull String lcaCoun) {
            this.lcaCoun = lcaCoun;
            return this;
        }

        public String getLcaCoun() {
            return lcaCoun;
        }

        @NonNull
        public AtomConfigBuilder setLcaLang(@NonNull String lcaLang) {
            this.lcaLang = lcaLang;
            return this;
        }

        public String getLcaLang() {
            return lcaLang;
        }

        public String getOngd() {
            return ongd;
        }

        /**
         * @param ongd ONGD
         */
        @NonNull
        public AtomConfigBuilder setOngd(@NonNull String ongd) {
            // Works the same way as setAtid: digest, then upper-case, and an empty digest leaves
            // the field unchanged.
            String ongdStr = ValueEncoder.digest(ongd);
            if (!TextUtils.isEmpty(ongdStr)) {
                this.ongd = ongdStr.toUpperCase();
            }
            return this;
        }

        /**
         * @param ongd ONGD
         */
        @NonNull
        public AtomConfigBuilder setOngd(int ongd) {
            return setOngd(String.valueOf(ongd));
        }

        /**
         * @param ongd ONGD
         */
        @NonNull
        public AtomConfigBuilder setOngd(double ongd) {
            return setOngd(String.valueOf(ongd));
        }

        /**
         * @param oaid OAID
         */
        @Deprecated
        @NonNull
        public AtomConfigBuilder setOaid(@NonNull String oaid) {
            this.oaid = oaid;
            return this;
        }

        public String getOaid() {
            return oaid;
        }

        /**
         * 协议号
         */
        @NonNull
        public AtomConfigBuilder setProtocol(@NonNull String protocol) {
            this.protocol = protocol;
            return this;
        }

        public String getProtocol() {
            return protocol;
        }

        /**
         * @param ram
         */
        @NonNull
        public AtomConfigBuilder setRam(@NonNull String ram) {
            this.ram = ram;
            return this;
        }

        public String getRam() {
            return ram;
        }

        /**
         * @param smid smid
         */
        @Deprecated
        @NonNull
        public AtomConfigBuilder setSmid(@NonNull String smid) {
            this.smid = smid;
            return this;
        }

        public String getSmid() {
            return smid;
        }

        /**
         * @param sourceInfo
         */
        @NonNull
        public AtomConfigBuilder setSourceInfo(@NonNull String sourceInfo) {
            this.sourceInfo = sourceInfo;
            return this;
        }

        public String getSourceInfo() {
            return sourceInfo;
        }

        /**
         * 用户信息 id
         *
         * @param defaultId
         * @param rtcId
         */
        @NonNull
        public AtomConfigBuilder setUserIds(@NonNull String defaultId, @NonNull String rtcId) {
            // Always stores exactly two entries. applyConfig relies on index 0 as the uid it
            // compares against the old one to decide whether to notify listeners.
            this.userIds = new String[]{defaultId, rtcId};
            return this;
        }

        public String[] getUserIds() {
            return userIds;
        }

        /**
         * 设备id
         *
         * @param deviceId
         */
        @NonNull
        public AtomConfigBuilder setDeviceId(@NonNull String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public String getDeviceId() {
            return deviceId;
        }

        /**
         * @param countryCode 国家码
         * @return this 便于链式调用
         */
        @Deprecated
        @NonNull
        public AtomConfigBuilder setCountryCode(@NonNull String countryCode) {
            this.countryCode = countryCode;
            return this;
        }


        public String getCountryCode() {
            return countryCode;
        }

        /**
         * 客户端版本号
         *
         * @param clientVersion 客户端版本号
         * @return this 便于链式调用
         */
        @Deprecated
        @NonNull
        public AtomConfigBuilder setClientVersion(@NonNull String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public String getClientVersion() {
            return clientVersion;
        }


        /**
         * @param languageCode 语言码
         * @return this 便于链式调用
         */
        @Deprecated
        @NonNull
        public AtomConfigBuilder setLanguageCode(@NonNull String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public String getLanguageCode() {
            return languageCode;
        }

        /**
         * @param vvVersion
         * @return this 便于链式调用
         */
        @NonNull
        public AtomConfigBuilder setVvVersion(@NonNull String vvVersion) {
            this.vvVersion = vvVersion;
            return this;
        }

        public String getVvVersion() {
            return vvVersion;
        }

        @NonNull
        public AtomConfigBuilder setLogId(@NonNull String logId) {
            this.logId = logId;
            return this;
        }

        public String getLogId() {
            return logId;
        }

        @NonNull
        public AtomConfigBuilder setCpu(@NonNull String cpu) {
            this.cpu = cpu;
            return this;
        }

        public String getCpu() {
            return cpu;
        }

        @NonNull
        public AtomConfigBuilder setNdId(@NonNull String ndId) {
            this.ndId = ndId;
            return this;
        }

        public String getNdId() {
            return ndId;
        }

        @NonNull
        public AtomConfigBuilder putExtra(@NonNull String key, @NonNull String value) {
            this.extras.put(key, value);
            return this;
        }

        public Map<String, String> getExtras() {
            return extras;
        }


        public void apply() {
            // Writes into the shared singleton rather than into any instance the builder came
            // from. Repeated apply calls are therefore cumulative.
            AtomManager.getInstance().applyConfig(this);
        }

    }


    @NonNull
    public AtomConfigBuilder newConfigBuilder() {
        return new AtomConfigBuilder();
    }

    /**
     * Copies each non-null builder field into the model, so a null field means "leave as is". The
     * ik token goes into the model's reserved field, the same slot that applyMeta fills from the
     * app token.
     */
    private void applyConfig(AtomConfigBuilder configBuilder) {
        if (configBuilder == null) {
            return;
        }

        String str;
        String[] uids;
        Map<String, String> exMap;
        if (configBuilder.getLanguageCode() != null) {
            atomModel.languageCode = configBuilder.getLanguageCode();
            IKLog.i(TAG, "set lc: " + atomModel.languageCode);
        }

        if (configBuilder.getClientVersion() != null) {
            atomModel.clientVersion = configBuilder.getClientVersion();
            IKLog.i(TAG, "set cv: " + atomModel.clientVersion);
        }

        if (configBuilder.getCountryCode() != null) {
            atomModel.countryCode = configBuilder.getCountryCode();
            IKLog.i(TAG, "set cc: " + atomModel.countryCode);
        }

        uids = configBuilder.getUserIds();
        // The previous uid is read from atomModel.userIds[0] before the swap. That requires the
        // model's array to be non-null and non-empty beforehand.
        if (uids != null && uids.length == 2) {
            synchronized (atomModel) {
                String oldUid = atomModel.userIds[0];
                String newUid = uids[0];

                atomModel.userIds = uids;
                // Notifies listeners only when the first id really changes, including a change
                // from null to a value. For example, old "a" and new "a" stays silent, while old
                // null and new "b" fires onUidUpdated("b").
                if ((oldUid != null && !oldUid.equals(newUid)) || (oldUid == null && newUid != null)) {
                    for (AtomListener listener : listeners) {
                        if (listener != null) {
                            listener.onUidUpdated(uids[0]);
                        }
                    }
                }
                IKLog.d(TAG, "set uid: " + atomModel.userIds[0]);
                IKLog.d(TAG, "" + atomModel.userIds[1]);
            }
        }

        if (configBuilder.getDeviceId() != null) atomModel.deviceId = configBuilder.getDeviceId();

        if (configBuilder.getVvVersion() != null) atomModel.vvVersion = configBuilder.getVvVersion();

        if (configBuilder.getSmid() != null) {
            atomModel.smid = configBuilder.getSmid();
            IKLog.i(TAG, "set smid: " + atomModel.smid);
        }

        if (configBuilder.getLogId() != null) atomModel.logId = configBuilder.getLogId();

        if (configBuilder.getCpu() != null) atomModel.cpu = configBuilder.getCpu();

        if (configBuilder.getRam() != null) atomModel.ram = configBuilder.getRam();

        if (configBuilder.getNdId() != null) atomModel.ndId = configBuilder.getNdId();

        if (configBuilder.getSourceInfo() != null) atomModel.sourceInfo = configBuilder.getSourceInfo();

        if (configBuilder.getProtocol() != null) atomModel.protocol = configBuilder.getProtocol();

        if (configBuilder.getOaid() != null) {
            atomModel.oaid = configBuilder.getOaid();
            IKLog.i(TAG, "set oaid: " + atomModel.oaid);
        }

        str = configBuilder.getAtid();
        if (str != null) atomModel.atid = str;

        str = configBuilder.getOngd();
        if (str != null) atomModel.ongd = str;

        str = configBuilder.getLcaCoun();
        if (str != null) atomModel.lcaCoun = str;

        str = configBuilder.getLcaLang();
        if (str != null) atomModel.lcaLang = str;

        str = configBuilder.getIkToken();
        if (str != null) {
            atomModel.reserved = str;
            IKLog.i(TAG, "set ik_token: " + str);
        }

        exMap = configBuilder.getExtras();
        // putAll merges the new entries: existing keys are overwritten and keys not in this
        // builder stay.
        if (exMap != null && !exMap.isEmpty()) {
            atomModel.extras.putAll(exMap);
            IKLog.i(TAG, "put exParams: " + exMap.toString());
        }
    }
    //</editor-fold>


    @NonNull
    public static AtomManager getInstance() {
        // Eagerly created, so it is shared by every caller and by builder.apply().
        return instance;
    }

    /**
     * 用 context 中的预置配置填充默认值
     */
    private void applyMeta(@NonNull Context context) {
        // Only non-empty metadata values overwrite the model. Note that the channel code is stored
        // as the model's countryCode. Because initWithoutSzlm calls this last, these values
        // replace anything set before it during init.
        AtomMeta meta = AtomMeta.getInstance(context);
        if (!TextUtils.isEmpty(meta.appToken)) {
            atomModel.reserved = meta.appToken;
        }
        if (!TextUtils.isEmpty(meta.appId)) {
            atomModel.appId = meta.appId;
        }
        if (!TextUtils.isEmpty(meta.cvVersion)) {
            atomModel.clientVersion = meta.cvVersion;
        }
        if (!TextUtils.isEmpty(meta.channelCode)) {
            atomModel.countryCode = meta.channelCode;
        }
        if (!TextUtils.isEmpty(meta.lc)) {
            atomModel.languageCode = meta.lc;
        }
    }

    /**
     * @param context
     */
    public void initWithoutSzlm(@NonNull Context context) {
        // The context check comes before the null check on the argument, so a second call returns
        // here even when it is given null.
        if (this.context != null) {
            IKLog.w(TAG, "you had been initialized ikatom before.");
            return;
        }

        if (context == null) {
            IKLog.e(TAG, "can not get application context or base context!");
            return;
        }

        IKLog.i(TAG, "initAtomWithoutSzlm");
        // An Activity or Service context is swapped for the application context, so the singleton
        // does not hold on to a short-lived component. If getApplicationContext returns null, the
        // given context is kept.
        if (context instanceof Activity || context instanceof Service) {
            Context appContext = context.getApplicationContext();
            if (appContext != null) context = appContext;
        }

        this.context = context;
        prefs = context.getSharedPreferences("atom_sp", Context.MODE_PRIVATE);

        atomModel.userAgent = getUserAgent();
        atomModel.osVersion = getOsTag();
        atomModel.deviceName = getManufacturer();



        // Seeds atid and ongd with the digest of "0", so both fields hold a value before any real
        // id is set. This goes through the normal builder path, not direct field writes.
        newConfigBuilder().setAtid(0).setOngd(0).apply();

        applyMeta(context);
    }


    /**
     * 初始化
     */
    public void init(@NonNull final Context context) {
        // An empty string makes initWithUid skip the countryCode override, so the value from
        // metadata, if any, is kept.
        initWithUid(context, "");
    }

    /**
     * 初始化
     */
    public void initWithUid(@NonNull final Context context, @Nullable String countryCode) {
        // The check is repeated here so that a second call does not reach initSmidAndOaid and trip
        // its thread check or the initialized guard.
        if (this.context != null) {
            IKLog.w(TAG, "you had been initialized ikatom before.");
            return;
        }
        initWithoutSzlm(context);
        if (!TextUtils.isEmpty(countryCode)) {
            // Runs after initWithoutSzlm, so a non-empty argument wins over the channel code that
            // applyMeta loaded.
            atomModel.countryCode = countryCode;
        }
        initSmidAndOaid();
    }

    @NonNull
    public AtomModel getAtomModel() {
        return atomModel;
    }


    /**
     * Throws if the manager has no context yet or if the call is not on the main looper. Later
     * calls return quietly once initialized is set. For each of smid and oaid, a cached value is
     * applied and sent to listeners at once; otherwise a timer polls the Main SDK every 10
     * seconds, starting immediately, until preferences hold a value.
     */
    @MainThread
    public void initSmidAndOaid() {
        if (context == null) {
            throw new IllegalStateException("ikatom need initialize first!");
        } else if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Smid SDK must init in main thread!!");
        } else if (initialized) return;
        else {
            initialized = true;
        }

        IKLog.i(TAG, "initSmidAndOaid");
        atomModel.aid = getAndroidId();
        fillDeviceIds();
        refreshNetworkState();
        registerNetworkReceiver();

        String cachedSmid = prefs.getString("smid", EMPTY);
        String cachedOaid = prefs.getString("oaid", EMPTY);
        Main.init(context, "");
        String proxyUrl = ProxyResolver.resolve(context, "");
        if (!TextUtils.isEmpty(proxyUrl)) {
            int resultCode = Main.setConfig("url", proxyUrl);
            IKLog.i(TAG, String.format("shuzilm use proxy: %s, result=%s", proxyUrl,
                    (resultCode == 0) ? "success" : resultCode));
        }
        Main.setConfig("pkglist", "1");
        final String cc = (atomModel.countryCode != null) ? atomModel.countryCode : "";
        // A cached smid that is empty or made only of '0' characters, such as "0000", counts as
        // missing and starts the polling timer.
        final boolean needSeekSmid = !isNotAllZeros(cachedSmid);
        final boolean needSeekOaid = TextUtils.isEmpty(cachedOaid);
        // Captured in a final local so the anonymous TimerTask and Listener can use it on the
        // timer thread.
        final Context appContext = context;
        if (needSeekSmid) {
            final Timer seekTimer = new Timer();
            seekTimer.schedule(new TimerTask() {
                public static final int MAX_ATTEMPTS = 2;
                public int attempts = 0;

                @Override
                public void run() {
                    // The counter goes up only on runs that find no smid. The first two such runs
                    // query straight away, and from the third on, each run first checks the
                    // network, proxies and VPN, and skips that query if any check fails.
                    attempts = Math.max(attempts, 0);
                    String smid = prefs.getString("smid", EMPTY);
                    if (TextUtils.isEmpty(smid)) {
                        if (++attempts > MAX_ATTEMPTS) {
                            if (!NetworkState.isNetworkAvailable(appContext)) {
                                IKLog.w(TAG, "检测到没有连接网络, 本次暂不尝试获取smid");
                                return;
                            }
                            boolean hasSystemProxy = NetworkState.hasSystemProxy();
                            boolean hasProxyConfig = NetworkState.hasProxyConfig();
                            if (hasSystemProxy || hasProxyConfig) {
                                IKLog.w(TAG, "检测到有系统代理, 本次暂不尝试获取smid");
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && NetworkState.isVpnActive(appContext)) {
                                IKLog.w(TAG, "");
                                return;
                            }
                        }
                        IKLog.i(TAG, "try to query smid from szlm sdk ...");
                        Main.getQueryID(appContext, cc, "", 1, new Listener() {
                            @Override
                            public void handler(String smid) {
                                // The callback's answer is used only if it has a character other
                                // than '0'. It is then cached, applied through a builder and sent
                                // to each listener, and the next timer run finds it in preferences
                                // and cancels the timer.
                                if (isValidSmid(AtomManager.this, smid)) {
                                    IKLog.i(TAG, "got smid from szlm sdk: " + smid);

                                    prefs.edit().putString("smid", smid).apply();

                                    getInstance().newConfigBuilder().setSmid(smid).apply();

                                    if (listeners != null) {
                                        for (AtomListener listener : listeners) {
                                            if (listener != null) listener.onSmidAcquired(smid);
                                        }
                                    }
                                } else {
                                    IKLog.i(TAG, "got smid from szlm sdk failed!! " + smid);
                                }
                            }
                        });
                    } else {
                        // The timer stops only when preferences already hold a smid, meaning a
                        // previous callback saved one. Until then it keeps firing every 10
                        // seconds.
                        seekTimer.cancel();
                    }
                }
            }, 0, 10 * 1000);

        } else {
            IKLog.i(TAG, "got smid from cache: " + cachedSmid);
            getInstance().newConfigBuilder().setSmid(cachedSmid).apply();
            if (listeners != null) {
                for (AtomListener listener : listeners) {
                    if (listener != null) listener.onSmidAcquired(cachedSmid);
                }
            }
        }

        if (needSeekOaid) {
            final Timer seekTimer = new Timer();
            seekTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    String oaid = prefs.getString("oaid", EMPTY);
                    if (TextUtils.isEmpty(oaid)) {
                        // Unlike the smid path, there is no attempt counter or network check here,
                        // and any non-empty oaid is accepted.
                        Main.getOpenAnmsID(appContext, new Listener() {
                            @Override
                            public void handler(String oaid) {
                                if (!TextUtils.isEmpty(oaid)) {
                                    IKLog.i(TAG, "got oaid from szlm sdk: " + oaid);

                                    prefs.edit().putString("oaid", oaid).apply();
                                    getInstance().newConfigBuilder().setOaid(oaid).apply();
                                    if (listeners != null) {
                                        for (AtomListener listener : listeners) {
                                            if (listener != null) listener.onOaidAcquired(oaid);
                                        }
                                    }
                                }
                            }
                        });
                    } else seekTimer.cancel();
                }
            }, 0, 10 * 1000);

        } else {
            IKLog.i(TAG, "got oaid from cache: " + cachedOaid);
            getInstance().newConfigBuilder().setOaid(cachedOaid).apply();
            if (listeners != null) {
                for (AtomListener listener : listeners) {
                    if (listener != null) listener.onOaidAcquired(cachedOaid);
                }
            }
        }
    }

    private void registerNetworkReceiver() {
        // Listens for connectivity-change broadcasts at the highest priority. A new receiver is
        // registered on each call, and initSmidAndOaid makes only one such call per process
        // because of its initialized guard.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        filter.setPriority(Integer.MAX_VALUE);
        AtomNetworkChangeReceiver receiver = new AtomNetworkChangeReceiver();
        context.registerReceiver(receiver, filter);
    }

    private boolean isValidSmid(AtomManager manager, String smid) {
        // Delegates to isNotAllZeros, so null, blank and all-zero strings are rejected.
        return manager.isNotAllZeros(smid);
    }

    /**
     * 获取加密后的值
     *
     * @param hexContent 未加密的字符串
     * @return 加密后的字符串
     */
    @NonNull
    public String encodeValue(@NonNull String hexContent) {
        // Thin wrapper so callers can reach ValueEncoder.encode through the manager.
        return ValueEncoder.encode(hexContent);
    }

    /**
     * 获取摘要后的值
     *
     * @param value 需要摘要的字符串
     * @return 摘要后的字符串
     */
    @NonNull
    public String digestValue(@NonNull String value) {
        // Same digest used by setAtid and setOngd, but without the upper-casing.
        return ValueEncoder.digest(value);
    }

    /**
     * Each id is read only while its model field is empty, so values already present, whether read
     * earlier or set directly, are kept. It logs and does nothing before init.
     */
    public void fillDeviceIds() {
        if (context == null) {
            IKLog.e(TAG, "ikatom has not been initialized!");
            return;
        }
        atomModel.imsi = TextUtils.isEmpty(atomModel.imsi) ? getImsi() : atomModel.imsi;
        atomModel.imei = TextUtils.isEmpty(atomModel.imei) ? getImei() : atomModel.imei;
        atomModel.icc = TextUtils.isEmpty(atomModel.icc) ? getIccid() : atomModel.icc;
    }

    /**
     * The network type is read on every call. The Wi-Fi fields are overwritten too, even with the
     * empty strings getWifiInfo returns when it cannot read Wi-Fi.
     */
    public void refreshNetworkState() {
        if (context == null) {
            IKLog.w(TAG, "ikatom has not been initialized! can't refreshNetworkState");
            return;
        }
        atomModel.network = NetworkState.getNetworkType(context);
        String[] wifiInfo = getWifiInfo();
        if (wifiInfo == null || wifiInfo.length < 2) return;
        atomModel.mtid = wifiInfo[0];
        atomModel.mtxid = wifiInfo[1];
    }

    /**
     * Trims first, so " 00 " is treated as "00" and returns false, while " 0a " returns true. Null
     * and blank both return false.
     */
    private boolean isNotAllZeros(String str) {
        if (str == null) {
            return false;
        }
        str = str.trim();
        int len = str.length();
        if (len <= 0) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            if (str.charAt(i) != '0') {
                return true;
            }
        }
        return false;
    }

    private String getImsi() {
        // Returns empty when disabled or when running on Android Q (API 29) or later. The
        // permission is checked only below that level.
        if (!imsiEnabled
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return EMPTY;
        }
        if (r0.PermissionCheck.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.e(TAG, "can not get imsi, no read phone state permission");
            return EMPTY;
        }
        TelephonyManager mTelePhoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelePhoneMgr == null) {
            return EMPTY;
        }
        String imsi;
        try {
            IKLog.d(TAG, "query imsi ...");
            // Any exception from the telephony call, such as a security exception, is turned into
            // an empty string and never passed on.
            imsi = mTelePhoneMgr.getSubscriberId();
        } catch (Exception e) {
            imsi = EMPTY;
            IKLog.e(TAG, "get IMSI Error");
        }
        return imsi == null ? EMPTY : imsi;
    }

    private String getImei() {
        // Has the same gates as getImsi: the enabled flag, API level below Q, and the
        // READ_PHONE_STATE permission, in that order.
        if (!imeiEnabled
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return EMPTY;
        }
        if (r0.PermissionCheck.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.e(TAG, "can not get imei, no read phone state permission");
            return EMPTY;
        }
        TelephonyManager mTelePhoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelePhoneMgr == null) {
            return EMPTY;
        }
        String deviceId;
        try {
            IKLog.d(TAG, "query imei ...");
            deviceId = mTelePhoneMgr.getDeviceId();
        } catch (Exception e) {
            deviceId = EMPTY;
            IKLog.e(TAG, "get IMEI Error");
        }
        return deviceId == null ? EMPTY : deviceId;
    }

    private String getAndroidId() {
        // Needs a non-null context, which initSmidAndOaid ensures before calling it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getUserAgent() {
        String userAgent = EMPTY;
        try {
            // Joins manufacturer and model and removes every space. For example, "Acme" and "Phone
            // X" give "AcmePhoneX". It falls back to empty on any exception.
            userAgent = (Build.MANUFACTURER + Build.MODEL).replace(" ", "");
        } catch (Exception e) {
            IKLog.e(TAG, "getUa Error");
        }
        return userAgent;
    }

    private String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private String getOsTag() {
        // Builds the tag from the SDK level, so API 29 gives "android_29".
        return "android_" + Integer.toString(Build.VERSION.SDK_INT);
    }

    private String getIccid() {
        // Has no enabled flag, unlike getImsi and getImei. Only the API level and permission
        // checks apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return EMPTY;
        }
        if (r0.PermissionCheck.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            IKLog.e(TAG, "can not get icc, no read phone state permission");
            return EMPTY;
        }
        TelephonyManager mTelePhoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelePhoneMgr == null) {
            return EMPTY;
        }
        String simSerialNumber;
        try {
            simSerialNumber = mTelePhoneMgr.getSimSerialNumber();
        } catch (Exception e) {
            simSerialNumber = EMPTY;
            IKLog.e(TAG, "get ICC Error");
        }
        return simSerialNumber == null ? EMPTY : simSerialNumber;
    }

    /**
     * Affects only later reads. See the note on imsiEnabled.
     */
    public void setImsiEnabled(boolean enabled) {
        this.imsiEnabled = enabled;
    }

    public void setImeiEnabled(boolean enabled) {
        this.imeiEnabled = enabled;
    }

    /**
     * Always returns a two-element array: the SSID and the BSSID, or empty strings when there is
     * no context, debug mode is on, no connection info is available or anything throws.
     */
    private String[] getWifiInfo() {
        String[] arr = new String[]{EMPTY, EMPTY};
        if (context == null) {
            return arr;
        }

        try {
            if (DebugMode.isEnabled(context)) {
                return arr;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return arr;
        }

        try {
            WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (wifiInfo == null) {
                return arr;
            }

            String mtid = wifiInfo.getSSID();
            String mtxid = wifiInfo.getBSSID();

            // The SSID is encoded from its raw bytes with ByteEncoder, not stored as text.
            String ssidString = !TextUtils.isEmpty(mtid) ? ByteEncoder.encode(mtid.getBytes()) : EMPTY;
            // Colons are removed from the BSSID, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". A
            // non-empty BSSID without any colon becomes empty.
            String bssidString = !TextUtils.isEmpty(mtxid) ? mtxid.contains(":") ? mtxid.replaceAll(":", "") : EMPTY : EMPTY;
            return new String[]{ssidString, bssidString};
        } catch (Throwable e) {
            e.printStackTrace();
            return arr;
        }

    }

    @Nullable
    public Context getContext() {
        return context;
    }

    public void addListener(@NonNull AtomListener listener) {
        if (listener != null) {
            // After adding, the new listener gets the current smid and oaid right away if the
            // model already has them, so late subscribers do not miss values acquired earlier.
            listeners.add(listener);

            if (!TextUtils.isEmpty(atomModel.getSmid())) listener.onSmidAcquired(atomModel.getSmid());
            if (!TextUtils.isEmpty(atomModel.getOaid())) listener.onOaidAcquired(atomModel.getOaid());
        }
    }

    public void removeListener(@NonNull AtomListener listener) {
        // Removes by equals. A listener that is not registered is ignored.
        listeners.remove(listener);
    }

    /**
     * Callbacks may arrive on the calling thread, on a timer thread or from the Main SDK callback,
     * so implementations should not assume the main thread.
     */
    public interface AtomListener {
        void onUidUpdated(@Nullable String uid);

        void onSmidAcquired(@NonNull String smid);

        void onOaidAcquired(@NonNull String oaid);
    }
}
