/*
 * Stand-in for the core SDK's socket listener.
 */
package com.reyun.solar.engine.net.socket;

public interface IListener {
    void onPreExecute();

    void onFinish();

    void onProgressChange(long total, long current);

    void onSuccess(Response response);

    void onError(CommonError error);

    void onCancel();

    void onNetworking();

    void onRetry();
}
