/*
 * Holds values shared by the gamepad code: trigger byte levels, string keys naming control types
 * and sides, and one-bit button masks for the controller button field in GamePadInputBridge. Each
 * button mask uses its own bit, so masks can be combined with | and cleared with & ~.
 */
package com.telvatra.virtualtouch.input.gamepad;

/**
 * 游戏手柄输入常量
 * <p>
 * 注意：发送逻辑参见 {@link com.telvatra.virtualtouch.input.bridge.GamePadInputBridge}
 */
public final class GamepadInputConstants {

    private GamepadInputConstants() {
        // 禁止外部实例化
    }

    // ==================== 常量定义 ====================

    // 扳机值常量
    public static final byte TRIGGER_PRESSED = (byte) 0xFF;
    /**
     * TRIGGER_PRESSED above is 0xFF, which is -1 as a signed byte, so it shows as -1 in decimal
     * logs.
     */
    public static final byte TRIGGER_RELEASED = (byte) 0x00;

    // ==================== 控制类型常量 ====================

    public static final String CONTROL_TYPE_BUTTON = "button";
    public static final String CONTROL_TYPE_TRIGGER = "trigger";
    public static final String TRIGGER_LEFT = "left";
    public static final String TRIGGER_RIGHT = "right";
    public static final String STICK_LEFT = "left";
    public static final String STICK_RIGHT = "right";

    // 按钮标志位掩码
    public static final short BUTTON_A = (short) 0x1000;
    public static final short BUTTON_B = (short) 0x2000;
    public static final short BUTTON_X = (short) 0x4000;
    /**
     * 0x8000 does not fit a positive short, so the cast makes BUTTON_Y -32768, which still sets
     * only bit 15 when ORed into a mask.
     */
    public static final short BUTTON_Y = (short) 0x8000;

    public static final short BUTTON_START = (short) 0x10;
    public static final short BUTTON_SELECT = (short) 0x20;

    public static final short BUTTON_UP = (short) 0x01;
    public static final short BUTTON_DOWN = (short) 0x02;
    public static final short BUTTON_LEFT = (short) 0x04;
    public static final short BUTTON_RIGHT = (short) 0x08;

    public static final short BUTTON_LB = (short) 0x0100;
    public static final short BUTTON_RB = (short) 0x0200;

    public static final short BUTTON_LS = (short) 0x0040;  // 左摇杆按下
    public static final short BUTTON_RS = (short) 0x0080;  // 右摇杆按下
}
