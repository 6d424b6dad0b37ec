/*
 * Fetches remote configuration and hands one value, or the whole config, to a caller's receiver.
 * Each requestRemoteConfig call is queued on a single worker thread. That thread builds the
 * request body, stamps timings, and chooses TCP or HTTPS from the settings and the shared RCGlobal
 * flag. When a response has a data object and a _combination_id, it is stored through SPUtils and
 * merged into the local cache, and the group id lists are rebuilt from the stored copy; the key is
 * then resolved from the response or through RCFast's local lookup. Error paths mostly end in that
 * same local lookup through setCallBack, and the timing fields and retry counter are instance
 * state that sendRequestCost reports and resets.
 */
package com.reyun.remote.config.api;

import android.os.SystemClock;

import com.reyun.remote.config.OnRemoteConfigReceivedData;
import com.reyun.remote.config.OnRemoteConfigReceivedGenericsData;
import com.reyun.remote.config.RCFast;
import com.reyun.remote.config.RCGlobal;
import com.reyun.remote.config.RemoteConfigManager;
import com.reyun.remote.config.flow.LocalCacheHelper;
import com.reyun.remote.config.info.TimeCostInfo;
import com.reyun.remote.config.util.RCComposeEventDataUtil;
import com.reyun.remote.config.util.RCUtil;
import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.db.RemoteConfigInfo;
import com.reyun.solar.engine.net.SeCallBack;
import com.reyun.solar.engine.net.SeHttpClient;
import com.reyun.solar.engine.net.SeRequest;
import com.reyun.solar.engine.net.SeResponse;
import com.reyun.solar.engine.net.SeResponseBody;
import com.reyun.solar.engine.net.api.BaseApi;
import com.reyun.solar.engine.net.socket.CommonError;
import com.reyun.solar.engine.net.socket.IListener;
import com.reyun.solar.engine.net.socket.Response;
import com.reyun.solar.engine.net.socket.SocketManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.NetworkUtils;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two parallel call chains run through this class. The generic chain passes a receiver typed by V
 * along with a default value, and has a fetch-all branch. The untyped chain uses
 * OnRemoteConfigReceivedData. Both share the executor, the timing fields, the counters and the
 * storage keys, so a change to the parsing or caching in one chain usually has to be repeated in
 * the other.
 */
public final class GetRemoteConfigService extends BaseApi {

    public static final String TAG = "SolarEngineSDK.GetRemoteConfigService";
    /**
     * HTTP retry counter, shared by both chains. It is incremented in a task on the executor and
     * read and reset in the HTTP failure callbacks. With ruleRetryTimes at 0 the limit is 2:
     * failures seen at count 0 and 1 retry, and the third failure falls back.
     */
    public volatile int count = 0;
    /**
     * elapsedRealtime stamps for one fetch: fetchTime at start, requestTime after the body is
     * built, responseTime when an answer or the final failure arrives. A zero in requestTime or
     * responseTime means that stage was not reached, which setTimeCostInfo checks before
     * subtracting.
     */
    public long fetchTime = 0L;
    public long requestTime = 0L;
    public long responseTime = 0L;

    /**
     * Stamped by sendRequestCost just before each report, so it marks the end of the fetch for
     * apiTotalDuration and dataProcessDuration.
     */
    public long lastTime = 0L;
    /**
     * Copied as is into each timing report's code field.
     */
    public int responseCode = -1;
    /**
     * Replaced at the start of every attempt, including each HTTP or TCP retry, so a retried fetch
     * reports the timings of its last attempt only.
     */
    public TimeCostInfo timeCostInfo;
    public String errorMessage = "";
    /**
     * Counts TCP errors on this instance across fetches and both chains. Once it passes 2, the
     * shared RCGlobal flag is set false, so the restarted fetch and later ones go over HTTPS while
     * that flag stays false.
     */
    public int remoteTcpRetryCount = 0;

