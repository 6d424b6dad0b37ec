/*
 * Stand-in for the core SDK's HTTP response body.
 */
package com.reyun.solar.engine.net;

public final class SeResponseBody {
    private final String text;

    public SeResponseBody(String text) {
        this.text = text;
    }

    public String string() {
        return text;
    }
}
