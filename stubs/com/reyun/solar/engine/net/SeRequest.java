/*
 * Stand-in for the core SDK's HTTP request: a POST of a text body to a url within a timeout.
 */
package com.reyun.solar.engine.net;

public final class SeRequest {
    public String url;
    public int timeout;
    public String body;

    public static SeRequest create() {
        return new SeRequest();
    }

    public SeRequest url(String url) {
        this.url = url;
        return this;
    }

    /** In milliseconds. */
    public SeRequest timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public SeRequest post(String body) {
        this.body = body;
        return this;
    }
}
