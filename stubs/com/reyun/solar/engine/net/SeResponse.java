/*
 * Stand-in for the core SDK's HTTP response: the status code, a message and the body.
 */
package com.reyun.solar.engine.net;

public final class SeResponse {
    public final int code;
    private final String message;
    private final SeResponseBody body;

    public SeResponse(int code, String message, SeResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public String message() {
        return message;
    }

    public SeResponseBody body() {
        return body;
    }

    public static String getMessage(SeResponse response) {
        return response == null ? "response is null" : response.code + " " + response.message;
    }
}
