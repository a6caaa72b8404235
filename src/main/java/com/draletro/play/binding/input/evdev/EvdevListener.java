package com.draletro.play.binding.input.evdev;

/** 直接读取输入设备（evdev）时的键盘与鼠标事件 */
public interface EvdevListener {
    void keyboardEvent(boolean down, short keyCode);

    void mouseButtonEvent(int buttonIndex, boolean isDown);

    void mouseMove(int x, int y);

    void mouseScroll(byte amount);
}
