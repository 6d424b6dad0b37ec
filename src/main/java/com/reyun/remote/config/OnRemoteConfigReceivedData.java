/*
 * Single-method callback receiving an untyped result, so callers may pass a lambda.
 */
package com.reyun.remote.config;

/**
 * Desc: 异步拉取云控的结果回调（无传值类型）
 **/
public interface OnRemoteConfigReceivedData {
    void onResult(Object result);
}