    /**
     * One thread, so fetch starts and HTTP retries queued here run one after another in submission
     * order. The task only runs the code up to handing the request to SeHttpClient or
     * SocketManager; the answer arrives in their callbacks.
     */
    public final ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SE_REMOTE_CONFIG_REPORT");
        }
    });

    /**
     * A false result sends the fetch straight to the local fallback, with no request made.
     */
    public boolean isCanUseNetWork() {
        return NetworkUtils.isCanConnectionNetWork(Global.getInstance().getContext());
    }

    /**
     * Queues the fetch and returns at once; the receiver is called later with the response value,
     * the local value or defaultValue. HTTP retries come back through this method, so each retry
     * waits behind tasks already queued.
     */
    public <V> void requestRemoteConfig(final String paramKey, final V defaultValue, final OnRemoteConfigReceivedGenericsData<V> receivedData) {
        if (Objects.isNotNull(executorService)) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    startFetchRemoteConfigWithReturnGenerics(paramKey, defaultValue, receivedData);
                }
            });
        }
    }

    /**
     * Same queuing as the generic entry point, but the receiver gets a plain Object and no default
     * value is involved.
     */
    public void requestRemoteConfig(final String paramKey, final OnRemoteConfigReceivedData receivedData) {
        if (Objects.isNotNull(executorService)) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    startFetchRemoteConfig(paramKey, receivedData);
                }
            });
        }
    }

    /**
     * Resets the per-fetch timing fields first, because setTimeCostInfo subtracts them and values
     * left from an earlier fetch would skew the report. Runs on the executor thread, or on a
     * socket callback when retryTcp restarts it.
     */
    private <V> void startFetchRemoteConfigWithReturnGenerics(final String paramKey, final V defaultValue, final OnRemoteConfigReceivedGenericsData<V> receivedData) {
        timeCostInfo = new TimeCostInfo();
        fetchTime = SystemClock.elapsedRealtime();
        requestTime = 0L;
        responseTime = 0L;
        errorMessage = "";
        // Without network, requestTime and responseTime stay 0, so the report counts the whole
        // time as data processing.
        if (!isCanUseNetWork()) {
            setCallBack(receivedData, paramKey, defaultValue);
            Global.getInstance().getLogger().logError(TAG, "network is can not use");
            return;
        }
        // The body is built before requestTime is stamped, so buildRequestBodyDuration covers
        // composeBody.
        final JSONObject body = RCComposeEventDataUtil.composeBody();
        Global.getInstance().getLogger().logDebug(TAG, "body:" + body.toString());
        requestTime = SystemClock.elapsedRealtime();
        final int enableTcp = Global.getInstance().getSettingInfo().enableTcp;
        //有自定义域名且没有自定义tcp域名时，改走https
        if (Global.getInstance().customdomainAvailable() && RCGlobal.getInstance().isRemoteCanUseTcp && Objects.isEmpty(Global.getInstance().getCustomDomain().getTcpRuleHost())) {
            // The flag lives on RCGlobal, so this switch to HTTPS also applies to fetches that
            // follow, in both chains.
            RCGlobal.getInstance().isRemoteCanUseTcp = false;
        }
        // TCP is used only when enableTcp is exactly 1 and the shared flag is still true; any
        // other setting goes to HTTPS.
        if (enableTcp == 1 && RCGlobal.getInstance().isRemoteCanUseTcp) {
            String tcpDomainName = Global.getInstance().getSettingInfo().tcpRuleDomain;
            // An empty tcpRuleDomain falls back to the built-in remote config host.
            if (Objects.isEmpty(tcpDomainName)) {
                tcpDomainName = DomainNameConfig.getRemoteConfigServiceHost();
            }
            int timeout = Global.getInstance().getSettingInfo().tcpTimeout;
            // Settings are in seconds: a tcpTimeout of 5 becomes 5000 ms, and 0 or a negative
            // value uses 30000 ms.
            if (timeout > 0) {
                timeout = timeout * 1000;
            } else {
                timeout = 30000;
            }
            timeCostInfo.requestType = "tcp";
            timeCostInfo.userDomain = tcpDomainName;
            sendRemoteTcpRequestWithReturnGenerics(tcpDomainName, timeout, body, receivedData, paramKey, defaultValue);
        } else {
            String ruleDomain = Global.getInstance().getSettingInfo().ruleDomain;
            String url;
            // A non-empty ruleDomain is joined directly with REMOTE_CONFIG_PATH, with no separator
            // added between them.
            if (Objects.isNotEmpty(ruleDomain)) {
                url = ruleDomain + DomainNameConfig.REMOTE_CONFIG_PATH;
            } else {
                url = DomainNameConfig.getRemoteConfigServiceUrl();
            }
            int timeout = Global.getInstance().getSettingInfo().ruleTimeout;
            // A ruleTimeout of 10 becomes 10000 ms; 0 or a negative value uses 60000 ms, twice the
            // TCP default.
            if (timeout > 0) {
                timeout = timeout * 1000;
            } else {
                timeout = 60000;
            }
            timeCostInfo.requestType = "https";
            timeCostInfo.userDomain = url;
            sendRemoteRequestWithReturnGenerics(url, timeout, body, receivedData, paramKey, defaultValue);
        }
    }

    /**
     * Posts the body over HTTPS and resolves the key when the answer arrives. An empty url or a
     * null body returns here without calling the receiver.
     */
    private <V> void sendRemoteRequestWithReturnGenerics(String url, final int timeout, final JSONObject body, final OnRemoteConfigReceivedGenericsData<V> receivedData, final String paramKey, final V defaultValue) {
        if (Objects.isEmpty(url) || Objects.isNull(body)) {
            return;
        }
        // Newline characters are stripped from the serialized body before it is posted.
        SeRequest request = SeRequest.create().url(url).timeout(timeout).post(body.toString().replaceAll("\n", ""));
        if (Objects.isNotNull(request)) {
            Global.getInstance().getLogger().logDebug(TAG, "request2 url:" + url);
            SeHttpClient.getInstance().enqueue(request, new SeCallBack() {
                @Override
                public void onFailed(SeRequest request, SeResponse response) {
                    // A ruleRetryTimes of 0 or less means 2. Retries happen only on this failure
                    // callback; a response that arrives but cannot be used goes straight to the
                    // fallback.
                    int maxRetryCount = Global.getInstance().getSettingInfo().ruleRetryTimes;
                    if (maxRetryCount <= 0) {
                        maxRetryCount = 2;
                    }
                    if (count >= maxRetryCount) {
                        responseTime = SystemClock.elapsedRealtime();
                        errorMessage = SeResponse.getMessage(response);
                        setCallBack(receivedData, paramKey, defaultValue);
                        // The counter is shared by every request on this instance. It returns to 0
                        // here, after retries run out, and once a fetch has answered
                        // (sendRequestCost), so the next fetch gets the full retry budget again.
                        count = 0;
                        RecordEventUtil.composeRecordLogEvent(20003, response.message(), null, TAG, "onFailed(" + paramKey + ")", maxRetryCount);
                        Global.getInstance().getLogger().logError(TAG, SeResponse.getMessage(response));
                    } else {
                        // The increment runs on the executor, and requestRemoteConfig queues yet
                        // another task for the new attempt. The receiver is not called until a
                        // later attempt answers or the limit is reached.
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                count++;
                                requestRemoteConfig(paramKey, defaultValue, receivedData);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(SeRequest request, SeResponse response) {
                    // Stamped before any checks, so even an unusable response reports its API
                    // time.
                    responseTime = SystemClock.elapsedRealtime();
                    if (Objects.isNull(response)) {
                        setCallBack(receivedData, paramKey, defaultValue);
                        Global.getInstance().getLogger().logError(TAG, "http response is null");
                        return;
                    }
                    try {
                        SeResponseBody responseBody = response.body();
                        if (Objects.isNull(responseBody)) {
                            setCallBack(receivedData, paramKey, defaultValue);
                            return;
                        }
                        String responseText = responseBody.string();
                        if (Objects.isEmpty(responseText)) {
                            setCallBack(receivedData, paramKey, defaultValue);
                            return;
                        }
                        Global.getInstance().getLogger().logDebug(TAG, "get remote config response------:" + responseText);
                        try {
                            // Only the top-level data object is read; a missing one falls back to
                            // the local value.
                            JSONObject data = (new JSONObject(responseText)).optJSONObject("data");
                            if (Objects.isNull(data)) {
                                setCallBack(receivedData, paramKey, defaultValue);
                                return;
                            }
                            // A data object without _combination_id counts as unusable, and
                            // nothing is written to storage.
                            final String combinationId = data.optString("_combination_id");
                            if (Objects.isEmpty(combinationId)) {
                                setCallBack(receivedData, paramKey, defaultValue);
                                return;
                            } else {
                                final List<RemoteConfigInfo> receiverInfos = RCUtil.getReceiverInfos(data);
                                JSONArray arrayData = data.optJSONArray("params");
                                // reciever_result is overwritten only when params is a non-empty
                                // array, so an empty or missing params keeps the result stored
                                // earlier.
                                if (Objects.isNotNull(arrayData)) {
                                    if (arrayData.length() > 0) {
                                        //缓存在本地，方便获取去重后的id
                                        SPUtils.putString("reciever_result", data.toString());
                                    }
                                }
                                // combination_id is stored even when params is empty.
                                SPUtils.putString("combination_id", combinationId);
                                if (receiverInfos.size() > 0) {
                                    // The merge into the local cache runs before the key is
                                    // resolved below.
                                    mergeNormally(receiverInfos);
                                }
                                // Reads the stored copy back rather than using data directly. With
                                // params [], the id lists are rebuilt from the earlier stored
                                // response.
                                String storedResult = SPUtils.getString("reciever_result", "");
                                if (Objects.isNotEmpty(storedResult)) {
                                    JSONObject storedData = new JSONObject(storedResult);
                                    List<RemoteConfigInfo> storedInfos = RCUtil.getReceiverInfos(storedData);
                                    if (storedInfos.size() > 0) {
                                        setIdList(storedInfos);
                                    }
                                }
                                // With a null receiver or an empty key, the caches above are still
                                // updated but no value is resolved.
                                if (Objects.isNotEmpty(paramKey) && Objects.isNotNull(receivedData)) {
                                    // Fetch-all ignores receiverInfos and reads the whole config
                                    // through RCFast.
                                    if (paramKey.equals(RemoteConfigManager.PARAM_KEY_FETCH_ALL)) {
                                        getAllRemoteConfigValueFromKeyAsync(defaultValue, receivedData);
                                    } else {
                                        getRemoteConfigValueFromKeyAsync(paramKey, defaultValue, receivedData, receiverInfos);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // This catch also covers a stored reciever_result that no longer
                            // parses, which turns an otherwise usable response into the fallback.
                            setCallBack(receivedData, paramKey, defaultValue);
                            Global.getInstance().getLogger().logError(e);
                        }
                    } catch (Exception e) {
                        // Any other exception, for example one raised while reading the body, is
                        // logged as event 20005 under the name startFetchRemoteConfig.
                        setCallBack(receivedData, paramKey, defaultValue);
                        Global.getInstance().getLogger().logError(e);
                        RecordEventUtil.composeRecordLogEvent(20005, e.toString(), null, TAG, "startFetchRemoteConfig(" + paramKey + ")", 0);
                    }
                }
            });
        } else {
            // No request object could be built, so the receiver gets the local value.
            setCallBack(receivedData, paramKey, defaultValue);
            Global.getInstance().getLogger().logError(TAG, "rc request create failed");
        }
    }

    /**
     * Sends the body through SocketManager, wrapped in the envelope from getRemoteRequestParams.
     * The success handling matches the HTTPS branch step for step. Errors retry through retryTcp
     * instead of the count and ruleRetryTimes scheme.
     */
    private <V> void sendRemoteTcpRequestWithReturnGenerics(String url, int timeout, final JSONObject body, final OnRemoteConfigReceivedGenericsData<V> receivedData, final String paramKey, final V defaultValue) {
        if (Objects.isEmpty(url) || Objects.isNull(body)) {
            return;
        }
        String requestParams = getRemoteRequestParams(body);
        Global.getInstance().getLogger().logDebug(TAG, "start host:" + url);
        // Always port 80. timeout is already in milliseconds.
        SocketManager.getInstance().send(url, 80, timeout, requestParams, false, new IListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgressChange(final long total, final long current) {

            }

            @Override
            public void onSuccess(Response response) {
                // Stamped the same way as on the HTTPS path.
                responseTime = SystemClock.elapsedRealtime();
                if (response != null && response.result != null) {
                    String resultStr = response.result.toString();
                    if (Objects.isNotEmpty(resultStr)) {
                        Global.getInstance().getLogger().logError(TAG, "tcp get remote config response:" + resultStr);
                        try {
                            // The parsing, storage and lookup below repeat the HTTPS success
                            // branch. Keep the two in step when changing either one.
                            JSONObject jsonObject = new JSONObject(resultStr);
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (Objects.isNull(data)) {
                                setCallBack(receivedData, paramKey, defaultValue);
                                Global.getInstance().getLogger().logError(TAG, "data object is null");
                                return;
                            } else {
                                final String combinationId = data.optString("_combination_id");
                                if (Objects.isEmpty(combinationId)) {
                                    setCallBack(receivedData, paramKey, defaultValue);
                                    Global.getInstance().getLogger().logError(TAG, "combinationid is empty");
                                    return;
                                } else {
                                    final List<RemoteConfigInfo> receiverInfos = RCUtil.getReceiverInfos(data);
                                    JSONArray arrayData = data.optJSONArray("params");
                                    if (Objects.isNotNull(arrayData)) {
                                        if (arrayData.length() > 0) {
                                            //缓存在本地，方便获取去重后的id
                                            SPUtils.putString("reciever_result", data.toString());
                                        }
                                    }
                                    SPUtils.putString("combination_id", combinationId);
                                    if (receiverInfos.size() > 0) {
                                        mergeNormally(receiverInfos);
                                    }
                                    String storedResult = SPUtils.getString("reciever_result", "");
                                    if (Objects.isNotEmpty(storedResult)) {
                                        JSONObject storedData = new JSONObject(storedResult);
                                        List<RemoteConfigInfo> storedInfos = RCUtil.getReceiverInfos(storedData);
                                        if (storedInfos.size() > 0) {
                                            setIdList(storedInfos);
                                        }
                                    }
                                    if (Objects.isNotEmpty(paramKey) && Objects.isNotNull(receivedData)) {
                                        if (paramKey.equals(RemoteConfigManager.PARAM_KEY_FETCH_ALL)) {
                                            getAllRemoteConfigValueFromKeyAsync(defaultValue, receivedData);
                                        } else {
                                            getRemoteConfigValueFromKeyAsync(paramKey, defaultValue, receivedData, receiverInfos);
                                        }
                                    }
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            Global.getInstance().getLogger().logError(TAG, e.getMessage());
                            setCallBack(receivedData, paramKey, defaultValue);
                        }
                    } else {
                        Global.getInstance().getLogger().logError(TAG, "body result is empty");
                        setCallBack(receivedData, paramKey, defaultValue);
                    }
                } else {
                    setCallBack(receivedData, paramKey, defaultValue);
                    Global.getInstance().getLogger().logError(TAG, "tcp response is null!");
                }
            }

            @Override
            public void onError(CommonError error) {
                Global.getInstance().getLogger().logError(TAG, "tcp get remote config error:" + error.errorCode + "," + error.networkResponse);
                // Every error goes to retryTcp. The chain of retries ends when a later attempt
                // succeeds, or when the flag turns false and the restarted fetch takes HTTPS.
                retryTcp();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNetworking() {

            }

            // Locks the service instance, so the counter update, the flag change and the restart
            // happen together. The restart runs directly on this callback thread, not through the
            // executor. Example: errors 1 and 2 retry over TCP; error 3 sets the flag false, and
            // the restart goes over HTTPS.
            private void retryTcp() {
                synchronized (GetRemoteConfigService.this) {
                    remoteTcpRetryCount++;
                    if (remoteTcpRetryCount > 2) {
                        RCGlobal.getInstance().isRemoteCanUseTcp = false;
                    }
                    startFetchRemoteConfigWithReturnGenerics(paramKey, defaultValue, receivedData);
                }
            }

            @Override
            public void onRetry() {
            }
        });
    }

    /**
     * Resolves fetch-all through RCFast with defaultValue, then sends the timing report before the
     * receiver runs.
     */
    final <V> void getAllRemoteConfigValueFromKeyAsync(V defaultValue, final OnRemoteConfigReceivedGenericsData<V> receivedData) {
        if (Objects.isNull(receivedData)) {
            return;
        }
        // getRemoteConfigValueFast casts unchecked. A wrong V shows up as a ClassCastException in
        // the receiver's code, not here.
        V result = RCFast.getInstance().getRemoteConfigValueFast(defaultValue);
        sendRequestCost(RemoteConfigManager.PARAM_KEY_FETCH_ALL, result);
        receivedData.onResult(result);
    }

    /**
     * Looks in this response first. The first entry whose name equals paramKey is converted by
     * RCFast with defaultValue, and only a null result, or no match at all, leads to the local
     * lookup. Example: entries named b and a with key a take the second entry, while key c goes to
     * the local lookup. An exception, including one from an entry with a null name, gives the
     * receiver defaultValue.
     */
    final <V> void getRemoteConfigValueFromKeyAsync(String paramKey, V defaultValue, OnRemoteConfigReceivedGenericsData<V> receivedData, List<RemoteConfigInfo> remoteConfigInfos) {
        try {
            if (remoteConfigInfos.size() > 0) {
                V value = null;
                for (RemoteConfigInfo info : remoteConfigInfos) {
                    if (Objects.isNotNull(info)) {
                        if (info.name.equals(paramKey)) {
                            value = RCFast.getInstance().getValueFromRemoteConfigInfo(info, defaultValue);
                            if (Objects.isNotNull(value)) {
                                sendRequestCost(paramKey, value);
                                if (Objects.isNotNull(receivedData)) {
                                    receivedData.onResult(value);
                                }
                            }
                            // Stops at the first matching name even when its value is null; later
                            // entries with the same name are not tried.
                            break;
                        }
                    }
                }
                // Also true when the match produced null, so the receiver is called once in each
                // of these cases.
                if (Objects.isNull(value)) {
                    value = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey, defaultValue);
                    sendRequestCost(paramKey, value);
                    if (Objects.isNotNull(receivedData)) {
                        receivedData.onResult(value);
                    }
                }
            } else {
                V result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey, defaultValue);
                sendRequestCost(paramKey, result);
                if (Objects.isNotNull(receivedData)) {
                    receivedData.onResult(result);
                }
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(e);
            if (Objects.isNotNull(receivedData)) {
                receivedData.onResult(defaultValue);
            }
        }
    }

    /**
     * Local fallback for the generic chain; it does nothing for a null receiver or an empty key.
     * Fetch-all passes RCFast's whole config on, or null if reading it throws, and sends no timing
     * report. A single key is resolved by RCFast with defaultValue and is reported before the
     * receiver runs.
     */
    final <V> void setCallBack(OnRemoteConfigReceivedGenericsData<V> receivedData, String paramKey, V defaultValue) {
        if (Objects.isNull(receivedData) || Objects.isEmpty(paramKey)) {
            return;
        }
        if (paramKey.equals(RemoteConfigManager.PARAM_KEY_FETCH_ALL)) {
            JSONObject result = null;
            try {
                result = RCFast.getInstance().getRemoteConfigValueFast();
            } catch (Exception ignored) {
            }
            // Unchecked cast: the receiver gets a JSONObject whatever V is, so fetch-all callers
            // need V to be JSONObject or a supertype of it.
            receivedData.onResult((V) result);
        } else {
            V result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey, defaultValue);
            sendRequestCost(paramKey, result);
            receivedData.onResult(result);
        }
    }

    /**
     * Untyped counterpart of startFetchRemoteConfigWithReturnGenerics, with the same resets,
     * network check, transport choice and timeouts. Results go to an OnRemoteConfigReceivedData
     * with no default value.
     */
    private void startFetchRemoteConfig(final String paramKey, final OnRemoteConfigReceivedData callBack) {
        timeCostInfo = new TimeCostInfo();
        fetchTime = SystemClock.elapsedRealtime();
        requestTime = 0L;
        responseTime = 0L;
        errorMessage = "";
        if (!isCanUseNetWork()) {
            setCallBack(callBack, paramKey);
            Global.getInstance().getLogger().logError(TAG, "network is can not use");
            return;
        }
        final JSONObject body = RCComposeEventDataUtil.composeBody();
        Global.getInstance().getLogger().logDebug(TAG, "body:" + body.toString());
        requestTime = SystemClock.elapsedRealtime();
        final int enableTcp = Global.getInstance().getSettingInfo().enableTcp;
        //有自定义域名且没有自定义tcp域名时，改走https
        if (Global.getInstance().customdomainAvailable() && RCGlobal.getInstance().isRemoteCanUseTcp && Objects.isEmpty(Global.getInstance().getCustomDomain().getTcpRuleHost())) {
            // Same global switch to HTTPS as in the generic chain.
            RCGlobal.getInstance().isRemoteCanUseTcp = false;
        }
        if (enableTcp == 1 && RCGlobal.getInstance().isRemoteCanUseTcp) {
            String tcpDomainName = Global.getInstance().getSettingInfo().tcpRuleDomain;
            if (Objects.isEmpty(tcpDomainName)) {
                tcpDomainName = DomainNameConfig.getRemoteConfigServiceHost();
            }
            int timeout = Global.getInstance().getSettingInfo().tcpTimeout;
            if (timeout > 0) {
                timeout = timeout * 1000;
            } else {
                timeout = 30000;
            }
            timeCostInfo.requestType = "tcp";
            timeCostInfo.userDomain = tcpDomainName;
            sendRemoteTcpRequest(tcpDomainName, timeout, body, callBack, paramKey);
        } else {
            String ruleDomain = Global.getInstance().getSettingInfo().ruleDomain;
            String url;
            if (Objects.isNotEmpty(ruleDomain)) {
                url = ruleDomain + DomainNameConfig.REMOTE_CONFIG_PATH;
            } else {
                url = DomainNameConfig.getRemoteConfigServiceUrl();
            }
            int timeout = Global.getInstance().getSettingInfo().ruleTimeout;
            if (timeout > 0) {
                timeout = timeout * 1000;
            } else {
                timeout = 60000;
            }
            timeCostInfo.requestType = "https";
            timeCostInfo.userDomain = url;
            sendRemoteRequest(url, timeout, body, callBack, paramKey);
        }
    }

    /**
     * Untyped TCP send. Its success branch hands storage and lookup to dealRemoteSuccess instead
     * of doing them inline.
     */
    private void sendRemoteTcpRequest(String url, int timeout, final JSONObject body, final OnRemoteConfigReceivedData callBack, final String paramKey) {
        if (Objects.isEmpty(url) || Objects.isNull(body)) {
            return;
        }
        String requestParams = getRemoteRequestParams(body);
        Global.getInstance().getLogger().logDebug(TAG, "request host:" + url);
        // Port 80 and a timeout in milliseconds, as in the generic TCP send.
        SocketManager.getInstance().send(url, 80, timeout, requestParams, false, new IListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onProgressChange(final long total, final long current) {

            }

            @Override
            public void onSuccess(Response response) {
                responseTime = SystemClock.elapsedRealtime();
                if (response != null && response.result != null) {
                    String resultStr = response.result.toString();
                    if (Objects.isNotEmpty(resultStr)) {
                        Global.getInstance().getLogger().logError(TAG, "tcp get remote config response:" + resultStr);
                        try {
                            JSONObject jsonObject = new JSONObject(resultStr);
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (Objects.isNull(data)) {
                                setCallBack(callBack, paramKey);
                                Global.getInstance().getLogger().logError(TAG, "data object is null");
                            } else {
                                final String combinationId = data.optString("_combination_id");
                                if (Objects.isEmpty(combinationId)) {
                                    setCallBack(callBack, paramKey);
                                    Global.getInstance().getLogger().logError(TAG, "combinationid is empty");
                                } else {
                                    dealRemoteSuccess(data, combinationId, paramKey, callBack);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            Global.getInstance().getLogger().logError(TAG, e.getMessage());
                            setCallBack(callBack, paramKey);
                        }
                    } else {
                        Global.getInstance().getLogger().logError(TAG, "body result is empty");
                        setCallBack(callBack, paramKey);
                    }
                } else {
                    setCallBack(callBack, paramKey);
                    Global.getInstance().getLogger().logError(TAG, "tcp response is null!");
                }
            }

            @Override
            public void onError(CommonError error) {
                Global.getInstance().getLogger().logError(TAG, "tcp get remote config error:" + error.errorCode + "," + error.networkResponse);
                retryTcp();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onNetworking() {

            }

            // This is the same counter the generic chain uses, so TCP errors from both chains add
            // up toward the switch at 3.
            private void retryTcp() {
                synchronized (GetRemoteConfigService.this) {
                    remoteTcpRetryCount++;
                    if (remoteTcpRetryCount > 2) {
                        RCGlobal.getInstance().isRemoteCanUseTcp = false;
                    }
                    startFetchRemoteConfig(paramKey, callBack);
                }
            }

            @Override
            public void onRetry() {
            }
        });
    }


    /**
     * Builds the JSON envelope the socket send receives. URI is the HTTPS remote config URL, not
     * the TCP host; Method is post; Data is the body serialized as one string. A null or empty
     * body leaves Data out. An error while filling keeps whatever keys were already put.
     */
    private String getRemoteRequestParams(JSONObject data) {
        try {
            JSONObject jsonObject = new JSONObject();
            try {
                String url = DomainNameConfig.getRemoteConfigServiceUrl();
                if (Objects.isNotEmpty(url)) {
                    jsonObject.put("URI", url);
                }
                jsonObject.put("Method", "post");
                String dataStr = null;
                if (Objects.isNotNull(data)) {
                    if (data.length() > 0) {
                        dataStr = data.toString();
                    }
                }
                if (Objects.isNotEmpty(dataStr)) {
                    jsonObject.put("Data", dataStr);
                }
            } catch (Throwable e) {
                Global.getInstance().getLogger().logError(TAG, e.getMessage());
            }
            // The outer catch is reached only if serializing the envelope throws, and then null is
            // passed on as the request parameters.
            return jsonObject.toString();
        } catch (Throwable e) {
            Global.getInstance().getLogger().logError(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Untyped HTTPS send with the same retry counting as the generic one. Both chains use the same
     * count field, so retries in one chain count toward the other's limit.
     */
    private void sendRemoteRequest(String url, final int timeout, final JSONObject body, final OnRemoteConfigReceivedData callBack, final String paramKey) {
        if (Objects.isEmpty(url) || Objects.isNull(body)) {
            return;
        }
        SeRequest request = SeRequest.create().url(url).timeout(timeout).post(body.toString().replaceAll("\n", ""));
        if (Objects.isNotNull(request)) {
            Global.getInstance().getLogger().logDebug(TAG, "request url:" + url);
            SeHttpClient.getInstance().enqueue(request, new SeCallBack() {
                @Override
                public void onFailed(SeRequest request, SeResponse response) {
                    int maxRetryCount = Global.getInstance().getSettingInfo().ruleRetryTimes;
                    if (maxRetryCount <= 0) {
                        maxRetryCount = 2;
                    }
                    if (count >= maxRetryCount) {
                        responseTime = SystemClock.elapsedRealtime();
                        errorMessage = SeResponse.getMessage(response);
                        setCallBack(callBack, paramKey);
                        // Reset after setCallBack, which has already sent the report with
                        // retryCount at the limit.
                        count = 0;
                        RecordEventUtil.composeRecordLogEvent(20003, response.message(), null, TAG, "onFailed(" + paramKey + ")", maxRetryCount);
                        Global.getInstance().getLogger().logError(TAG, SeResponse.getMessage(response));
                    } else {
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                // The retry re-enters through the untyped requestRemoteConfig.
                                count++;
                                requestRemoteConfig(paramKey, callBack);
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(SeRequest request, SeResponse response) {
                    responseTime = SystemClock.elapsedRealtime();
                    if (Objects.isNull(response)) {
                        setCallBack(callBack, paramKey);
                        Global.getInstance().getLogger().logError(TAG, "http response is null");
                        return;
                    }
                    try {
                        SeResponseBody responseBody = response.body();
                        if (Objects.isNull(responseBody)) {
                            setCallBack(callBack, paramKey);
                            return;
                        }
                        String responseText = responseBody.string();
                        if (Objects.isEmpty(responseText)) {
                            setCallBack(callBack, paramKey);
                            return;
                        }
                        Global.getInstance().getLogger().logDebug(TAG, "get remote config response------:" + responseText);
                        try {
                            JSONObject data = (new JSONObject(responseText)).optJSONObject("data");
                            if (Objects.isNull(data)) {
                                setCallBack(callBack, paramKey);
                                return;
                            }
                            final String combinationId = data.optString("_combination_id");
                            if (Objects.isEmpty(combinationId)) {
                                setCallBack(callBack, paramKey);
                                return;
                            }
                            // Exceptions from dealRemoteSuccess, including its RuntimeException,
                            // reach the outer catch here and end in the local fallback.
                            dealRemoteSuccess(data, combinationId, paramKey, callBack);
                        } catch (JSONException e) {
                            setCallBack(callBack, paramKey);
                            Global.getInstance().getLogger().logError(e);
                        }
                    } catch (Exception e) {
                        setCallBack(callBack, paramKey);
                        Global.getInstance().getLogger().logError(e);
                        RecordEventUtil.composeRecordLogEvent(20005, e.toString(), null, TAG, "startFetchRemoteConfig(" + paramKey + ")", 0);
                    }
                }
            });
        } else {
            setCallBack(callBack, paramKey);
            Global.getInstance().getLogger().logError(TAG, "rc request create failed");
        }
    }

    /**
     * Shared success step for both untyped transports: it stores the response, merges it, rebuilds
     * the id lists from the stored copy, then resolves the key. Callers have already checked data
     * and combinationId.
     */
    final void dealRemoteSuccess(JSONObject data, final String combinationId, final String paramKey, final OnRemoteConfigReceivedData callBack) {
        if (Objects.isNull(data)) {
            return;
        }
        final List<RemoteConfigInfo> receiverInfos = RCUtil.getReceiverInfos(data);
        JSONArray arrayData = data.optJSONArray("params");
        if (Objects.isNotNull(arrayData)) {
            if (arrayData.length() > 0) {
                //缓存在本地，方便获取去重后的id
                SPUtils.putString("reciever_result", data.toString());
            }
        }
        SPUtils.putString("combination_id", combinationId);
        if (receiverInfos.size() > 0) {
            mergeNormally(receiverInfos);
        }
        String storedResult = SPUtils.getString("reciever_result", "");
        if (Objects.isNotEmpty(storedResult)) {
            try {
                JSONObject storedData = new JSONObject(storedResult);
                List<RemoteConfigInfo> storedInfos = RCUtil.getReceiverInfos(storedData);
                if (storedInfos.size() > 0) {
                    setIdList(storedInfos);
                }
            } catch (JSONException e) {
                // A stored copy that no longer parses is rethrown unchecked, and the caller's
                // handling decides the outcome.
                throw new RuntimeException(e);
            }
        }
        // Unlike the generic path, there is no fetch-all branch here, so PARAM_KEY_FETCH_ALL
        // is looked up like any other key name.
        getRemoteConfigValueFromKeyAsync(paramKey, callBack, receiverInfos);
    }

    /**
     * Splits entity ids by source: 1 goes to group_id_list and 2 to experiments_group_id_list, and
     * other sources are skipped. Each id is kept once in first-seen order, then passed through
     * RCUtil.removeDuplicate and written with ',' given to Util.list2String. An empty list writes
     * an empty string, which clears the earlier value. Example: source 1 ids g1, g1, g2 and source
     * 2 id e1 give the lists g1, g2 and e1.
     */
    final void setIdList(List<RemoteConfigInfo> receiverInfos) {
        List<String> groupids = new ArrayList<>();
        List<String> experimentsgroupids = new ArrayList<>();
        for (RemoteConfigInfo info : receiverInfos) {
            if (Objects.isNull(info)) {
                continue;
            }
            // source is an int with no default case, so any value other than 1 or 2 adds nothing.
            switch (info.source) {
                case 1:
                    if (!groupids.contains(info.entity_id))
                        groupids.add(info.entity_id);
                    break;
                case 2:
                    if (!experimentsgroupids.contains(info.entity_id))
                        experimentsgroupids.add(info.entity_id);
                    break;
            }
        }
        if (groupids.size() > 0) {
            List<String> results = RCUtil.removeDuplicate(groupids);
            if (Objects.isNotNull(results)) {
                if (results.size() > 0) {
                    SPUtils.putString("group_id_list", Util.list2String(results, ','));
                } else {
                    SPUtils.putString("group_id_list", "");
                }
            } else {
                SPUtils.putString("group_id_list", "");
            }
        } else {
            SPUtils.putString("group_id_list", "");
        }
        if (experimentsgroupids.size() > 0) {
            List<String> results = RCUtil.removeDuplicate(experimentsgroupids);
            if (Objects.isNotNull(results)) {
                if (results.size() > 0) {
                    SPUtils.putString("experiments_group_id_list", Util.list2String(results, ','));
                } else {
                    SPUtils.putString("experiments_group_id_list", "");
                }
            } else {
                SPUtils.putString("experiments_group_id_list", "");
            }
        } else {
            SPUtils.putString("experiments_group_id_list", "");
        }
    }

    /**
     * Derives the durations from the elapsedRealtime stamps and must run after lastTime is set,
     * which sendRequestCost does. Example: fetch 1000, request 1040, response 1500 and last 1520
     * give build 40, API 460, processing 20 and total 520. When no request was sent, build and API
     * are 0 and processing equals the total.
     */
    private void setTimeCostInfo(String paramKey, Object result) {
        if (Objects.isNotNull(this.timeCostInfo)) {
            timeCostInfo.code = responseCode;
            timeCostInfo.errorMessage = errorMessage;
            timeCostInfo.userAppkey = RCGlobal.getInstance().getAppKey();
            // Counts attempts after the first. When the fallback fires with count 2, this records
            // 2.
            timeCostInfo.retryCount = count;
            timeCostInfo.buildRequestBodyDuration = requestTime == 0L ? 0L : requestTime - fetchTime;
            timeCostInfo.apiRequestDuration = responseTime == 0L ? 0L : responseTime - requestTime;
            timeCostInfo.dataProcessDuration = responseTime == 0L ? lastTime - fetchTime : lastTime - responseTime;
            timeCostInfo.apiTotalDuration = lastTime - fetchTime;
            timeCostInfo.paramKey = paramKey;
            timeCostInfo.result = result;
        }
    }

    /**
     * Local fallback for the untyped chain: RCFast's stored value for the key is reported, then
     * passed to the receiver. Fetch-all has no special case here.
     */
    final void setCallBack(OnRemoteConfigReceivedData receivedData, String paramKey) {
        if (Objects.isNull(receivedData) || Objects.isEmpty(paramKey)) {
            return;
        }
        Object result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey);
        sendRequestCost(paramKey, result);
        receivedData.onResult(result);
    }

    /**
     * The merge rules belong to LocalCacheHelper; this only forwards the parsed entries.
     */
    final void mergeNormally(List<RemoteConfigInfo> receiverInfos) {
        LocalCacheHelper.getInstance().mergeWithLocalCacheNormally(receiverInfos);
    }

    /**
     * Ends a fetch: stamps lastTime, fills and sends the timing report, then resets count. Each
     * caller runs it before calling the receiver, so the report goes out even if the receiver
     * throws.
     */
    private void sendRequestCost(String paramKey, Object result) {
        lastTime = SystemClock.elapsedRealtime();
        setTimeCostInfo(paramKey, result);
        RCUtil.sendRequestCostCustomEvent(timeCostInfo);
        // The fetch has answered: the next one on this instance gets the full retry budget.
        count = 0;
    }

    /**
     * Same lookup order as the generic version. An exception is logged, and the receiver gets
     * null.
     */
    private void getRemoteConfigValueFromKeyAsync(String paramKey, OnRemoteConfigReceivedData receivedData, List<RemoteConfigInfo> remoteConfigInfos) {
        try {
            if (remoteConfigInfos.size() > 0) {
                Object value = null;
                for (RemoteConfigInfo info : remoteConfigInfos) {
                    if (Objects.isNotNull(info)) {
                        if (info.name.equals(paramKey)) {
                            // RCFast converts without a default here, so a null result falls
                            // through to the local lookup below.
                            value = RCFast.getInstance().getValueFromRemoteConfigInfo(info);
                            if (Objects.isNotNull(value)) {
                                sendRequestCost(paramKey, value);
                                if (Objects.isNotNull(receivedData)) {
                                    receivedData.onResult(value);
                                }
                            }
                            break;
                        }
                    }
                }
                if (Objects.isNull(value)) {
                    value = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey);
                    sendRequestCost(paramKey, value);
                    if (Objects.isNotNull(receivedData)) {
                        receivedData.onResult(value);
                    }
                }
            } else {
                Object result = RCFast.getInstance().getRemoteConfigValueFromKeyFastWithOutTimeCostInfo(paramKey);
                sendRequestCost(paramKey, result);
                if (Objects.isNotNull(receivedData)) {
                    receivedData.onResult(result);
                }
            }
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(e);
            if (Objects.isNotNull(receivedData)) {
                receivedData.onResult(null);
            }
        }
    }
}
