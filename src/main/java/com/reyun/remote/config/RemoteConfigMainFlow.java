/*
 * Starts remote config when the SDK has initialised: init clears outdated cached config when
 * needed, schedules periodic refetches and then fetches once right away. clearRcCache acts only
 * when the merge type is WITH_USER and RCUtil reports a version update; it then wipes the
 * remote-config table, sets a preference flag and re-imports any legacy result string. Polling
 * uses a Timer whose period is the server interval clamped between configurable bounds. Each tick
 * and the initial fetch send a request with an empty key and no callback.
 */
package com.reyun.remote.config;

import android.annotation.SuppressLint;

import com.reyun.remote.config.api.GetRemoteConfigService;
import com.reyun.remote.config.util.RCUtil;
import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc: 云控功能入口
 **/
public final class RemoteConfigMainFlow {
    public static final String TAG = "SolarEngineSDK.RemoteConfigMainFlow";
    /**
     * 1,800,000 ms and 86,400,000 ms; both fit in int arithmetic before widening to long.
     */
    public static final long HALF_HOUR_MILLISECOND = 1000 * 60 * 30;
    public static final long TWENTY_FOUR_HOUR_MILLISECOND = 1000 * 60 * 60 * 24;
    public static final class ClassHolder {
        public static final RemoteConfigMainFlow INSTANCE = new RemoteConfigMainFlow();
    }

    public static RemoteConfigMainFlow getInstance() {
        return ClassHolder.INSTANCE;
    }

    private RemoteConfigMainFlow() {

    }

    private void clearRcCache(){
        //相较于老版本是否有版本更新，有版本更新并且当前配置为合并，老版本的返回结果是无用的，
        //应该先删除缓存的老数据，再重新写入
        if(RCGlobal.getInstance().getRemoteConfig().getMergeType() == RemoteConfig.MergeType.WITH_USER){
            if (RCUtil.isUpdateVersion()) {
                // All rows are removed before the legacy result is re-inserted, so the imported
                // rows survive this clear.
                SeDbManager.getInstance().rcRemoveAll();
                //更新版本，则置为清除所有云控功能使用过的缓存
                SPUtils.putBoolean("is_clear_rc_cache", true);
                String receiverResult = SPUtils.getString("reciever_result", "");
                if (Objects.isNotEmpty(receiverResult)) {
                    injectionOldReceiverResult(receiverResult);
                }
            }
        }
    }

    /**
     * 将老的服务端云控结果解析之后插入新数据表中，老的返回结果key：reciever_result
     *
     * @param receiverResult 老云控返回结果
     */
    private void injectionOldReceiverResult(String receiverResult) {
        try {
            JSONObject dataObj = new JSONObject(receiverResult);
            List<RemoteConfigInfo> infos = RCUtil.getReceiverInfos(dataObj);
            if (infos.size() > 0) {
                for (RemoteConfigInfo it : infos) {
                    if (Objects.isNotNull(it)) {
                        SeDbManager.getInstance().rcServerInsert(it);
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure is recorded with code 20001 and logged, and no legacy rows are
            // inserted.
            RecordEventUtil.composeRecordLogEvent(20001,e.toString(),null,TAG,"injectionOldReceiverResult()",0);
            Global.getInstance().getLogger().logError(e);
        }
    }

    /**
     * 开启定时器，进行轮询回调
     */
    private void startPolling() {
        //获取时间间隔服务器下发的参考值
        long interval = Global.getInstance().getSettingInfo().ruleInterval * 1000L;
        //获取自定义配置轮询最小时间间隔
        long minRange = Global.getInstance().getSettingInfo().rulePolingMinRange;
        // Range settings are in seconds and fall back to 30 minutes and 24 hours when not
        // positive.
        long minInterval = minRange > 0 ? (minRange * 1000) : HALF_HOUR_MILLISECOND;
        //获取自定义配置轮询最大间隔
        long maxRange = Global.getInstance().getSettingInfo().rulePolingMaxRange;
        long pollingInterval = maxRange > 0 ? (maxRange * 1000) : TWENTY_FOUR_HOUR_MILLISECOND;
        //将服务端下发的参照值限制在最小与最大间隔之间
        if (interval < minInterval) {
            pollingInterval = minInterval;
        } else if (interval <= pollingInterval) {
            pollingInterval = interval;
        }
        // The first run comes one full period after scheduling, which is why init also requests
        // immediately.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                GetRemoteConfigService getRemoteConfigService = new GetRemoteConfigService();
                getRemoteConfigService.requestRemoteConfig("", null);
            }
        }, pollingInterval, pollingInterval);
    }

    /**
     * 入口处调用，SDK初始化完成时调用入口
     *
     */
    @SuppressLint("LongLogTag")
    public void init() {
        //先根据参数判断是否有版本更新，如果有版本更新清除老的云控缓存
        clearRcCache();
        startPolling();
        GetRemoteConfigService getRemoteConfigService = new GetRemoteConfigService();
        //初始化时候调用一次更新参数
        getRemoteConfigService.requestRemoteConfig("", null);
    }
}
