/*
 * Hosts Flutter content on the engine cached by MainApplication when one exists, and answers one
 * method call from Dart over its own channel; any other method on that channel gets a
 * not-implemented reply.
 */
package com.lorbeto.fufuhub;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

public class SecondActivity extends FlutterActivity {

    private static final String TAG = "SecondActivity";
    public static final String SECOND_CHANNEL = "com.lorbeto.fufuhub/second";

    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // 获取缓存的共享引擎
        FlutterEngine cachedEngine = FlutterEngineCache.getInstance()
                .get(MainApplication.getCachedEngineId());
        // The cache is filled only in non-debuggable builds, so debuggable builds always take the
        // null branch.
        if (cachedEngine != null) {
            return cachedEngine;
        }
        // 缓存引擎不存在，返回 null 让框架自建
        return null;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Setting a handler on the shared engine's messenger replaces any handler set earlier for
        // the same channel name, so the activity that configured the engine last answers these
        // calls.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SECOND_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    Log.d(TAG, "收到 Flutter 调用: method=" + call.method
                            + ", arguments=" + (call.arguments != null ? call.arguments.toString() : "null"));
                    if ("secondEvent".equals(call.method)) {
                        Log.d(TAG, "secondEvent 已处理");
                        result.success("SecondActivity 已处理 secondEvent");
                    } else {
                        Log.w(TAG, "未知方法: " + call.method);
                        result.notImplemented();
                    }
                });
    }
}
