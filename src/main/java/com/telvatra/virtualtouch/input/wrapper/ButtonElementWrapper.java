/*
 * Turns touches on an on-screen circular button into remote keyboard or mouse input, chosen by a
 * single event type. handleGameInput flips isPressed and dispatches press and release through
 * switches on eventType to helpers that call inputBridge. Holding a scroll button fires one scroll
 * at once, then repeats through a Runnable posted on the button view until release or cleanup
 * cancels it. Only the fields of the active event type are written to and read from
 * InputConfiguration. Each configure method sets the type together with its data.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.input.ConcentricCircleButton;
import com.telvatra.virtualtouch.input.MouseKeyCode;
import com.telvatra.virtualtouch.input.base.InputConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 按钮元素包装器
 * 处理实体按键、组合按键、鼠标事件等功能
 */
public class ButtonElementWrapper extends InputElementWrapper {
    
    private static final String TAG = "ButtonElementWrapper";
    
    // 远程键盘按键状态
    private static final byte KEY_STATE_DOWN = 3;
    /**
     * Passed as the state byte of sendKeyboardInput: DOWN on press and UP on release, always with
     * 0 as the last argument.
     */
    private static final byte KEY_STATE_UP = 4;
    
    // 滚轮滚动连发配置
    private static final long SCROLL_REPEAT_INITIAL_DELAY_MS = 300;
    /**
     * Holding a scroll button scrolls at once, again after 300 ms, then every 80 ms. Held for 1000
     * ms, it sends 10 scrolls, at 0, 300, 380, ..., 940 ms.
     */
    private static final long SCROLL_REPEAT_INTERVAL_MS = 80;
    
    // 按钮事件类型枚举
    public enum ButtonEventType {
        KEYBOARD_SINGLE,    // 实体按键单击事件
        KEYBOARD_COMBO,     // 组合按键单击事件
        MOUSE_BUTTON,       // 鼠标点击事件
        MOUSE_SCROLL,       // 鼠标滚轮事件
        /**
         * Handled only on release: the press switch has no case for it, and release calls the
         * listener instead of sending any input.
         */
        KEYBOARD_TOGGLE     // 键盘开关单击事件
    }
    
    // 按钮事件类型
    private ButtonEventType eventType = ButtonEventType.KEYBOARD_SINGLE;
    
    // 单个按键配置 (远程键盘键码)
    private short singleRemoteKey = 0;
    
    // 组合按键配置 (修饰键 + 普通键)
    private List<Short> comboModifierKeys = new ArrayList<>();  // 修饰键列表 (如 Ctrl, Shift, Alt)
    /**
     * Both lists are pressed in list order and released in reverse, so the stored order decides
     * the key sequence sent.
     */
    private List<Short> comboNormalKeys = new ArrayList<>();    // 普通键列表 (如 C, V, F1等)
    
    // 鼠标按键配置
    private byte mouseButton = MouseKeyCode.LEFT;
    
    // 鼠标滚轮配置
    private byte scrollAmount = 1;
    
    // 键盘开关回调
    private OnKeyboardToggleListener keyboardToggleListener;

    // UI组件
    private ConcentricCircleButton button;

    // 状态标记
    private boolean isPressed = false;

