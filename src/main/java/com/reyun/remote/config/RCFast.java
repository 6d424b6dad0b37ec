/*
 * Reads remote-config values synchronously from the local database and the user-supplied default
 * cache, without any network request. Each lookup first asks SeDbManager for stored server rows
 * and consults UserDefaultHelper only for keys the database lacks, so a stored server value is
 * never replaced by a default. Reading a non-null value through getValueFromRemoteConfigInfo also
 * runs trackShunt, which may report an A/B-test shunt event and record it so it is not reported
 * again. The timed variants then send a cost event through RCUtil carrying the elapsed
 * milliseconds and the result.
 */
package com.reyun.remote.config;

import com.reyun.remote.config.flow.UserDefaultHelper;
import com.reyun.remote.config.info.TimeCostInfo;
import com.reyun.remote.config.util.RCUtil;
import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.utils.Objects;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: 快速获取云控/缓存相关
 **/
public class RCFast {
    public static final String TAG = "SolarEngineSDK.RCFast";

    /**
     * Holder idiom: INSTANCE is created when this class is first touched by getInstance, and class
     * initialisation makes that creation thread-safe without locking.
     */
    public static final class ClassHolder {
        public static final RCFast INSTANCE = new RCFast();
    }

    public static RCFast getInstance() {
        return ClassHolder.INSTANCE;
    }
    private RCFast() {

    }

    /******************************相关fast获取数据新增的统计 start **********************************/
    /**
     * fast 拉取的全量数据总耗时
     */
    private void setApiTotalDurationAndSendEvent(long startTime,String paramKey,Object value){
        //自定义事件
        TimeCostInfo costInfo = new TimeCostInfo();
        // code and retryCount use -1 as a flag value, and both request-side durations stay 0,
        // because this path builds no request body and calls no API.
        costInfo.code =-1;//特殊标志位
        costInfo.errorMessage ="";
        costInfo.userAppkey = RCGlobal.getInstance().getAppKey();
        costInfo.retryCount =-1;
        costInfo.buildRequestBodyDuration =0;
        costInfo.apiRequestDuration =0;
        // The clock is read twice, so the two durations can differ by a millisecond; e.g. start
        // 1000, reads at 1012 and 1013 give 12 and 13.
        costInfo.dataProcessDuration = System.currentTimeMillis() - startTime;
        costInfo.apiTotalDuration = System.currentTimeMillis() - startTime;
        costInfo.paramKey = paramKey;
        // result is null when a key was not found, the single value for key reads, or the whole
        // merged JSONObject for full reads.
        costInfo.result = value;
        RCUtil.sendRequestCostCustomEvent(costInfo);
    }

    /**
     * Reports a shunt event for a value that was just read, unless the database already holds a
     * matching record for this subject, group, entity and app key.
     */
    private void trackShunt(RemoteConfigInfo remoteConfigInfo) {
        if (Objects.isNull(remoteConfigInfo)) {
            return;
        }
        int dataStatus = remoteConfigInfo.data_status;
        int source = remoteConfigInfo.source;
        String subjectValue = remoteConfigInfo.subject_value;
        String groupId = remoteConfigInfo.group_id;
        String entityId = remoteConfigInfo.entity_id;
        int status = remoteConfigInfo.status;
        String appkey = RCGlobal.getInstance().getAppKey();
        boolean isExist = false;
        // The duplicate lookup runs only when all four identifiers are non-empty; otherwise
        // isExist stays false.
        if (Objects.isNotEmpty(subjectValue)
                && Objects.isNotEmpty(groupId)
                && Objects.isNotEmpty(entityId)
                && Objects.isNotEmpty(appkey)
        ) {
            isExist = SeDbManager.getInstance().isReportShuntEvent(remoteConfigInfo.subject_value,
                    remoteConfigInfo.group_id, remoteConfigInfo.entity_id, RCGlobal.getInstance().getAppKey());
        }
        // Rows with data_status 1 never report, and only source 2 triggers the event; e.g.
        // data_status 0, source 2 and no stored record reports, while source 1 does nothing.
        if (dataStatus != 1 && !isExist) {
            if (source == 2) {
                SolarEngineManager.getInstance().trackABtestShunt(groupId, entityId, status);

                // Storing the record makes the next read of the same combination find isExist true
                // and skip reporting; with any identifier empty nothing is stored, so such rows
                // report on every read.
                if (Objects.isNotEmpty(subjectValue)
                        && Objects.isNotEmpty(groupId)
                        && Objects.isNotEmpty(entityId)
                        && Objects.isNotEmpty(appkey)
                ) {
                    SeDbManager.getInstance().insertShunt(subjectValue, groupId, entityId, appkey);
                }
            }
        }
    }
    /**
     * 快速获取全量结果
     *
     * @return JSONObject
     */
    public JSONObject getRemoteConfigValueFast() {
        long startTime = System.currentTimeMillis();
        JSONObject dataObj = new JSONObject();
        // Server rows go in first so that the default pass below can only fill gaps.
        List<RemoteConfigInfo> infos = SeDbManager.getInstance().findRemoteConfigInfos();
        if (Objects.isNotNull(infos) && infos.size() > 0) {
            for (RemoteConfigInfo remoteConfigInfo : infos) {
                if (Objects.isNotNull(remoteConfigInfo)) {
                    try {
                        // Rows with an empty name or null value are skipped; if two rows share a
                        // name, put keeps the later one.
                        if (Objects.isNotEmpty(remoteConfigInfo.name) && Objects.isNotNull(remoteConfigInfo.value)) {
                            dataObj.put(remoteConfigInfo.name, remoteConfigInfo.value);
                        }
                    } catch (JSONException e) {
                        Global.getInstance().getLogger().logError(e);
                    }
                }
            }
        }

        //首次安装并未触发getRemoteConfig方法，返回兜底参数
        List<RemoteConfigInfo> defaultConfigs = UserDefaultHelper.getInstance().getUserDefaultCache();
        // A default is added only when the name is still absent, e.g. server a=1 and defaults
        // a=0,b=2 give {a:1,b:2}.
        if (defaultConfigs.size() > 0) {
            for (RemoteConfigInfo defaultInfo : defaultConfigs) {
                if (Objects.isNotNull(defaultInfo)) {
                    try {
                        if (Objects.isNotEmpty(defaultInfo.name)) {
                            if (!dataObj.has(defaultInfo.name) && Objects.isNotNull(defaultInfo.value)) {
                                dataObj.put(defaultInfo.name, defaultInfo.value);
                            }
                        }
                    } catch (JSONException e) {
                        Global.getInstance().getLogger().logError(e);
                    }
                }
            }
        }
        // Values are copied straight from rows here, so unlike single-key reads no shunt tracking
        // runs; the cost event carries a null paramKey.
        setApiTotalDurationAndSendEvent(startTime,null,dataObj);
        return dataObj;
    }

