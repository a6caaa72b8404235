package com.draletro.play.binding.input;

/** 一个手柄的当前状态：按键位（XInput 标志）、扳机 0..255、摇杆 -32768..32767（向上为正） */
public class GamepadSlot {
    short keyButtons;
    short hatButtons;
    byte leftTrigger;
    byte rightTrigger;
    short leftX;
    short leftY;
    short rightX;
    short rightY;
}
