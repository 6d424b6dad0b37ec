/*
 * Holds the remote config module's process-wide state in one lazily created singleton: the enable
 * flag, the TCP flag and the targeting properties the app set. Host values such as the app key,
 * context and remote config options are not kept here but read afresh from Global's singleton on
 * each call, so a host that swaps them is seen at once.
 */
package com.reyun.remote.config;

import android.content.Context;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.config.RemoteConfig;

import org.json.JSONObject;

/**
 * Desc: 云控功能全局状态，宿主的值来自 Global
 **/
public final class RCGlobal {
    public static final String TAG = "SolarEngineSDK.RCGlobal";
    /**
     * False until rcInitialize(): the read and fetch APIs of RemoteConfigManager answer nothing.
     */
    public volatile boolean isSupportRc = false;
    /**
     * Cleared for good by the TCP fallback in GetRemoteConfigService.
     */
    public volatile boolean isRemoteCanUseTcp = true;
    private JSONObject eventProperties;
    private JSONObject userProperties;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance() call, and class
     * initialization makes that thread-safe.
     */
    public static final class ClassHolder {
        public static final RCGlobal INSTANCE = new RCGlobal();
    }

    public static RCGlobal getInstance() {
        return ClassHolder.INSTANCE;
    }

    private RCGlobal() {
    }

    /**
     * The flag is set before init() runs, so anything init() starts already sees the module
     * enabled.
     */
    public void rcInitialize() {
        isSupportRc = true;
        RemoteConfigMainFlow.getInstance().init();
    }

    public String getAppKey() {
        return Global.getInstance().getAppKey();
    }

    public Context getContext() {
        return Global.getInstance().getContext();
    }

    public RemoteConfig getRemoteConfig() {
        return Global.getInstance().getRemoteConfig();
    }

    /**
     * Keeps the caller's object itself; null is accepted, and a later call replaces the whole
     * object rather than merging keys.
     */
    public void setRemoteConfigEventProperties(JSONObject eventProperties) {
        this.eventProperties = eventProperties;
    }

    public void setRemoteConfigUserProperties(JSONObject userProperties) {
        this.userProperties = userProperties;
    }

    public JSONObject getEventProperties() {
        return eventProperties;
    }

    public JSONObject getUserProperties() {
        return userProperties;
    }

    /**
     * The three custom ID getters go through getRemoteConfig() on every call, so they need
     * Global's remoteConfig to be non-null.
     */
    public JSONObject getCustomIDProperties() {
        return getRemoteConfig().getCustomIDProperties();
    }

    public JSONObject getCustomIDEventProperties() {
        return getRemoteConfig().getCustomIDEventProperties();
    }

    public JSONObject getCustomIDUserProperties() {
        return getRemoteConfig().getCustomIDUserProperties();
    }
}
