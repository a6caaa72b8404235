package com.draletro.core.common.timeout;

/** TimeoutManager 的键：同名得同键，一个键同时只有一个超时 */
public class TimeoutKeys {

    public static String buildKey(String name) {
        return "timeout:" + name;
    }
}
