/*
 * Forwards mouse, touch, keyboard and gamepad input to a GamePadInput instance, running each send
 * on the main thread through executeOnHandler and optionally writing a debug log line for it. Each
 * public send method first returns with a warning if the wrapped instance is null, then builds a
 * Runnable that either runs at once on the main thread or is posted to it. The gamepad methods
 * share seven cached controller fields: each one updates part or all of that cache, then
 * sendCurrentControllerInput sends the full snapshot, so a single-button, trigger or stick call
 * resends the last values of everything else.
 */
package com.telvatra.virtualtouch.input.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draletro.play.gamepadcontroller.GamePadInput;
import com.telvatra.virtualtouch.input.MouseKeyCode;

/**
 * GamePadInput 桥接类
 * <p>
 * 简化对 GamePadInput 的调用，提供：
 * - 统一的输入发送接口
 * - 输入日志记录
 * - 在主线程上执行发送
 * <p>
 * 使用示例：
 * <pre>
 * GamePadInputBridge bridge = new GamePadInputBridge(gamePadInput);
 *
 * // 发送鼠标移动
 * bridge.sendMouseMove(deltaX, deltaY);
 *
 * // 发送鼠标按钮
 * bridge.sendMouseButtonDown((byte) 1);  // 左键
 * bridge.sendMouseButtonUp((byte) 1);     // 左键释放
 * </pre>
 */
public class GamePadInputBridge {

    // ==================== 常量 ====================

    private static final String TAG = "GamePadInputBridge";

    /** 触摸操作类型常量 */
    public static final byte TOUCH_DOWN = 0x08;
    /**
     * These action values are passed through unchanged to sendTouchEventAbsolute; here they only
     * pick the name printed by getTouchTypeName, and any other byte logs as UNKNOWN with its
     * signed value.
     */
    public static final byte TOUCH_UP = 0x09;
    public static final byte TOUCH_MOVE = 0x0A;
    public static final byte TOUCH_CANCEL = 0x0B;

    // ==================== 核心字段 ====================

    private final GamePadInput gamePadInput;
    /**
     * Bound to the main looper, so every queued send runs on the UI thread in the order it was
     * posted.
     */
    private final Handler handler;

    // ==================== 配置 ====================

    private boolean enableLogging = true;

    // ==================== 状态 ====================

    // 控制器当前状态（用于增量更新）
    private short controllerButtons = 0;
    /**
     * These cache fields are written only inside runnables run through executeOnHandler, so they
     * change on the main thread; all seven stay zero until the first controller call.
     */
    private byte controllerLeftTrigger = 0;
    private byte controllerRightTrigger = 0;
    private short controllerLeftX = 0;
    private short controllerLeftY = 0;
    private short controllerRightX = 0;
    private short controllerRightY = 0;

    // ==================== 构造函数 ====================

