package com.draletro.core.receiver;

import android.util.Log;

import com.draletro.core.datacenter.DataCenter;

/** 输入事件日志：仅在 DebugConfig 打开输入日志（setInputLogEnable）时写 logcat */
public class EventLogger {

    public static void log(String tag, String msg) {
        if (DataCenter.getInstance().getDebugConfig().inputLogEnable) {
            Log.d(tag, msg);
        }
    }
}
