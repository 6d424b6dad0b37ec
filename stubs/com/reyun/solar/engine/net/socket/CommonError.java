/*
 * Stand-in for the core SDK's socket error.
 */
package com.reyun.solar.engine.net.socket;

public class CommonError {
    public int errorCode;
    public String networkResponse;

    public CommonError(int errorCode, String networkResponse) {
        this.errorCode = errorCode;
        this.networkResponse = networkResponse;
    }
}