    /**
     * 构造函数
     *
     * @param gamePadInput GamePadInput 实例
     */
    public GamePadInputBridge(GamePadInput gamePadInput) {
        this.gamePadInput = gamePadInput;
        // The main looper is used rather than the caller's, so sends from background threads still
        // end up on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    // ==================== 配置方法 ====================

    /**
     * 设置是否启用日志
     *
     * @param enabled true 启用，false 禁用
     */
    public void setLoggingEnabled(boolean enabled) {
        // Read inside each runnable when it runs, not when it is posted, so a change also affects
        // sends already queued; warnings for a null instance are logged either way.
        this.enableLogging = enabled;
    }

    /**
     * 检查是否已初始化 GamePadInput
     *
     * @return true 已初始化
     */
    public boolean isInitialized() {
        // Only checks that the constructor received a non-null instance; the field is final, so
        // the answer never changes for this object.
        return gamePadInput != null;
    }

    // ==================== 鼠标输入方法 ====================

    /**
     * 发送鼠标相对移动
     *
     * @param deltaX X轴偏移量
     * @param deltaY Y轴偏移量
     */
    public void sendMouseMove(short deltaX, short deltaY) {
        // The null check runs on the caller's thread before anything is queued, so a missing
        // instance is reported at once and nothing is posted.
        if (gamePadInput == null) {
            logWarning("sendMouseMove: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            gamePadInput.sendMouseMove(deltaX, deltaY);
            if (enableLogging) {
                logDebug(String.format("sendMouseMove: deltaX=%d, deltaY=%d", deltaX, deltaY));
            }
        });
    }

    /**
     * 发送鼠标绝对位置移动
     *
     * @param x X坐标
     * @param y Y坐标
     */
    public void sendMouseMoveAbsolute(short x, short y) {
        if (gamePadInput == null) {
            logWarning("sendMouseMoveAbsolute: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            gamePadInput.sendMouseMoveAbsolute(x, y);
            if (enableLogging) {
                logDebug(String.format("sendMouseMoveAbsolute: x=%d, y=%d", x, y));
            }
        });
    }

    /**
     * 发送鼠标按钮按下事件
     *
     * @param button 按钮索引（1=左键, 2=中键, 3=右键）
     */
    public void sendMouseButtonDown(byte button) {
        if (gamePadInput == null) {
            logWarning("sendMouseButtonDown: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            gamePadInput.sendMouseButtonDown(button);
            if (enableLogging) {
                // Values other than the three MouseKeyCode button constants log as Unknown with
                // the number.
                logDebug(String.format("sendMouseButtonDown: %s", getMouseButtonName(button)));
            }
        });
    }

    /**
     * 发送鼠标按钮释放事件
     *
     * @param button 按钮索引
     */
    public void sendMouseButtonUp(byte button) {
        if (gamePadInput == null) {
            logWarning("sendMouseButtonUp: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            gamePadInput.sendMouseButtonUp(button);
            if (enableLogging) {
                logDebug(String.format("sendMouseButtonUp: %s", getMouseButtonName(button)));
            }
        });
    }

    /**
     * 发送鼠标滚轮滚动事件
     *
     * @param amount 滚动量（正数向上，否则向下）
     */
    public void sendMouseScroll(byte amount) {
        if (gamePadInput == null) {
            logWarning("sendMouseScroll: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            gamePadInput.sendMouseScroll(amount);
            if (enableLogging) {
                // Only a positive amount reads as up, so an amount of 0 logs as "down, amount=0".
                logDebug(String.format("sendMouseScroll: %s, amount=%d", amount > 0 ? "up" : "down", amount));
            }
        });
    }

    // ==================== 触屏事件方法 ====================

    /**
     * 发送触屏绝对坐标事件
     *
     * @param pointerId  指针ID索引（会自动转换为 (byte) (pointerId | 0x80)）
     * @param actionType 操作类型：0x08=按下, 0x09=抬起, 0x0A=移动, 0x0B=取消
     * @param x          X坐标
     * @param y          Y坐标
     */
    public void sendTouchEventAbsolute(int pointerId, byte actionType, short x, short y) {
        if (gamePadInput == null) {
            logWarning("sendTouchEventAbsolute: gamePadInput is null");
            return;
        }
        // 转换pointerId：设置最高位（(byte) (index | 0x80)）
        final byte lsPointerId = toLsPointerId(pointerId);
        // The pointer ID is converted once before posting, so the runnable captures the byte; the
        // log masks it with 0xFF, so index 2 prints as 0x82 rather than the signed value -126.
        executeOnHandler(() -> {
            gamePadInput.sendTouchEventAbsolute(lsPointerId, actionType, x, y);
            if (enableLogging) {
                logDebug(String.format("sendTouchEventAbsolute: pointerId=0x%02X, action=%s, x=%d, y=%d",
                        lsPointerId & 0xFF, getTouchTypeName(actionType), x, y));
            }
        });
    }

    // ==================== 键盘事件方法 ====================

    /**
     * 发送键盘输入事件
     *
     * @param keyCode  键码
     * @param keyDown  按键状态：0x03=按下, 其他=释放
     * @param modifier 修饰键标志位：0x01=Shift, 0x02=Ctrl, 0x04=Alt
     */
    public void sendKeyboardInput(short keyCode, byte keyDown, byte modifier) {
        if (gamePadInput == null) {
            logWarning("sendKeyboardInput: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            gamePadInput.sendKeyboardInput(keyCode, keyDown, modifier);
            if (enableLogging) {
                // Only a keyDown equal to MouseKeyCode.KEY_STATE_DOWN logs as DOWN and anything
                // else as UP, while the raw byte is what was sent.
                String keyDownStr = keyDown == MouseKeyCode.KEY_STATE_DOWN ? "DOWN" : "UP";
                String modifierStr = getModifierString(modifier);
                logDebug(String.format("sendKeyboardInput: keyCode=%d, state=%s, modifier=%s",
                        keyCode, keyDownStr, modifierStr));
            }
        });
    }

    // ==================== 控制器输入方法 ====================

    /**
     * 发送控制器完整输入状态
     *
     * @param buttonFlags  按钮标志位掩码
     * @param leftTrigger  左扳机值
     * @param rightTrigger 右扳机值
     * @param leftX        左摇杆 X 轴
     * @param leftY        左摇杆 Y 轴
     * @param rightX       右摇杆 X 轴
     * @param rightY       右摇杆 Y 轴
     */
    public void sendControllerInput(short buttonFlags, byte leftTrigger, byte rightTrigger,
                                    short leftX, short leftY, short rightX, short rightY) {
        if (gamePadInput == null) {
            logWarning("sendControllerInput: gamePadInput is null");
            return;
        }
        // The fields are replaced inside the runnable, not before posting, so the cache is only
        // touched on the main thread and this call and the single-field setters apply in posting
        // order.
        executeOnHandler(() -> {
            // 更新内部状态
            this.controllerButtons = buttonFlags;
            this.controllerLeftTrigger = leftTrigger;
            this.controllerRightTrigger = rightTrigger;
            this.controllerLeftX = leftX;
            this.controllerLeftY = leftY;
            this.controllerRightX = rightX;
            this.controllerRightY = rightY;

            // 发送到设备
            sendCurrentControllerInput();
        });
    }

    /**
     * 设置控制器按钮状态（单个按钮）
     *
     * @param buttonFlag 按钮标志位
     * @param pressed     是否按下
     */
    public void setControllerButton(short buttonFlag, boolean pressed) {
        if (gamePadInput == null) {
            logWarning("setControllerButton: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            if (pressed) {
                // The compound assignment narrows back to short; with A (0x1000) held, pressing B
                // (0x2000) gives 0x3000, and releasing A then leaves 0x2000.
                controllerButtons |= buttonFlag;
            } else {
                // The ~ works on the int-promoted flag, so even BUTTON_Y (short 0x8000,
                // sign-extended) clears only bit 15 after narrowing.
                controllerButtons &= ~buttonFlag;
            }
            sendCurrentControllerInput();
        });
    }

