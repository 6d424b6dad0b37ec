/*
 * Helpers for the remote-config flow: detecting app version changes through stored preferences,
 * removing duplicate strings, building and sending a request-timing log event, and parsing a
 * server response's "params" array into RemoteConfigInfo records. getReceiverInfos also feeds
 * RCComposeEventDataUtil, which rebuilds experiment history from the cached response.
 */
package com.reyun.remote.config.util;

import com.reyun.remote.config.RCGlobal;
import com.reyun.remote.config.info.TimeCostInfo;
import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.OsUtil;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RCUtil {
    public static final String TAG = "SolarEngineSDK.RCUtil";

    /**
     * Calling this has a side effect. On a difference it stores the current version, so it returns
     * true once per version change and false on later calls until the version changes again.
     */
    public static boolean isUpdateVersion() {

        String versionName = SPUtils.getString("version_name");

        String versionCode = SPUtils.getString("version_code");

        String appVersionString = OsUtil.getAppVersionString(RCGlobal.getInstance().getContext());

        String appVersionCode = String.valueOf(OsUtil.getAppVersionCode(RCGlobal.getInstance().getContext()));

        // Both name and code must match. For example, the same name "1.2" with code 12 stored and
        // code 13 now still counts as an update.
        if (versionName.equals(appVersionString) && versionCode.equals(appVersionCode)) {
            return false;
        } else {
            SPUtils.putString("version_name",appVersionString);
            SPUtils.putString("version_code",appVersionCode);
            return true;
        }
    }

    /**
     * 去重
     */
    public static List<String> removeDuplicate(List<String> list) {
        // The list is changed in place, keeping the first occurrence of each string in order, so
        // [a, b, a, c] becomes [a, b, c]. A null or empty list returns null rather than the list.
        if (Objects.isNotNull(list) && list.size() > 0) {
            Set<String> listSet = new LinkedHashSet<>(list);
            list.clear();
            list.addAll(listSet);
            return list;
        }
        return null;
    }

    public static void sendRequestCostCustomEvent(TimeCostInfo timeCostInfo) {
        if (Objects.isNull(timeCostInfo)) {
            return;
        }
        JSONObject customProperty;
        // Nothing is sent when the info is null, since getCustomProperties then returns null.
        if (Objects.isNotNull(customProperty = getCustomProperties(timeCostInfo))) {
            RecordEventUtil.composeRecordLogEvent2(customProperty);
        }
    }


    public static JSONObject getCustomProperties(TimeCostInfo timeCostInfo) {
        // Stays null only for null input. On a JSONException, the object filled so far is
        // returned.
        JSONObject properties = null;
        try {
            if (Objects.isNotNull(timeCostInfo)) {
                properties = new JSONObject();
                properties.put("user_appkey", timeCostInfo.userAppkey);
                // 20027 is a fixed record type tagging every request-timing event built here.
                properties.put("record_type", 20027);
                properties.put("request_type", timeCostInfo.requestType);
                properties.put("user_domain", timeCostInfo.userDomain);
                properties.put("code", timeCostInfo.code);
                properties.put("error_message", timeCostInfo.errorMessage);
                properties.put("retry_count", timeCostInfo.retryCount);
                properties.put("build_request_body_duration", timeCostInfo.buildRequestBodyDuration); //构建请求体耗时
                properties.put("api_request_duration", timeCostInfo.apiRequestDuration); // 接口请求耗时 -- 发起请求到接受到结果
                properties.put("data_process_duration", timeCostInfo.dataProcessDuration); //  解析json耗时
                properties.put("api_total_duration", timeCostInfo.apiTotalDuration); // 总共请求耗时
                properties.put("param_key", timeCostInfo.paramKey);
                properties.put("value", timeCostInfo.result);
            }
        } catch (JSONException e) {
            // 返回已填充的部分属性
        }

        return properties;
    }

    public static List<RemoteConfigInfo> getReceiverInfos(JSONObject jsonObject) {
        // Always returns a non-null list, which is empty when the object or its "params" array is
        // missing.
        List<RemoteConfigInfo> configInfoList = new ArrayList<>();

        if (Objects.isNull(jsonObject)) {
            return configInfoList;
        }
        JSONArray paramArray;
        if (Objects.isNull(paramArray = jsonObject.optJSONArray("params"))) {
            return configInfoList;
        }
        for (int i = 0; i < paramArray.length(); i++) {
            // A new record is made for each element but added only when the element is a non-null
            // JSONObject.
            RemoteConfigInfo configInfo = new RemoteConfigInfo();
            try {
                JSONObject paramsJsonObj;
                if (Objects.isNotNull(paramsJsonObj = (JSONObject) paramArray.get(i))) {
                    configInfo.subject_name = paramsJsonObj.optString("subject_name");
                    configInfo.subject_value = paramsJsonObj.optString("subject_value");
                    configInfo.name = paramsJsonObj.optString("name");
                    configInfo.type = paramsJsonObj.optInt("type");
                    configInfo.data_status = 2;
                    // The value is always stored as a string whatever its type. Defaults in
                    // UserDefaultHelper keep the raw value through opt instead.
                    configInfo.value = paramsJsonObj.optString("value");
                    // The "from" field becomes source; source 2 is what composeBody treats as an
                    // experiment entry.
                    configInfo.source = paramsJsonObj.optInt("from");
                    configInfo.group_id = paramsJsonObj.optString("group_id");
                    configInfo.entity_id = paramsJsonObj.optString("entity_id");
                    configInfo.status = paramsJsonObj.optInt("status");
                    configInfoList.add(configInfo);
                }
            } catch (JSONException e) {
                Global.getInstance().getLogger().logError(e);
            }
        }
        return configInfoList;
    }

}
