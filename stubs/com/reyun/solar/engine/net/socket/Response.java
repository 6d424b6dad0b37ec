/*
 * Stand-in for the core SDK's socket answer: the line the server sent back.
 */
package com.reyun.solar.engine.net.socket;

public class Response {
    public Object result;
}
