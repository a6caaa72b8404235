package com.draletro.play.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** SDK 的执行器：mainThread() 在主线程执行，可延迟 */
public class AppExecutors {

    private static final MainThreadExecutor MAIN_THREAD = new MainThreadExecutor();

    public static MainThreadExecutor mainThread() {
        return MAIN_THREAD;
    }

    public static class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

        public void execute(Runnable command, long delayMillis) {
            handler.postDelayed(command, delayMillis);
        }
    }
}