    /**
     * 快速获取泛型全量结果
     *
     * @return JSONObject
     */
    public <V> V getRemoteConfigValueFast(V defaultValue) {
        // Builds the same merged object as the untyped overload but sends no cost event.
        JSONObject dataObj = new JSONObject();
        List<RemoteConfigInfo> infos = SeDbManager.getInstance().findRemoteConfigInfos();
        if (Objects.isNotNull(infos) && infos.size() > 0) {
            for (RemoteConfigInfo remoteConfigInfo : infos) {
                if (Objects.isNotNull(remoteConfigInfo)) {
                    try {
                        if (Objects.isNotEmpty(remoteConfigInfo.name) && Objects.isNotNull(remoteConfigInfo.value)) {
                            dataObj.put(remoteConfigInfo.name, remoteConfigInfo.value);
                        }
                    } catch (JSONException e) {
                        Global.getInstance().getLogger().logError(e);
                    }
                }
            }
        }

        //首次安装并未触发getRemoteConfig方法，返回兜底参数
        List<RemoteConfigInfo> defaultConfigs = UserDefaultHelper.getInstance().getUserDefaultCache();
        if (defaultConfigs.size() > 0) {
            for (RemoteConfigInfo defaultInfo : defaultConfigs) {
                if (Objects.isNotNull(defaultInfo)) {
                    try {
                        if (Objects.isNotEmpty(defaultInfo.name)) {
                            if (!dataObj.has(defaultInfo.name) && Objects.isNotNull(defaultInfo.value)) {
                                dataObj.put(defaultInfo.name, defaultInfo.value);
                            }
                        }
                    } catch (JSONException e) {
                        Global.getInstance().getLogger().logError(e);
                    }
                }
            }
        }
        // The cast is unchecked, so the caller's V must be JSONObject or a supertype for its
        // assignment to succeed.
        return (V) dataObj;
    }

    /**
     * 快速获取paramKey的值
     *
     * @param paramKey 参数名称（服务端创建规则时所填参数名）
     * @return Object
     */
    public Object getRemoteConfigValueFromKeyFast(String paramKey) {
        long startTime = System.currentTimeMillis();
        // An empty key returns before any lookup, so no cost event is sent.
        if (Objects.isEmpty(paramKey)) {
            return null;
        }
        RemoteConfigInfo info = SeDbManager.getInstance().findOne(paramKey);
        // A database miss falls back to the default cache, which covers the first run before any
        // server fetch.
        if (Objects.isNull(info)) {
            //首次安装并未触发getRemoteConfig方法，返回兜底参数
            info = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
        }
        // A key missing from both sources gives null info, which yields null here, so a cost event
        // with a null result is still sent.
        Object value = this.getValueFromRemoteConfigInfo(info);
        setApiTotalDurationAndSendEvent(startTime,paramKey,value);
        return value;
    }

