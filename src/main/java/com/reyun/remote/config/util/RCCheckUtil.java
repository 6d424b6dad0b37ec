/*
 * Each public check passes its argument and parameter name to checkNotNull, so all three share one
 * rule: a value Objects.isNull rejects logs "<name> can not be null" through the host logger and
 * gives false. Anything else gives true whatever its content, so an empty array or object passes.
 */
package com.reyun.remote.config.util;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the input of RemoteConfigManager's setters: null is rejected and logged.
 */
public final class RCCheckUtil {
    public static final String TAG = "SolarEngineSDK.RCCheckUtil";

    public static boolean checkDefaultConfig(JSONArray defaultConfig) {
        return checkNotNull(defaultConfig, "defaultConfig");
    }

    public static boolean checkEventProperties(JSONObject eventProperties) {
        return checkNotNull(eventProperties, "eventProperties");
    }

    public static boolean checkUserProperties(JSONObject userProperties) {
        return checkNotNull(userProperties, "userProperties");
    }

    private static boolean checkNotNull(Object value, String name) {
        if (Objects.isNull(value)) {
            Global.getInstance().getLogger().logError(TAG, name + " can not be null");
            return false;
        }
        return true;
    }
}