    /**
     * 设置左扳机值
     *
     * @param value 扳机值
     */
    public void setLeftTrigger(byte value) {
        if (gamePadInput == null) {
            logWarning("setLeftTrigger: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            // Only this trigger changes; the other six cached values are resent as they were.
            this.controllerLeftTrigger = value;
            sendCurrentControllerInput();
        });
    }

    /**
     * 设置右扳机值
     *
     * @param value 扳机值
     */
    public void setRightTrigger(byte value) {
        if (gamePadInput == null) {
            logWarning("setRightTrigger: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            this.controllerRightTrigger = value;
            sendCurrentControllerInput();
        });
    }

    /**
     * 发送左摇杆数据
     *
     * @param x X 轴值
     * @param y Y 轴值
     */
    public void sendLeftStick(short x, short y) {
        if (gamePadInput == null) {
            logWarning("sendLeftStick: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            this.controllerLeftX = x;
            this.controllerLeftY = y;
            sendCurrentControllerInput();
        });
    }

    /**
     * 发送右摇杆数据
     *
     * @param x X 轴值
     * @param y Y 轴值
     */
    public void sendRightStick(short x, short y) {
        if (gamePadInput == null) {
            logWarning("sendRightStick: gamePadInput is null");
            return;
        }
        executeOnHandler(() -> {
            this.controllerRightX = x;
            this.controllerRightY = y;
            sendCurrentControllerInput();
        });
    }

