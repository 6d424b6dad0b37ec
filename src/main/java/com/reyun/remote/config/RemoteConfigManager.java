/*
 * Public remote-config entry points, each synchronized on this singleton so calls run one at a
 * time. Read calls delegate to RCFast's timed lookups for one key or the whole merged set; fetch
 * calls create a new GetRemoteConfigService per request and pass key, default and callback
 * through. Every read and fetch first checks RCGlobal.isSupportRc and logs an error when it is
 * off. The setters validate input with RCCheckUtil and ignore it when the check fails, otherwise
 * handing it to UserDefaultHelper or RCGlobal.
 */
package com.reyun.remote.config;

import com.reyun.remote.config.api.GetRemoteConfigService;
import com.reyun.remote.config.flow.UserDefaultHelper;
import com.reyun.remote.config.util.RCCheckUtil;
import com.reyun.solar.engine.Global;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Desc: 云控功能帮助实体类
 **/
public class RemoteConfigManager {
    public static final String TAG = "SolarEngineSDK.RemoteConfigManager";
    /**
     * Holder idiom: the instance is built on first getInstance call, thread-safely through class
     * initialisation.
     */
    public static final class ClassHolder {
        public static final RemoteConfigManager REMOTE_CONFIG_MANAGER = new RemoteConfigManager();
    }

    public static RemoteConfigManager getInstance() {
        return ClassHolder.REMOTE_CONFIG_MANAGER;
    }

    private RemoteConfigManager() {
    }

    /**
     * Key passed to the service by the fetch-all overload, together with an empty JSONObject as
     * default.
     */
    public static final String PARAM_KEY_FETCH_ALL = "se_param_key_fetch_all";

    /**
     * 云控功能初始化
     */
    public synchronized void rcInitialize() {
        // Only delegates; synchronized so concurrent initialisations cannot overlap.
        RCGlobal.getInstance().rcInitialize();
    }

