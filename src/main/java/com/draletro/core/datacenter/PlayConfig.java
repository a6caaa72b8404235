package com.draletro.core.datacenter;

import android.content.Context;

/**
 * 播放配置，由串流页按其所知填写：context、是否禁用输入、鼠标相对/绝对模式、键盘模式
 * （2 = 直接发送 Android 键码，其他 = 翻译为 Windows 虚拟键码）、手柄键位映射开关、鼠标灵敏度（1.0 为原速）。
 */
public class PlayConfig {
    public Context context;
    public boolean inputDisabled;
    public boolean relativeMouse;
    public boolean gamepadKeyMapEnabled;
    public int keyboardMode;
    public double mouseSensitivity = 1.0;

    public int getKeyboardMode() {
        return keyboardMode;
    }

    public double getMouseSensitivity() {
        return mouseSensitivity;
    }
}
