/*
 * Keeps a validated list of default remote-config entries and turns them into RemoteConfigInfo
 * records that can be looked up by name. setRemoteDefaultConfig filters an incoming JSONArray,
 * keeping only entries whose "type" (1 to 4) matches the Java type of their "value". It then
 * replaces the shared defaultConfig field with the result. getUserDefaultCache rebuilds a fresh
 * record list from that field on every call, and getValueFromUserDefaultCache searches that list
 * in order.
 */
package com.reyun.remote.config.flow;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserDefaultHelper {
    public static final String TAG = "SolarEngineSDK.UserDefaultHelper";
    /**
     * Null until setRemoteDefaultConfig first runs; after that it holds a non-null array, which
     * may be empty.
     */
    public JSONArray defaultConfig;

    /**
     * INSTANCE is built when ClassHolder is first loaded, which happens on the first getInstance
     * call. JVM class initialisation makes that creation happen once, even across threads.
     */
    public static final class ClassHolder {
        public static final UserDefaultHelper INSTANCE = new UserDefaultHelper();
    }

    public static UserDefaultHelper getInstance() {
        return ClassHolder.INSTANCE;
    }

    private UserDefaultHelper() {
    }

    /**
     * get throws JSONException when "value" is absent, and a null config throws
     * NullPointerException; both are caught and reported as false. A JSONArray value fails this
     * check, because only a nested JSONObject counts.
     */
    public static boolean checkJSONConfigAvailable(JSONObject config) {
        try {
            return config.get("value") instanceof JSONObject;
        } catch (Exception e) {
            Global.getInstance().getLogger().logDebug(TAG, "config value is not json for type 4");
            return false;
        }
    }

    public static boolean checkBooleanConfigAvailable(JSONObject config) {
        try {
            return config.get("value") instanceof Boolean;
        } catch (Exception e) {
            Global.getInstance().getLogger().logDebug(TAG, "config value is not boolean for type 3");
            return false;
        }
    }

    /**
     * Only an Integer passes, so a number parsed as Long (for example 3000000000) or as Double
     * (for example 1.0) is rejected for type 2.
     */
    public static boolean checkIntegerConfigAvailable(JSONObject config) {
        try {
            return config.get("value") instanceof Integer;
        } catch (Exception e) {
            Global.getInstance().getLogger().logDebug(TAG, "config value is not int for type 2");
            return false;
        }
    }

    public static boolean checkStringConfigAvailable(JSONObject config) {
        try {
            return config.get("value") instanceof String;
        } catch (Exception e) {
            Global.getInstance().getLogger().logDebug(TAG, "config value is not string for type 1");
            return false;
        }
    }

    public void setRemoteDefaultConfig(JSONArray defaultConfigArray) {
        // The new array is filled locally and assigned at the end, so any earlier defaults are
        // replaced completely. A null or empty input leaves an empty array.
        JSONArray localDefaultConfig = new JSONArray();
        if (Objects.isNotNull(defaultConfigArray) && defaultConfigArray.length() > 0) {
            for (int i = 0; i < defaultConfigArray.length(); i++) {
                try {
                    JSONObject config = defaultConfigArray.optJSONObject(i);
                    if (config != null) {
                        // A missing or non-numeric "type" yields -1 and falls to the default
                        // branch.
                        int configType = config.optInt("type", -1);
                        switch (configType) {
                            case 1:
                                // This continue targets the for loop, not the switch, so the entry
                                // skips the put below.
                                if (!checkStringConfigAvailable(config)) continue;
                                break;
                            case 2:
                                if (!checkIntegerConfigAvailable(config)) continue;
                                break;
                            case 3:
                                if (!checkBooleanConfigAvailable(config)) continue;
                                break;
                            case 4:
                                if (!checkJSONConfigAvailable(config)) continue;
                                break;
                            default:
                                Global.getInstance().getLogger().logDebug(TAG, "config type is invalid");
                                continue;
                        }
                        localDefaultConfig.put(config);
                    }
                } catch (Exception e) {
                    Global.getInstance().getLogger().logError(TAG, "invalid default config!");
                }
            }
        }
        this.defaultConfig = localDefaultConfig;
    }

    public JSONArray getRemoteDefaultConfig() {
        return this.defaultConfig;
    }

    // 获取所有的默认Key
    public List<RemoteConfigInfo> getUserDefaultCache() {
        // A new list is built on every call and is never null; it is empty when no defaults were
        // set.
        List<RemoteConfigInfo> configInfoList = new ArrayList<>();
        JSONArray defaultConfigList = this.getRemoteDefaultConfig();
        if (Objects.isNull(defaultConfigList) || defaultConfigList.length() <= 0) {
            return configInfoList;
        }

        for (int i = 0; i < defaultConfigList.length(); i++) {
            try {
                JSONObject entityJson;
                if (Objects.isNotNull(entityJson = (JSONObject) defaultConfigList.get(i))) {
                    RemoteConfigInfo entity = new RemoteConfigInfo();
                    entity.type = entityJson.optInt("type");
                    entity.name = entityJson.optString("name");
                    entity.value = entityJson.opt("value");
                    // data_status 1 marks these as local defaults; getReceiverInfos uses 2 for
                    // entries parsed from the server. Defaults carry no group or entity ids and
                    // have status 0.
                    entity.data_status = 1;
                    entity.group_id = null;
                    entity.entity_id = null;
                    entity.status = 0;

                    configInfoList.add(entity);
                }
            } catch (JSONException e) {
                Global.getInstance().getLogger().logError(e);
            }
        }

        return configInfoList;
    }

    // 从默认缓存中根据Key获取一个对象
    public RemoteConfigInfo getValueFromUserDefaultCache(String name) {
        // 远端默认参数配置
        List<RemoteConfigInfo> configInfoList = this.getUserDefaultCache();
        // Returns null, not an empty object, when there are no defaults.
        if (configInfoList == null || configInfoList.size() <= 0){
            return null;
        }
        for (RemoteConfigInfo entityObject : configInfoList) {
            if (Objects.isNotNull(entityObject)) {
                // The first match wins, and setRemoteDefaultConfig does not remove repeated names.
                // So if two entries share a name, the earlier one in the array is returned.
                if (name.equals(entityObject.name)) {
                    return entityObject;
                }
            }
        }
        return null;
    }

}
