package com.draletro.core.common.log;

import android.util.Log;

/**
 * SDK 日志：e/w 写 logcat；water 按给定级别写 logcat，SDK 自定义级别（如 9）高于 ASSERT，按 INFO 写。
 */
public class VIULogger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void water(int level, String tag, String msg) {
        Log.println(level > Log.ASSERT ? Log.INFO : level, tag, msg);
    }
}
