/*
 * Plain mutable record of one remote config request's outcome: request type, status code, retry
 * count, the key asked for and four phase durations.
 */
package com.reyun.remote.config.info;

/**
 * Desc: 云控请求耗时统计（record_type 20027），由 RCUtil.getCustomProperties 转成事件属性
 **/
public class TimeCostInfo {
    public String userAppkey;
    public String requestType;
    public String userDomain;
    public int code;
    public String errorMessage;
    public int retryCount;
    public long buildRequestBodyDuration;
    public long apiRequestDuration;
    public long dataProcessDuration;
    public long apiTotalDuration;
    public String paramKey;
    public Object result;
}
