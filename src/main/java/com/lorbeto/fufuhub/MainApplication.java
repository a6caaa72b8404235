/*
 * Starts the app process and, only in non-debuggable builds, warms up one Flutter engine that runs
 * the default Dart entrypoint and stores it in the process-wide FlutterEngineCache under a fixed
 * key. Activities read that key through getCachedEngineId to reuse the running engine, and in
 * debuggable builds the cache stays empty.
 */
package com.lorbeto.fufuhub;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainApplication extends Application {

    private static final String TAG = "MainApplication";
    private static final String ENGINE_CACHE_ID = "shared_engine";

    @Override
    public void onCreate() {
        super.onCreate();

        // Reads the manifest's debuggable flag, so the choice follows the build type and not any
        // runtime setting.
        boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (isDebuggable) {
            // Debug 下不提前预热引擎，交由 FlutterActivity 自己管理
            Log.d(TAG, "Debug 模式：跳过 FlutterEngine 预热，由 FlutterActivity 自行管理引擎");
        } else {
            FlutterEngine flutterEngine = new FlutterEngine(this);
            GeneratedPluginRegistrant.registerWith(flutterEngine);
            flutterEngine.getDartExecutor().executeDartEntrypoint(
                    DartExecutor.DartEntrypoint.createDefault());

            FlutterEngineCache.getInstance().put(ENGINE_CACHE_ID, flutterEngine);
            Log.d(TAG, "FlutterEngine 已创建并放入缓存: " + ENGINE_CACHE_ID);
        }
    }

    public static String getCachedEngineId() {
        return ENGINE_CACHE_ID;
    }
}
