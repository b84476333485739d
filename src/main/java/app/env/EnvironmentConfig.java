/*
 * Decides which backend environment the app runs against and supplies that environment's service
 * base URL, per-environment token value and extra config items. create() builds an instance from a
 * metadata Bundle (MetaData.load), EnvStore lookups and the last environment saved in a private
 * SharedPreferences file, then validate() stops startup with an Error if anything required is
 * missing. The current environment resolves in order: overrideEnv, then the saved history name,
 * then the default name. setCurrentEnvironment() and reset() change both the saved preference and
 * overrideEnv, so the choice holds for this instance and for the next create().
 */
package app.env;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.ikenv.environment.IKEnvironment;

import envutil.EnvLog;
import envutil.EnvStore;
import envutil.MetaData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

/**
 * 这是基础库对环境配置相关的所有逻辑封装
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EnvironmentConfig {

    /**
     * 用于输出log日志的TAG
     */
    public static final String TAG = "IKEnvironmentConfig";

    /**
     * 默认环境的key
     */
    public static final String DEFAULT_NAME = "default";

    /**
     * 通用配置的key
     */
    public static final String CONFIG_NAME = "config";

    /**
     * QA环境的标识
     */
    public static final String ENV_QA = IKEnvironment.QA.getName();

    /**
     * Beta环境的标识
     */
    public static final String ENV_BETA = IKEnvironment.Beta.getName();

    /**
     * Production环境的标识
     */
    public static final String ENV_PRODUCTION = IKEnvironment.Production.getName();

    public static final String PREFIX = "ikenv_";

    public static final String DEFAULT_PREF_KEY = PREFIX + DEFAULT_NAME;

    public static final String QA_PREF_KEY = PREFIX + ENV_QA;

    public static final String PRODUCTION_PREF_KEY = PREFIX + ENV_PRODUCTION;

    public static final String BETA_PREF_KEY = PREFIX + ENV_BETA;

    public static final String CONFIG_PREF_FILE = PREFIX + "config";

    public static final String CURRENT_ENV_KEY = "current_env";

    /**
     * Per-environment list of config item names, e.g. for environment X the key is
     * "ikenv_X_config".
     */
    public static final String CONFIG_KEY_FORMAT = PREFIX + "%s_config";

    /**
     * Key of one config item, e.g. item "a" of environment X is "ikenv_X_a".
     */
    public static final String CONFIG_ITEM_FORMAT = PREFIX + "%s_%s";

    /**
     * Per-environment token key, e.g. "ikenv_X_token"; create() puts these values into
     * deviceRegisterUrls.
     */
    public static final String TOKEN_KEY_FORMAT = PREFIX + "%s_token";

    @NonNull
    public final String defaultEnvName;

    @NonNull
    public final HashMap<String, String> serviceUrls;

    @NonNull
    public final HashMap<String, String> deviceRegisterUrls;

    @NonNull
    public final HashMap<String, Map<String, Object>> envConfigs;

    /**
     * Volatile so a switch made on one thread is seen by getCurrentEnvironment() on others; once
     * the constructor has run, it holds the pinned environment.
     */
    @Nullable
    public volatile IKEnvironment overrideEnv;

    @Nullable
    public volatile String historyEnvName;

    public EnvironmentConfig(@NonNull String defaultEnvName,
                             @Nullable String historyEnvName,
                             @NonNull HashMap<String, String> serviceUrls,
                             @NonNull HashMap<String, String> deviceRegisterUrls,
                             @NonNull HashMap<String, Map<String, Object>> envConfigs) {
        this.defaultEnvName=defaultEnvName;
        this.historyEnvName=historyEnvName;
        this.serviceUrls=serviceUrls;
        this.deviceRegisterUrls=deviceRegisterUrls;
        this.envConfigs=envConfigs;
        // overrideEnv is still null here, so this resolves history-or-default once and pins it,
        // and later calls no longer fall through to historyEnvName.
        overrideEnv=getCurrentEnvironment();
    }

    /**
     * Item names come from EnvStore first and fall back to metadata when that string is null or
     * empty. With "a, b" the parts are trimmed and read as "ikenv_X_a" and "ikenv_X_b"; blank
     * parts are skipped, and a missing value is logged and left out. The result is never null, and
     * it is empty when no list is configured.
     */
    @NonNull
    public static Map<String, Object> loadEnvConfigs(
            @NonNull Context context,
            @NonNull String envName) {
        Map<String, Object> configMap = new HashMap<>();
        String key = String.format(CONFIG_KEY_FORMAT, envName);
        String itemNames = EnvStore.getString(context, key);
        if (TextUtils.isEmpty(itemNames)) {
            Bundle bundle = MetaData.load(context);
            // The cast requires the metadata value to be a String; any other type throws
            // ClassCastException.
            itemNames = (String) bundle.get(key);
        }
        if (TextUtils.isEmpty(itemNames)) {
            return configMap;
        }
        String[] itemNameArray = itemNames.split(",");
        if (itemNameArray.length > 0) {
            for (String itemName : itemNameArray) {
                if (itemName == null) {
                    continue;
                }
                itemName = itemName.trim();
                if (TextUtils.isEmpty(itemName)) {
                    continue;
                }
                key = String.format(CONFIG_ITEM_FORMAT, envName, itemName);
                Object value = EnvStore.getValue(context, key);
                if (value == null) {
                    EnvLog.error(TAG, String.format("Can't find config of %s env, whose name is %s", envName, itemName));
                } else {
                    configMap.put(itemName, value);
                }
            }
        }
        return configMap;
    }

    @NonNull
    public static EnvironmentConfig create(@NonNull Context context) {
        // CONFIG_PREF_FILE is the same file setCurrentEnvironment() writes and reset() clears, so
        // its CURRENT_ENV_KEY entry is the environment chosen in an earlier run.
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREF_FILE, Context.MODE_PRIVATE);
        Bundle bundle = MetaData.load(context);
        String historyEnvName = preferences == null ? null : preferences.getString(CURRENT_ENV_KEY, null);
        // Service base URLs and the default name come only from metadata, under keys "ikenv_" plus
        // the environment name.
        String defaultEnvName = (String) bundle.get(DEFAULT_PREF_KEY);
        String qa = (String) bundle.get(QA_PREF_KEY);
        String qaToken = getToken(context, ENV_QA);
        String production = (String) bundle.get(PRODUCTION_PREF_KEY);
        String productionToken = getToken(context, ENV_PRODUCTION);
        String beta = (String) bundle.get(BETA_PREF_KEY);
        String betaToken = getToken(context, ENV_BETA);

        HashMap<String, String> serviceInfoUrlMap = new HashMap<>();
        serviceInfoUrlMap.put(ENV_QA, qa);
        serviceInfoUrlMap.put(ENV_PRODUCTION, production);
        serviceInfoUrlMap.put(ENV_BETA, beta);

        HashMap<String, String> deviceUrlMap = new HashMap<>();
        deviceUrlMap.put(ENV_QA, qaToken);
        deviceUrlMap.put(ENV_PRODUCTION, productionToken);
        deviceUrlMap.put(ENV_BETA, betaToken);

        // Each of the three environments gets an entry even when nothing is configured, so
        // getEnvConfig() finds an empty map rather than null for them.
        HashMap<String, Map<String, Object>> envConfigMap = new HashMap<>();
        envConfigMap.put(ENV_QA, loadEnvConfigs(context, ENV_QA));
        envConfigMap.put(ENV_PRODUCTION, loadEnvConfigs(context, ENV_PRODUCTION));
        envConfigMap.put(ENV_BETA, loadEnvConfigs(context, ENV_BETA));

        EnvironmentConfig instance = new EnvironmentConfig(defaultEnvName, historyEnvName, serviceInfoUrlMap, deviceUrlMap, envConfigMap);
        // validate() runs after the constructor, so an unusable configuration fails here before
        // the instance is returned.
        instance.validate();
        return instance;
    }

    /**
     * 校验基础库相关的配置信息的完整性，不合法时抛出Error
     */
    private void validate() {
        Set<String> supportedEnvs = IKEnvironment.getSupportedEnv();
        // 验证每一个IKEnvironment类型的名字是否存在，以及每一个环境是否配置了ServiceInfo地址
        for (String envName : supportedEnvs) {
            if (TextUtils.isEmpty(envName)) {
                throw new Error("发现存在名称为空或null的环境");
            }
            // create() only inserts QA, Production and Beta, so any other supported name fails at
            // this key check.
            if (!serviceUrls.containsKey(envName)) {
                throw new Error(String.format("未配置 %s 环境的ServiceInfo基地址!!", envName));
            }
            if (TextUtils.isEmpty(serviceUrls.get(envName))) {
                throw new Error(String.format("%s环境的ServiceInfo基地址不能配置为空!!", envName));
            }
        }
        // 验证用于初始化当前环境的配置名称是否合法
        if (!supportedEnvs.contains(this.defaultEnvName)) {
            throw new Error(String.format("无法识别默认环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", this.defaultEnvName, supportedEnvs));
        }
        // 验证用于初始化历史环境的配置名称是否合法
        if (this.historyEnvName != null && !supportedEnvs.contains(this.historyEnvName)) {
            throw new Error(String.format("无法识别历史环境配置 %s , 当前中台环境库仅支持如下环境配置 --> %s", this.historyEnvName, supportedEnvs));
        }
    }

    /**
     * 获取当前环境对应的设备注册地址
     *
     * @return 当前环境对应的设备注册地址
     */
    @Nullable
    public String getDeviceRegisterUrl() {
        IKEnvironment env = getCurrentEnvironment();
        // Returns the entry create() filled from getToken() for the current environment; it is
        // null when neither EnvStore nor metadata has that token.
        return this.deviceRegisterUrls.get(env.getName());
    }

    @NonNull
    public String getCurrentServiceUrl() {
        IKEnvironment currentEnv = getCurrentEnvironment();
        String serviceInfoUrl = getServiceUrl(currentEnv);
        if (serviceInfoUrl == null) {
            // Thrown as an Error, like validate(), rather than returning null to the caller.
            throw new Error("未能找到当前环境对应的ServiceInfo基地址");
        }
        return serviceInfoUrl;
    }

    /**
     * 获取默认环境
     */
    @NonNull
    public IKEnvironment getDefaultEnvironment() {
        return IKEnvironment.get(this.defaultEnvName);
    }

    /**
     * 获取历史环境
     */
    @Nullable
    public IKEnvironment getHistoryEnvironment() {
        String envName = this.historyEnvName;
        return envName == null ? null : IKEnvironment.get(envName);
    }

    /**
     * 获取当前环境
     */
    @NonNull
    public IKEnvironment getCurrentEnvironment() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        final IKEnvironment override = this.overrideEnv;
        if (override != null) {
            return override;
        }
        IKEnvironment historyEnv = getHistoryEnvironment();
        if (historyEnv != null) {
            return historyEnv;
        }
        return getDefaultEnvironment();
    }

    public boolean hasServiceUrl(@NonNull IKEnvironment env) {
        return !TextUtils.isEmpty(getServiceUrl(env));
    }

    @Nullable
    public String getServiceUrl(@NonNull IKEnvironment env) {
        return this.serviceUrls.get(env.getName());
    }

    @SuppressLint("ApplySharedPref")
    public void setCurrentEnvironment(@NonNull IKEnvironment env, @NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREF_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            // commit() writes synchronously, so the choice is on disk before this returns and
            // becomes historyEnvName on the next create(). historyEnvName itself is not updated,
            // which has no effect because overrideEnv takes precedence.
            preferences.edit().putString(CURRENT_ENV_KEY, env.getName()).commit();
        }
        this.overrideEnv = env;
    }

    /**
     * 环境设置重置，会恢复到默认的配置，并且清理掉所有环境配置的key
     *
     * @param context 当前应用的context
     */
    @SuppressLint("ApplySharedPref")
    public void reset(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREF_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            // clear() removes every key in this preferences file, including CURRENT_ENV_KEY.
            preferences.edit().clear().commit();
        }
        this.historyEnvName = null;
        // overrideEnv is set to the default rather than null, so getCurrentEnvironment() returns
        // the default at once.
        this.overrideEnv = getDefaultEnvironment();
    }

    @Nullable
    public static String getToken(@NonNull Context context, @NonNull String envName) {
        String key = String.format(TOKEN_KEY_FORMAT, envName);
        String value = EnvStore.getString(context, key);
        // Unlike loadEnvConfigs(), the metadata fallback happens only on null, so an empty stored
        // string is returned as is.
        if (value == null) {
            Bundle bundle = MetaData.load(context);
            value = (String) bundle.get(key);
        }
        return value;
    }

    @Nullable
    public Map<String, Object> getEnvConfig() {
        IKEnvironment env = getCurrentEnvironment();
        return this.envConfigs.get(env.getName());
    }
}
