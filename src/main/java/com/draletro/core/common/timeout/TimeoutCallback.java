package com.draletro.core.common.timeout;

/** 超时回调：key 为 schedule 时的键，timeoutMillis 为等待的毫秒数 */
public interface TimeoutCallback {
    void onTimeout(String key, long timeoutMillis);
}