    /**
     * 快速读取现有的缓存中的 paramKey 的 变量
     *
     * @param paramKey 参数名称（服务端创建规则时所填参数名）
     * @return Object
     */
    public synchronized Object fastFetchRemoteConfig(String paramKey) {
        // When isSupportRc is false, read APIs return null (or the given default) and fetch APIs
        // return without invoking the callback.
        if (!RCGlobal.getInstance().isSupportRc) {
            Global.getInstance().getLogger().logError(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                    + ",not support remote config!");
            return null;
        }
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",fastFetchRemoteConfig:paramKey = " + paramKey);
        // Goes through the timed lookup, so each call also sends a cost event and may report a
        // shunt; a database read holds this manager's lock while it runs.
        return RCFast.getInstance().getRemoteConfigValueFromKeyFast(paramKey);
    }

    /**
     * 快速读取现有的缓存中的 paramKey 的 变量
     * 默认有传值类型
     *
     * @param paramKey     参数名称（服务端创建规则时所填参数名）
     * @param defaultValue 默认值
     * @return Object
     */
    public synchronized <V> V fastFetchRemoteConfig(String paramKey, V defaultValue) {
        if (!RCGlobal.getInstance().isSupportRc) {
            Global.getInstance().getLogger().logError(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                    + ",not support remote config!");
            // Unlike the untyped read, the unsupported case yields the caller's default.
            return defaultValue;
        }
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",fastFetchRemoteConfig:paramKey = " + paramKey + ",defaultValue=" + defaultValue);
        // Type handling follows RCFast: a stored value of another class than defaultValue's gives
        // defaultValue, and a missing key gives defaultValue.
        return RCFast.getInstance().getRemoteConfigValueFromKeyFast(paramKey, defaultValue);
    }

    /**
     * 快速读取现有的缓存中的 所有变量
     *
     * @return JSONObject
     */
    public synchronized JSONObject fastFetchRemoteConfig() {
        if (!RCGlobal.getInstance().isSupportRc) {
            Global.getInstance().getLogger().logError(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                    + ",not support remote config!");
            // Returns null, not an empty object, so callers must check before use.
            return null;
        }
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",fastFetchRemoteConfig！");
        // Server values win over defaults in the merged object, and no shunt tracking happens for
        // this read.
        return RCFast.getInstance().getRemoteConfigValueFast();
    }

    /**
     * 异步请求：拉取单个或所有变量
     * 默认无传值类型
     *
     * @param paramKey     参数名称（服务端创建规则时所填参数名）
     * @param callback 请求成功回调的方法
     */
    public synchronized void asyncFetchRemoteConfig(String paramKey, OnRemoteConfigReceivedData callback) {
        if (!RCGlobal.getInstance().isSupportRc) {
            Global.getInstance().getLogger().logError(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                    + ",not support remote config!");
            return;
        }
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",asyncFetchRemoteConfig:paramKey = " + paramKey);
        // A fresh service per call; no state is shared between concurrent requests through this
        // manager.
        GetRemoteConfigService getRemoteConfigService = new GetRemoteConfigService();
        // paramKey is passed through unchecked; an empty key is what init's own refreshes send.
        getRemoteConfigService.requestRemoteConfig(paramKey, callback);
    }

    /**
     * 异步请求：拉取单个或所有变量
     * 默认有传值类型
     *
     * @param paramKey     参数名称（服务端创建规则时所填参数名）
     * @param callback 请求成功回调的方法
     * @param <V>          泛型
     */
    public synchronized <V> void asyncFetchRemoteConfig(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> callback) {
        if (!RCGlobal.getInstance().isSupportRc) {
            Global.getInstance().getLogger().logError(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                    + ",not support remote config!");
            return;
        }
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",asyncFetchRemoteConfig:paramKey = " + paramKey + ",defaultValue=" + defaultValue);
        GetRemoteConfigService getRemoteConfigService = new GetRemoteConfigService();
        // The callback is generic over V, matching the type of defaultValue.
        getRemoteConfigService.requestRemoteConfig(paramKey, defaultValue, callback);
    }

    /**
     * 异步请求：拉取所有变量
     *
     * @param callback 请求成功回调的方法
     */
    public synchronized void asyncFetchRemoteConfig(OnRemoteConfigReceivedGenericsData<JSONObject> callback) {
        if (!RCGlobal.getInstance().isSupportRc) {
            Global.getInstance().getLogger().logError(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                    + ",not support remote config!");
            return;
        }
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",asyncFetchRemoteConfig:callBack = " + callback);
        GetRemoteConfigService getRemoteConfigService = new GetRemoteConfigService();
        // The callback is typed JSONObject to match the empty JSONObject default sent with the
        // fetch-all key.
        getRemoteConfigService.requestRemoteConfig(PARAM_KEY_FETCH_ALL, new JSONObject(), callback);
    }

    /**
     * 首次安装并未触发requestRemoteConfig方法，此时缓存中没有数据，使用默认值兜底
     *
     * @param defaultConfig 云控默认值（兜底参数）
     */
    public synchronized void setRemoteDefaultConfig(JSONArray defaultConfig) {
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME +
                ",setRemoteDefaultConfig:defaultConfig = " + defaultConfig);
        // Setters do not check isSupportRc, so defaults are stored even when reads and fetches are
        // disabled; an invalid array is ignored after the debug log.
        if (RCCheckUtil.checkDefaultConfig(defaultConfig)) {
            // Stored defaults are what RCFast falls back to for keys the database does not hold.
            UserDefaultHelper.getInstance().setRemoteDefaultConfig(defaultConfig);
        }
    }

    /**
     * 设置事件属性
     * 此属性的意义为定向条件使用的当前事件属性
     *
     * @param eventProperties 事件属性
     */
    public synchronized void setRemoteConfigEventProperties(JSONObject eventProperties) {
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",setRemoteConfigEventProperties:eventProperties = " + eventProperties);
        if (RCCheckUtil.checkEventProperties(eventProperties)) {
            // Only properties that pass the check reach RCGlobal; an invalid object leaves any
            // earlier properties in place there.
            RCGlobal.getInstance().setRemoteConfigEventProperties(eventProperties);
        }
    }

    /**
     * 设置用户属性
     * 此属性的意义为定向条件使用的当前用户属性
     *
     * @param userProperties 用户属性
     */
    public synchronized void setRemoteConfigUserProperties(JSONObject userProperties) {
        Global.getInstance().getLogger().logDebug(TAG, "SolarEngineSDK Version:" + BuildConfig.VERSION_NAME
                + ",setRemoteConfigUserProperties:userProperties = " + userProperties);
        if (RCCheckUtil.checkUserProperties(userProperties)) {
            // Same rule for user properties: a failed check changes nothing in RCGlobal.
            RCGlobal.getInstance().setRemoteConfigUserProperties(userProperties);
        }
    }
}