    // 滚轮连发 Runnable
    private final Runnable repeatScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-checks state on every run, so a callback that fires after release, after a type
            // change or with no bridge ends the chain instead of scrolling.
            if (isPressed
                    && eventType == ButtonEventType.MOUSE_SCROLL
                    && inputBridge != null) {
                inputBridge.sendMouseScroll(scrollAmount);
                if (button != null) {
                    // Re-posts itself, so one callback stays pending for as long as the press is
                    // held; removeCallbacks in stopMouseScrollRepeat breaks the chain.
                    button.postDelayed(this, SCROLL_REPEAT_INTERVAL_MS);
                }
            }
        }
    };
    
    @Override
    protected View createView(Context context) {
        button = new ConcentricCircleButton(context);
        return button;
    }
    
    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // Without a bridge or the view from createView, the event is not consumed.
        if (inputBridge == null || button == null) {
            return false;
        }
        
        int action = event.getAction();
        
        // 1. 按压：设置按下状态，并执行按下动作
        if (action == MotionEvent.ACTION_DOWN) {
            // A repeated DOWN while already pressed is consumed but ignored, so one press never
            // sends two key-downs or restarts the scroll timer.
            if (!isPressed) {
                isPressed = true;
                button.setPressed(true);
                handleButtonPress();
            }
            return true;
        }
        
        // 2. 松开/取消：清除按下状态，并执行释放动作（并终止连发）
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Release work runs once per press, even if both UP and CANCEL arrive.
            if (isPressed) {
                isPressed = false;
                button.setPressed(false);
                handleButtonRelease();
            }
            return true;
        }
        
        // Other actions, such as ACTION_MOVE, return false and leave the pressed state unchanged.
        return false;
    }
    
    /**
     * 触发按钮操作（单击）
     */
    private void handleButtonPress() {
        if (inputBridge == null) {
            Log.w(TAG, "handleButtonPress: inputBridge is null");
            return;
        }
        
        // KEYBOARD_TOGGLE falls to default here, so pressing it does nothing until release.
        switch (eventType) {
            case KEYBOARD_SINGLE:
                handleSingleKeyPress();
                break;
                
            case KEYBOARD_COMBO:
                handleComboKeyPress();
                break;
                
            case MOUSE_BUTTON:
                handleMouseButtonPress();
                break;
                
            case MOUSE_SCROLL:
                startMouseScrollRepeat();
                break;
                
            default:
                break;
        }
    }
    
    /**
     * 释放按钮操作（松开）
     */
    private void handleButtonRelease() {
        if (inputBridge == null) {
            Log.w(TAG, "handleButtonRelease: inputBridge is null");
            return;
        }
        
        // Dispatches on the type current at release time, so a type changed during a press is
        // released by the new type's handler.
        switch (eventType) {
            case KEYBOARD_SINGLE:
                handleSingleKeyRelease();
                break;
                
            case KEYBOARD_COMBO:
                handleComboKeyRelease();
                break;
                
            case MOUSE_BUTTON:
                handleMouseButtonRelease();
                break;
                
            case MOUSE_SCROLL:
                stopMouseScrollRepeat();
                break;
                
            case KEYBOARD_TOGGLE:
                handleKeyboardToggle();
                break;
                
            default:
                break;
        }
    }
    
    @Override
    protected void saveCustomProperties(InputConfiguration config) {
        // 保存事件类型
        config.setProperty("eventType", eventType.name());
        
        // 保存按键配置
        switch (eventType) {
            case KEYBOARD_SINGLE:
                // Stored as an int and narrowed back with shortValue on load. Fields of other
                // event types are not saved, so saving after a type switch drops their data.
                config.setProperty("singleRemoteKey", (int) singleRemoteKey);
                break;
                
            case KEYBOARD_COMBO:
                // 将修饰键和普通键列表序列化为整数列表
                List<Integer> modifierList = new ArrayList<>();
                // Shorts are widened into Integer lists so the configuration holds plain numbers;
                // loadCustomProperties reverses this element by element.
                for (short key : comboModifierKeys) {
                    modifierList.add((int) key);
                }
                List<Integer> normalList = new ArrayList<>();
                for (short key : comboNormalKeys) {
                    normalList.add((int) key);
                }
                config.setProperty("comboModifierKeys", modifierList);
                config.setProperty("comboNormalKeys", normalList);
                break;
                
            case MOUSE_BUTTON:
                config.setProperty("mouseButton", mouseButton);
                break;
                
            case MOUSE_SCROLL:
                config.setProperty("scrollAmount", scrollAmount);
                break;
                
            case KEYBOARD_TOGGLE:
                break;
                
            default:
                break;
        }
    }
    
    @Override
    protected void loadCustomProperties(InputConfiguration config) {
        // 加载事件类型
        Object eventTypeObj = config.getProperty("eventType");
        // A missing or non-string value keeps the current eventType, while an unknown name falls
        // back to KEYBOARD_SINGLE.
        if (eventTypeObj instanceof String) {
            try {
                eventType = ButtonEventType.valueOf((String) eventTypeObj);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "loadCustomProperties: invalid eventType=" + eventTypeObj);
                eventType = ButtonEventType.KEYBOARD_SINGLE;
            }
        }
        
        // 加载按键配置
        switch (eventType) {
            case KEYBOARD_SINGLE:
                Object singleKeyObj = config.getProperty("singleRemoteKey");
                if (singleKeyObj instanceof Number) {
                    // shortValue keeps the low 16 bits, so a stored 70000 loads as 4464.
                    singleRemoteKey = ((Number) singleKeyObj).shortValue();
                }
                break;
                
            case KEYBOARD_COMBO:
                Object modifierKeysObj = config.getProperty("comboModifierKeys");
                Object normalKeysObj = config.getProperty("comboNormalKeys");
                // Both lists are replaced before reading, so missing keys leave an empty combo
                // rather than earlier values; non-numeric entries are skipped.
                comboModifierKeys = new ArrayList<>();
                comboNormalKeys = new ArrayList<>();
                if (modifierKeysObj instanceof List) {
                    for (Object obj : (List<?>) modifierKeysObj) {
                        if (obj instanceof Number) {
                            comboModifierKeys.add(((Number) obj).shortValue());
                        }
                    }
                }
                if (normalKeysObj instanceof List) {
                    for (Object obj : (List<?>) normalKeysObj) {
                        if (obj instanceof Number) {
                            comboNormalKeys.add(((Number) obj).shortValue());
                        }
                    }
                }
                break;
                
            case MOUSE_BUTTON:
                Object mouseButtonObj = config.getProperty("mouseButton");
                if (mouseButtonObj instanceof Number) {
                    mouseButton = ((Number) mouseButtonObj).byteValue();
                }
                break;
                
            case MOUSE_SCROLL:
                Object scrollAmountObj = config.getProperty("scrollAmount");
                if (scrollAmountObj instanceof Number) {
                    // byteValue keeps the low 8 bits, so a stored 200 loads as -56 and is passed
                    // to sendMouseScroll as is.
                    scrollAmount = ((Number) scrollAmountObj).byteValue();
                }
                break;
                
            case KEYBOARD_TOGGLE:
                break;
                
            default:
                break;
        }
    }
    
    @Override
    public String getElementType() {
        return "button";
    }
    
    /**
     * 获取按钮视图
     */
    public ConcentricCircleButton getButton() {
        return button;
    }
    
    @Override
    public void cleanup() {
        // 停止连发
        stopMouseScrollRepeat();
        
        // 如果有按下状态，需要释放
        if (isPressed && inputBridge != null) {
            // Runs the normal release path: held keys or mouse buttons get their up events, and a
            // toggle button still calls its listener.
            isPressed = false;
            button.setPressed(false);
            handleButtonRelease();
        }
        
        super.cleanup();
    }
    
    // ==================== 按键处理辅助方法 ====================
    
    /**
     * 处理单个按键按下
     */
    private void handleSingleKeyPress() {
        // A key code of 0 marks an unset key, so nothing is sent. Press and release both check it,
        // which keeps down and up events paired.
        if (singleRemoteKey == 0) {
            return;
        }
        inputBridge.sendKeyboardInput(singleRemoteKey, KEY_STATE_DOWN, (byte) 0);
    }
    
    /**
     * 处理单个按键释放
     */
    private void handleSingleKeyRelease() {
        if (singleRemoteKey == 0) {
            return;
        }
        inputBridge.sendKeyboardInput(singleRemoteKey, KEY_STATE_UP, (byte) 0);
    }
    
    /**
     * 处理组合按键按下
     */
    private void handleComboKeyPress() {
        // Modifiers go down first, then normal keys; with Ctrl, Shift + C the keys go down in the
        // order Ctrl, Shift, C.
        for (short modifierKey : comboModifierKeys) {
            inputBridge.sendKeyboardInput(modifierKey, KEY_STATE_DOWN, (byte) 0);
        }
        for (short normalKey : comboNormalKeys) {
            inputBridge.sendKeyboardInput(normalKey, KEY_STATE_DOWN, (byte) 0);
        }
    }
    
    /**
     * 处理组合按键释放
     */
    private void handleComboKeyRelease() {
        // Releases in exact reverse of the press order: for Ctrl, Shift + C the up events are C,
        // Shift, Ctrl, so modifiers stay held until the normal keys are up.
        for (int i = comboNormalKeys.size() - 1; i >= 0; i--) {
            inputBridge.sendKeyboardInput(comboNormalKeys.get(i), KEY_STATE_UP, (byte) 0);
        }
        for (int i = comboModifierKeys.size() - 1; i >= 0; i--) {
            inputBridge.sendKeyboardInput(comboModifierKeys.get(i), KEY_STATE_UP, (byte) 0);
        }
    }
    
    /**
     * 处理鼠标按键按下
     */
    private void handleMouseButtonPress() {
        inputBridge.sendMouseButtonDown(mouseButton);
    }
    
    /**
     * 处理鼠标按键释放
     */
    private void handleMouseButtonRelease() {
        inputBridge.sendMouseButtonUp(mouseButton);
    }
    
    /**
     * 处理鼠标滚轮单次滚动
     */
    private void handleMouseScroll() {
        inputBridge.sendMouseScroll(scrollAmount);
    }
    
    /**
     * 启动滚轮连发 
     */
    private void startMouseScrollRepeat() {
        // 首次滚动
        handleMouseScroll();
        // Removing any pending callback before posting keeps at most one repeat chain, even when
        // an earlier chain is still queued.
        if (button != null) {
            // 先移除可能残留的回调
            button.removeCallbacks(repeatScrollRunnable);
            // 设置延时，启动连续滚动
            button.postDelayed(repeatScrollRunnable, SCROLL_REPEAT_INITIAL_DELAY_MS);
        }
    }
    
    /**
     * 停止滚轮连发 
     */
    private void stopMouseScrollRepeat() {
        // Only cancels the pending callback; the caller clears isPressed, which the Runnable also
        // checks.
        if (button != null) {
            button.removeCallbacks(repeatScrollRunnable);
        }
    }
    
    /**
     * 处理键盘开关
     */
    private void handleKeyboardToggle() {
        // With no listener set, a toggle release does nothing.
        if (keyboardToggleListener != null) {
            keyboardToggleListener.onKeyboardToggle(this);
        }
    }
    
    // ==================== 配置方法 ====================
    
    /**
     * 设置事件类型
     */
    public void setEventType(ButtonEventType eventType) {
        // Changes only the type; stored key, mouse and scroll values stay and are used again if
        // the type is switched back.
        this.eventType = eventType;
    }
    
    /**
     * 获取事件类型
     */
    public ButtonEventType getEventType() {
        return eventType;
    }
    
    /**
     * 配置单个按键事件
     * @param remoteKey 远程键盘键码
     */
    public void configureSingleKey(short remoteKey) {
        this.eventType = ButtonEventType.KEYBOARD_SINGLE;
        this.singleRemoteKey = remoteKey;
    }
    
    /**
     * 配置组合按键事件
     * @param modifierKeys 修饰键列表 (如 Ctrl, Shift, Alt 等)
     * @param normalKeys 普通键列表 (如 C, V, F1 等)
     */
    public void configureComboKey(List<Short> modifierKeys, List<Short> normalKeys) {
        this.eventType = ButtonEventType.KEYBOARD_COMBO;
        // Copies both lists, so later changes to the caller's lists do not alter the combo; a null
        // list throws NullPointerException.
        this.comboModifierKeys = new ArrayList<>(modifierKeys);
        this.comboNormalKeys = new ArrayList<>(normalKeys);
    }
    
    /**
     * 配置鼠标按键事件
     * @param button 鼠标按键类型
     */
    public void configureMouseButton(byte button) {
        this.eventType = ButtonEventType.MOUSE_BUTTON;
        this.mouseButton = button;
    }
    
    /**
     * 配置鼠标滚轮事件
     * @param amount 滚动量
     */
    public void configureMouseScroll(byte amount) {
        this.eventType = ButtonEventType.MOUSE_SCROLL;
        this.scrollAmount = amount;
    }
    
    /**
     * 配置键盘开关事件
     */
    public void configureKeyboardToggle() {
        // Leaves the other types' key data as it is; only the listener from
        // setOnKeyboardToggleListener acts for this type.
        this.eventType = ButtonEventType.KEYBOARD_TOGGLE;
    }
    
    // ==================== 回调接口 ====================
    
    /**
     * 键盘开关监听器
     */
    public interface OnKeyboardToggleListener {
        /**
         * Receives the wrapper whose button was released, so one listener can serve several toggle
         * buttons.
         */
        void onKeyboardToggle(ButtonElementWrapper wrapper);
    }
    
    /**
     * 设置键盘开关监听器
     */
    public void setOnKeyboardToggleListener(OnKeyboardToggleListener listener) {
        this.keyboardToggleListener = listener;
    }
}
