package com.draletro.core.helper;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 把 SDK 的事件分发给应用注册的监听 */
public class APPListenerHelper {

    /** 播放状态：code 见 ErrorCode 的 STATUS_*，arg1..arg3 为附加值 */
    public interface OnPlayStatusListener {
        void onPlayStatus(int code, int arg1, int arg2, int arg3, String msg);
    }

    private static final APPListenerHelper INSTANCE = new APPListenerHelper();

    private final List<OnPlayStatusListener> playStatusListeners = new CopyOnWriteArrayList<>();
    private final List<View.OnGenericMotionListener> genericMotionListeners = new CopyOnWriteArrayList<>();

    public static APPListenerHelper getInstance() {
        return INSTANCE;
    }

    public void addOnPlayStatusListener(OnPlayStatusListener listener) {
        playStatusListeners.add(listener);
    }

    public void addOnGenericMotionListener(View.OnGenericMotionListener listener) {
        genericMotionListeners.add(listener);
    }

    public void dispatchOnPlayStatusListener(int code, int arg1, int arg2, int arg3, String msg) {
        for (OnPlayStatusListener l : playStatusListeners) l.onPlayStatus(code, arg1, arg2, arg3, msg);
    }

    public void dispatchOnGenericMotion(View v, MotionEvent e) {
        for (View.OnGenericMotionListener l : genericMotionListeners) l.onGenericMotion(v, e);
    }
}
