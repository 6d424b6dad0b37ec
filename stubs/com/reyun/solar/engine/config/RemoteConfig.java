/*
 * Stand-in for the core SDK's remote config options, set by the host.
 */
package com.reyun.solar.engine.config;

import org.json.JSONObject;

public class RemoteConfig {
    public enum MergeType {
        WITH_USER
    }

    /** Null: the module keeps its cache across app versions. */
    public volatile MergeType mergeType;
    public volatile JSONObject customIDProperties;
    public volatile JSONObject customIDEventProperties;
    public volatile JSONObject customIDUserProperties;

    public MergeType getMergeType() {
        return mergeType;
    }

    public JSONObject getCustomIDProperties() {
        return customIDProperties;
    }

    public JSONObject getCustomIDEventProperties() {
        return customIDEventProperties;
    }

    public JSONObject getCustomIDUserProperties() {
        return customIDUserProperties;
    }
}
