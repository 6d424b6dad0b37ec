/*
 * Stand-in for the core SDK's OS type: plain Android.
 */
package com.reyun.solar.engine.utils;

public final class OSTypeUtil {
    public static String getOSType() {
        return "android";
    }
}
