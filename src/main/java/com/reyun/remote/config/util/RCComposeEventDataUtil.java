/*
 * Builds the JSON request body describing the app, device, user identity and experiment history
 * for a remote-config request. Values come from RCGlobal, Global, OsUtil and stored SPUtils
 * preferences, and fields that need a Context are added only when one is available. Any exception
 * while filling the body is logged and recorded as log event 20005. The partly filled body is
 * still returned, so callers get every field put before the failure.
 */
package com.reyun.remote.config.util;

import android.content.Context;

import com.reyun.remote.config.RCGlobal;
import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.utils.OSTypeUtil;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.NetworkUtils;
import com.reyun.solar.engine.utils.store.OsUtil;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RCComposeEventDataUtil {

    public static final String TAG = "SolarEngineSDK.RCComposeEventDataUtil";

    public static JSONObject composeBody() {
        Context context = RCGlobal.getInstance().getContext();

        JSONObject body = new JSONObject();

        // 绑定用户ID
        Map<String, Object> distinctIdAndType = OsUtil.getDistinctIdAndType();
        String distinctID = (String) distinctIdAndType.get("distinctId");
        Object distinctIDTypeObject = distinctIdAndType.get("distinctIdType");
        // Stays 0 when OsUtil returns no distinctIdType. The cast below needs the stored object to
        // be an Integer.
        int distinctIDType = 0;
        if (Objects.isNotNull(distinctIDTypeObject)) {
            distinctIDType = (int) distinctIDTypeObject;
        }

        try {
            body.put("_appkey", RCGlobal.getInstance().getAppKey());      // 存放AppKey, "_appkey":应用ID
            body.put("_source_type", "sdk");

            body.put("_account_id", Global.getInstance().getUserInfo().getAccountID()); // 存放账户ID, "_account_id":账户id
            body.put("_visitor_id", Global.getInstance().getUserInfo().getVisitorID());
            body.put("_session_id", Global.getInstance().getSessionId());
            // The distinct id is sent trimmed and only when non-empty, but _distinct_id_type is
            // always sent, as 0 if unknown.
            if (Objects.isNotEmpty(distinctID)) {
                body.put("_distinct_id", distinctID.trim()); // 存放绑定的用户ID, "_distinct_id": 登录用户ID
            }
            body.put("_distinct_id_type", distinctIDType); // "_distinct_id_type": 绑定用户ID类型
            // Falls back to an empty string, so the key is present even before any combination id
            // is stored.
            body.put("_combination_id", SPUtils.getString("combination_id", "")); //组合id
            body.put("_uuid", Global.getInstance().getDeviceInfo().getUUID()); //uuid
            String gaid = Global.getInstance().getUserInfo().getGaid();
            if (Objects.isNotEmpty(gaid)) { //Google Play Advertising ID
                body.put("_gaid", gaid);
            }
            String androidId = SPUtils.getString("android_id");
            if (Objects.isNotEmpty(androidId)) { //Android ID
                body.put("_android_id", androidId);
            }

            body.put("_ua", SPUtils.getString("ua")); // Android的userAgent信息

            body.put("_language", OsUtil.getLocalLanguage()); // 存放用户的设备层面的语言, "_language":语言
            body.put("_manufacturer", SPUtils.getString("manufacturer")); // 存放设备的生产厂商, "_manufacturer":生产厂商
            // Platform is fixed at 1 for Android.
            body.put("_platform", 1); // 存放平台id, "_platform":平台 1 android
            body.put("_os_type", OSTypeUtil.getOSType());//System Type
            body.put("_os_version", SPUtils.getString("os_version")); // 存放Android操作系统版本, "_os_version":操作系统版本
            body.put("_device_model", SPUtils.getString("device_modle")); // 存放设备的型号, "_device_model":设备型号
            // Without a Context, all screen, network, app and channel fields below are left out of
            // the body.
            if(Objects.isNotNull(context)){
                body.put("_screen_height", OsUtil.getHeight(context)); // 获得当前的屏幕的高度像素
                body.put("_screen_width", OsUtil.getWidth(context)); // 获得当前的屏幕的宽度像素
                // 2 means tablet and 1 means any other device.
                body.put("_device_type", OsUtil.isTablet(context) ? 2 : 1); // 是否是平板
                body.put("_network_type", NetworkUtils.getNetworkConnectionState(context)); // 保存当前网络类型
                body.put("_app_version", OsUtil.getAppVersionString(context)); // 获得当前应用的版本号
                // The version code is sent as a string, not a number.
                body.put("_app_version_code", String.valueOf(OsUtil.getAppVersionCode(context))); // 获得当前应用的版本号
                body.put("_package_name", OsUtil.getPackageName(context)); // 获得当前应用包名
                body.put("_app_name", OsUtil.getAppName(context)); // 获得当前应用名称
                String channel = Global.getInstance().getUserInfo().getChannel();
                // A channel set in user info takes priority. When it is empty, the channel is read
                // through OsUtil.getAppChannel using the UMENG_CHANNEL key.
                body.put("_channel", Objects.isEmpty(channel) ? OsUtil.getAppChannel(context, "UMENG_CHANNEL") : channel); // 获得当前应用渠道号
            }

            // 自定义ID
            JSONObject customIDProperties;
            // Each of the three custom-id objects is added only when RCGlobal returns a non-null
            // value.
            if (Objects.isNotNull(customIDProperties = RCGlobal.getInstance().getCustomIDProperties())) {
                body.put("_custom_id", customIDProperties);
            }

            // 自定义事件ID
            JSONObject customEventIDProperties;
            if (Objects.isNotNull(customEventIDProperties = RCGlobal.getInstance().getCustomIDEventProperties())) {
                body.put("_event_custom_id", customEventIDProperties);
            }

            // 自定义用户ID
            JSONObject customUserIDProperties;
            if (Objects.isNotNull(customUserIDProperties = RCGlobal.getInstance().getCustomIDUserProperties())) {
                body.put("_user_custom_id", customUserIDProperties);
            }

            // 事件属性
            body.put("event_properties", RCGlobal.getInstance().getEventProperties());

            // 用户属性
            body.put("user_properties", RCGlobal.getInstance().getUserProperties());

            // The cached server response is parsed again with RCUtil.getReceiverInfos, and only
            // entries whose "from" value is 2 (stored as source) are kept. For example, params
            // [{from:2, entity_id:"e1", group_id:"g1"}, {from:1, entity_id:"e2"}] yields
            // experiment_history [{"entity_id":"e1","group_id":"g1"}].
            String resString = SPUtils.getString("reciever_result", "");
            if (Objects.isNotEmpty(resString)) {
                // A malformed cached string throws here and is handled by the outer catch. The
                // body then lacks experiment_history but keeps every field set above.
                List<RemoteConfigInfo> entityList = RCUtil.getReceiverInfos(new JSONObject(resString));
                JSONArray experimentArray = new JSONArray();
                if (entityList.size() > 0) {
                    for (RemoteConfigInfo entity : entityList) {
                        if (Objects.isNotNull(entity)) {
                            if (entity.source == 2) {
                                JSONObject experimentJson = new JSONObject();
                                experimentJson.put("entity_id", entity.entity_id);
                                experimentJson.put("group_id", entity.group_id);
                                experimentArray.put(experimentJson);
                            }
                        }
                    }
                }

                // The key is left out entirely rather than sent as an empty array.
                if (experimentArray.length() > 0) {
                    body.put("experiment_history", experimentArray);
                }
            }
        } catch (Exception e) {
            // The error goes both to the logger and to a recorded log event with code 20005,
            // naming this class and method.
            Global.getInstance().getLogger().logError(e);
            RecordEventUtil.composeRecordLogEvent(20005, e.toString(), null, TAG, "composeBody()", 0);
        }

        return body;
    }


}
