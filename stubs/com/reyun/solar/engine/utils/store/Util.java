/*
 * Stand-in for the core SDK's string helper.
 */
package com.reyun.solar.engine.utils.store;

import java.util.List;

public final class Util {
    public static String list2String(List<String> list, char separator) {
        return String.join(String.valueOf(separator), list);
    }
}
