/*
 * Stand-in for the core SDK's base of its API services.
 */
package com.reyun.solar.engine.net.api;

public abstract class BaseApi {
}
