package io.welvilio;

import android.content.Context;

/**
 * The RTC SDK's process-wide Context. The host sets it once (before FrameTracker.init()), and SDK
 * parts such as TrackInfoDumper read it.
 */
public class VRtcContext {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