    // ==================== 私有方法 ====================

    /**
     * 发送当前控制器状态到设备
     */
    private void sendCurrentControllerInput() {
        // Called only from inside runnables after the caller's null check, so it has no null check
        // of its own, and it always sends the whole cached state.
        gamePadInput.sendControllerInput(
                controllerButtons,
                controllerLeftTrigger,
                controllerRightTrigger,
                controllerLeftX,
                controllerLeftY,
                controllerRightX,
                controllerRightY
        );

        if (enableLogging) {
            // %04X prints each short mask as unsigned 16 bits, so BUTTON_Y alone shows as 8000,
            // while triggers use %d, so a full trigger byte 0xFF shows as -1.
            logDebug(String.format(
                    "sendControllerInput: buttons=0x%04X, LT=%d, RT=%d, LS=(%d,%d), RS=(%d,%d)",
                    controllerButtons, controllerLeftTrigger, controllerRightTrigger,
                    controllerLeftX, controllerLeftY, controllerRightX, controllerRightY
            ));
        }
    }

    /**
     * 在 Handler 线程中执行
     */
    private void executeOnHandler(Runnable runnable) {
        // On the main thread the runnable runs immediately, before this method returns; from any
        // other thread it is posted, so the call returns before the send happens.
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * 获取鼠标按钮名称（调试用）
     */
    private String getMouseButtonName(byte button) {
        switch (button) {
            case MouseKeyCode.LEFT: return "Left";
            case MouseKeyCode.MIDDLE: return "Middle";
            case MouseKeyCode.RIGHT: return "Right";
            default: return "Unknown(" + button + ")";
        }
    }

    /**
     * 获取修饰键字符串（调试用）
     */
    private String getModifierString(byte modifier) {
        StringBuilder sb = new StringBuilder();
        // Bits are tested in Shift, Ctrl, Alt order and the trailing space is trimmed, so 0x03
        // gives "Shift Ctrl"; with none of the three low bits set the result is None, and higher
        // bits are ignored.
        if ((modifier & 0x01) != 0) sb.append("Shift ");
        if ((modifier & 0x02) != 0) sb.append("Ctrl ");
        if ((modifier & 0x04) != 0) sb.append("Alt ");

        return sb.length() > 0 ? sb.toString().trim() : "None";
    }

    /**
     * 获取触屏操作类型名称（调试用）
     */
    private String getTouchTypeName(byte actionType) {
        switch (actionType) {
            case TOUCH_DOWN: return "DOWN";
            case TOUCH_UP: return "UP";
            case TOUCH_MOVE: return "MOVE";
            case TOUCH_CANCEL: return "CANCEL";
            default: return "UNKNOWN(" + actionType + ")";
        }
    }

    /**
     * 记录调试日志
     */
    private void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * 记录警告日志
     */
    private void logWarning(String message) {
        Log.w(TAG, message);
    }

    // ==================== 工具方法 ====================

    /**
     * 将指针索引转换为指针 ID：(byte) (index | 0x80)
     *
     * @param pointerIndex 指针线性索引（从0开始）
     * @return 设置了最高位的指针 ID
     */
    public static byte toLsPointerId(int pointerIndex) {
        // The OR sets bit 7 and the cast keeps the low eight bits, so index 0 becomes 0x80 and 5
        // becomes 0x85; larger indices lose their upper bits, so 0 and 128 both give 0x80.
        return (byte) (pointerIndex | 0x80);
    }
}
