/*
 * Typed variant of the result callback: V fixes the result's type for the caller.
 */
package com.reyun.remote.config;

/**
 * Desc: 异步拉取云控的结果回调（泛型）
 **/
public interface OnRemoteConfigReceivedGenericsData<V> {
    void onResult(V result);
}
