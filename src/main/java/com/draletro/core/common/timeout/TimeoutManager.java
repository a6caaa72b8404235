package com.draletro.core.common.timeout;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按键管理的超时，在主线程回调。同一键再次 schedule 会替换前一个；cancel 取消未到期的超时。
 */
public class TimeoutManager {

    private static final TimeoutManager INSTANCE = new TimeoutManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new ConcurrentHashMap<>();

    public static TimeoutManager getInstance() {
        return INSTANCE;
    }

    public void schedule(String key, long timeoutMillis, TimeoutCallback callback) {
        cancel(key);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (pending.remove(key, this)) callback.onTimeout(key, timeoutMillis);
            }
        };
        pending.put(key, task);
        handler.postDelayed(task, timeoutMillis);
    }

    public void cancel(String key) {
        Runnable task = pending.remove(key);
        if (task != null) handler.removeCallbacks(task);
    }
}