    /**
     * 快速获取paramKey的值
     *
     * @param paramKey     参数名称（服务端创建规则时所填参数名）
     * @param defaultValue 默认值
     * @return Object
     */
    public <V> V getRemoteConfigValueFromKeyFast(String paramKey, V defaultValue) {
        long startTime = System.currentTimeMillis();
        // Empty key: the default is returned at once with no cost event.
        if (Objects.isEmpty(paramKey)) {
            return defaultValue;
        }
        RemoteConfigInfo info = SeDbManager.getInstance().findOne(paramKey);
        if (Objects.isNull(info)) {
            //首次安装并未触发getRemoteConfig方法，返回兜底参数
            info = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
        }
        // Missing from both sources: the event is sent with a null result and the caller's default
        // is returned.
        if(Objects.isNull(info)){
            setApiTotalDurationAndSendEvent(startTime,paramKey,null);
            return defaultValue;
        }
        V value = this.getValueFromRemoteConfigInfo(info, defaultValue);
        setApiTotalDurationAndSendEvent(startTime,paramKey,value);
        // A null stored value comes back as defaultValue, and so does a value of the wrong class
        // through the catch below.
        return Objects.isNull(value) ? defaultValue : value;
    }

    /**
     * 快速获取paramKey的值
     *
     * @param paramKey     参数名称（服务端创建规则时所填参数名）
     * @param defaultValue 默认值
     * @return Object
     */
    public <V> V getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(String paramKey, V defaultValue) {
        // Same lookup as the timed generic overload but never sends a cost event; shunt tracking
        // still runs.
        if (Objects.isEmpty(paramKey)) {
            return defaultValue;
        }
        RemoteConfigInfo info = SeDbManager.getInstance().findOne(paramKey);
        if (Objects.isNull(info)) {
            //首次安装并未触发getRemoteConfig方法，返回兜底参数
            info = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
        }
        if(Objects.isNull(info)){
            return defaultValue;
        }
        V value = this.getValueFromRemoteConfigInfo(info, defaultValue);
        return Objects.isNull(value) ? defaultValue : value;
    }

    /**
     * 根据paramKey精确查找数据
     *
     * @param paramKey 参数名称（服务端创建规则时所填参数名）
     * @return Object
     */
    public Object getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(String paramKey) {
        // Untimed twin of getRemoteConfigValueFromKeyFast(String); shunt tracking still runs for a
        // non-null value.
        if (Objects.isEmpty(paramKey)) {
            return null;
        }
        RemoteConfigInfo info = SeDbManager.getInstance().findOne(paramKey);
        if (Objects.isNull(info)) {
            //首次安装并未触发getRemoteConfig方法，返回兜底参数
            info = UserDefaultHelper.getInstance().getValueFromUserDefaultCache(paramKey);
        }
        if(Objects.isNull(info)){
            return null;
        }
        Object value = this.getValueFromRemoteConfigInfo(info);
        return value;
    }

    /**
     * 从RemoteConfigInfo对象中获取Object型value
     *
     * @param remoteConfigInfo RemoteConfigInfo对象
     * @return Object
     */
    public Object getValueFromRemoteConfigInfo(RemoteConfigInfo remoteConfigInfo) {
        if (Objects.isNull(remoteConfigInfo)) {
            return null;
        }
        Object value = remoteConfigInfo.value;
        // Tracking fires only when a value is actually returned, so a null value never reports a
        // shunt.
        if (Objects.isNotNull(value)) {
            trackShunt(remoteConfigInfo);
        }
        return value;
    }

    /**
     * 从RemoteConfigInfo对象中获取泛型型value
     *
     * @param remoteConfigInfo RemoteConfigInfo对象
     * @param defaultValue     默认值
     * @param <V>              泛型
     * @return V
     */
    public <V> V getValueFromRemoteConfigInfo(RemoteConfigInfo remoteConfigInfo, V defaultValue) {
        // A null info yields the default and reports nothing.
        if (Objects.isNull(remoteConfigInfo)) {
            return defaultValue;
        }
        Object value = remoteConfigInfo.value;
        // Tracking happens before the type check, so a value that then fails the cast is still
        // reported even though the default is returned.
        if (Objects.isNotNull(value)) {
            trackShunt(remoteConfigInfo);
        }
        try {
            // With a null default there is no class to check, so the raw value is returned
            // unchecked; e.g. default Integer 5 against a stored String makes cast throw, and 5 is
            // returned.
            if (Objects.isNull(value)){
                return defaultValue;
            } else {
                // Class.cast throws for a value of another type than the default's, which then
                // answers.
                return Objects.isNull(defaultValue) ? (V) value : (V) defaultValue.getClass().cast(value);
            }
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /*********************** 相关fast获取数据 end **************************/
}
