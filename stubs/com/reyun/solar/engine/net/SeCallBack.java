/*
 * Stand-in for the core SDK's HTTP callback.
 */
package com.reyun.solar.engine.net;

public interface SeCallBack {
    void onFailed(SeRequest request, SeResponse response);

    void onSuccess(SeRequest request, SeResponse response);
}
