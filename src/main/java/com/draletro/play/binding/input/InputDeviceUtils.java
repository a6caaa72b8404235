package com.draletro.play.binding.input;

import android.view.InputDevice;

public class InputDeviceUtils {

    /** 设备带手柄或摇杆输入源；没有设备（如注入的事件）时为 false */
    public static boolean isGamepadDevice(InputDevice device) {
        if (device == null) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
}
