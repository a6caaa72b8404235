/*
 * Hosts a virtual keyboard and forwards its key events to the bridge as translated key codes.
 * createView builds the container, the translator and the keyboard. init must come after it
 * because it dereferences virtualKeyboard; it wires the listeners and, after layout, sizes and
 * shows the keyboard. A single-key press is translated once and remembered in pressedSingleKeys,
 * so its release sends the same code. A combo is sent as a whole down/up sequence in one call. The
 * language key toggles isChineseInputMethod and sends one of two fixed codes instead of a
 * translated one. The static capsLocked is shared by every instance.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telvatra.virtualtouch.input.KeyboardTranslator;
import com.telvatra.virtualtouch.input.VirtualKeyboard;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 键盘元素封装类
 */
public class KeyboardElementWrapper extends InputElementWrapper {
    
    private static final String TAG = "KeyboardElementWrapper";
    
    // 键盘输入相关常量
    private static final byte KEY_STATE_DOWN = 3;
    private static final byte KEY_STATE_UP = 4;
    
    // 输入法切换相关常量
    private static final short KEYCODE_INPUT_METHOD_ENGLISH = 0x000A;
    /**
     * Codes sent by the language key: the Chinese one when the toggle lands on Chinese, the
     * English one when it lands back on English.
     */
    private static final short KEYCODE_INPUT_METHOD_CHINESE = 0x000B;
    
    // 特殊键值定义（中英文切换键）
    private static final int KEY_SPECIAL_LANG = -2;

    /**
     * These three are created together in createView and stay null until then.
     */
    private FrameLayout keyboardContainer;
    private VirtualKeyboard virtualKeyboard;
    /**
     * The same translator is passed to VirtualKeyboard; a result of 0 from translate is treated
     * here as "no mapping".
     */
    private KeyboardTranslator keyboardTranslator;

    
    // 大写锁定状态（跨重建周期保持键盘的大小写显示状态）
    private static boolean capsLocked = false;

    // 输入法状态
    private boolean isChineseInputMethod = false;
    
    // 组合键修饰符常量
    private static final byte MODIFIER_CTRL = 0x02;
    private static final byte MODIFIER_ALT = 0x04;
    private static final byte MODIFIER_SHIFT = 0x01;

    /**
     * 按下的单键映射：Android keyCode -> 翻译后的 keyCode
     * 用于处理按下和释放时的翻译来保持一致性
     */
    private final Map<Integer, Short> pressedSingleKeys = new HashMap<>();
    
    /**
     * Must run before init, because init registers listeners on virtualKeyboard and posts its
     * sizing without a null check.
     */
    @Override
    protected View createView(Context context) {
        // 创建键盘容器
        keyboardContainer = new FrameLayout(context);
        
        // 初始化键盘翻译器
        keyboardTranslator = new KeyboardTranslator();
        
        // 初始化虚拟键盘（传入翻译器）
        virtualKeyboard = new VirtualKeyboard(keyboardContainer, context, keyboardTranslator);
        
        return keyboardContainer;
    }
    
    @Override
    public void init(FrameLayout container, GamePadInputBridge inputBridge) {
        super.init(container, inputBridge);
        
        // 配置输入回调
        virtualKeyboard.setOnKeyClickListener((keyCode, keyText) -> {
            // A click is treated as key down and the release listener as key up, so a held key
            // stays down on the host until the finger lifts.
            handleSingleKeyDown(keyCode);
        });
        
        virtualKeyboard.setOnKeyReleaseListener((keyCode, keyText) -> {
            handleSingleKeyUp(keyCode);
        });
        
        virtualKeyboard.setOnComboKeyConfirmListener((keyCodes, keyTexts) -> {
            // A combo arrives in one callback and is pressed and released at once; nothing is kept
            // in pressedSingleKeys for it.
            handleComboKeyInput(keyCodes, keyTexts);
        });
        
        // 获取实际尺寸并初始化键盘
        keyboardContainer.post(() -> {
            // The size comes from the outer container passed to init, read after post so that
            // layout has had a chance to run.
            int screenWidth = container.getWidth();
            int screenHeight = container.getHeight();
            // If either size is still 0, neither initKeyboard nor show runs from this call.
            if (screenWidth > 0 && screenHeight > 0) {
                // 恢复大写锁定状态
                virtualKeyboard.setCapsLocked(capsLocked);
                virtualKeyboard.initKeyboard(screenWidth, screenHeight);
                virtualKeyboard.show();
            }
        });
    }

    public VirtualKeyboard getVirtualKeyboard() {
        return virtualKeyboard;
    }

    /**
     * Keyboard input arrives through the listeners set in init, not as MotionEvents, so touches
     * are never consumed here.
     */
    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // 键盘输入不通过游戏输入系统处理
        return false;
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {}

    @Override
    protected void loadCustomProperties(InputConfiguration config) {}

    @Override
    public void cleanup() {
        // Releases held keys on the host, then forgets them so a press from before cleanup cannot
        // yield a second release afterwards.
        for (Short translatedKey : pressedSingleKeys.values()) {
            sendKeyboardInputEvent(translatedKey, KEY_STATE_UP, (byte) 0);
        }
        pressedSingleKeys.clear();
        if (virtualKeyboard != null) {
            // Keys are removed only after the held keys have been released on the host.
            virtualKeyboard.removeKeys();
        }
        super.cleanup();
    }
    
    /**
     * 处理单按键按下
     * 实现键盘独立逻辑
     */
    private void handleSingleKeyDown(int keyCode) {
        // Nothing is recorded when there is no bridge, so the matching release is ignored later.
        if (inputBridge == null) {
            Log.w(TAG, "handleSingleKeyDown: inputBridge is null");
            return;
        }

        // 保存大写锁定状态（115 = Caps Lock）
        if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK && virtualKeyboard != null) {
            // The state is read from the keyboard when this listener runs, and it is saved before
            // the duplicate check, so it is stored even for a repeated Caps Lock down.
            capsLocked = virtualKeyboard.isCapsLocked();
        }
        // A second down for a key already held is ignored. This prevents a double press on the
        // host and keeps the stored code from being overwritten.
        if (pressedSingleKeys.containsKey(keyCode)) return;

        short translatedKey;
        // The language key skips the translator and flips the state on every accepted press. From
        // English, the first press sends the Chinese code down, and its release sends that same
        // code up.
        if (keyCode == KEY_SPECIAL_LANG) {
            // 输入法切换
            isChineseInputMethod = !isChineseInputMethod;
            translatedKey = isChineseInputMethod ? KEYCODE_INPUT_METHOD_CHINESE : KEYCODE_INPUT_METHOD_ENGLISH;
        } else {
            if (keyboardTranslator == null) {
                Log.w(TAG, "handleSingleKeyDown: keyboardTranslator is null");
                return;
            }
            translatedKey = keyboardTranslator.translate(keyCode, -1);
            // An untranslatable key is not recorded, so its release is silently ignored.
            if (translatedKey == 0) {
                Log.w(TAG, "handleSingleKeyDown: failed to translate keyCode=" + keyCode);
                return;
            }
        }
        // The code is stored before sending, so the release uses it even if the language state or
        // translation has changed in between.
        pressedSingleKeys.put(keyCode, translatedKey);
        sendKeyboardInputEvent(translatedKey, KEY_STATE_DOWN, (byte) 0);
    }

    /** 处理单按键释放 */
    private void handleSingleKeyUp(int keyCode) {
        // remove returns null for keys that were never recorded, such as failed translations or
        // repeats, so no stray release is sent.
        Short translatedKey = pressedSingleKeys.remove(keyCode);
        if (translatedKey == null) return;
        sendKeyboardInputEvent(translatedKey, KEY_STATE_UP, (byte) 0);
    }
    
    /**
     * 处理单按键输入
     * 实现键盘独立逻辑。
     */
    private void handleSingleKeyInput(int keyCode) {
        if (inputBridge == null) {
            Log.w(TAG, "handleSingleKeyInput: inputBridge is null");
            return;
        }
        
        // 处理特殊键：输入法切换
        if (keyCode == KEY_SPECIAL_LANG) {
            // 输入法切换
            handleInputMethodSwitch();

            return;
        }
        
        // 普通键，使用 KeyboardTranslator 翻译键值
        if (keyboardTranslator == null) {
            Log.w(TAG, "handleSingleKeyInput: keyboardTranslator is null");
            return;
        }
        
        // 使用映射表翻译键值
        short translatedKey = keyboardTranslator.translate(keyCode, -1);
        if (translatedKey == 0) {
            Log.w(TAG, "handleSingleKeyInput: failed to translate keyCode=" + keyCode);
            return;
        }
        
        // 发送按键事件（按下和释放）
        sendKeyboardInputEvent(translatedKey, KEY_STATE_DOWN, (byte)0);
        sendKeyboardInputEvent(translatedKey, KEY_STATE_UP, (byte)0);
        
        Log.d(TAG, "handleSingleKeyInput: keyCode=" + keyCode + 
              ", translatedKey=0x" + Integer.toHexString(translatedKey & 0xFFFF));
    }
    
    /**
     * 处理输入法切换
     * 切换中英文输入状态并发送对应的按键事件
     */
    private void handleInputMethodSwitch() {
        if (inputBridge == null) {
            Log.w(TAG, "handleInputMethodSwitch: inputBridge is null");
            return;
        }
        
        // 切换输入法状态
        isChineseInputMethod = !isChineseInputMethod;
        
        // 根据当前输入法状态发送对应的按键事件
        short targetKeyCode = isChineseInputMethod ? KEYCODE_INPUT_METHOD_CHINESE : KEYCODE_INPUT_METHOD_ENGLISH;
        
        // 发送按键按下事件
        sendKeyboardInputEvent(targetKeyCode, KEY_STATE_DOWN, (byte)0);
        // 发送按键释放事件
        sendKeyboardInputEvent(targetKeyCode, KEY_STATE_UP, (byte)0);
        
        Log.i(TAG, "handleInputMethodSwitch: switched to " + 
              (isChineseInputMethod ? "Chinese" : "English") + 
              ", keyCode=0x" + Integer.toHexString(targetKeyCode & 0xFFFF));
    }
    
    /**
     * 处理组合键输入
     * 先按下修饰键，再按下普通键，然后按相反顺序释放
     * 
     * @param keyCodes 组合键的键码列表（Android KeyEvent 键码）
     * @param keyTexts 组合键的文本列表
     */
    private void handleComboKeyInput(List<Integer> keyCodes, List<String> keyTexts) {
        // Either dependency missing drops the whole combo.
        if (inputBridge == null || keyboardTranslator == null) {
            Log.w(TAG, "handleComboKeyInput: inputBridge or keyboardTranslator is null");
            return;
        }
        
        if (keyCodes == null || keyCodes.isEmpty()) {
            Log.w(TAG, "handleComboKeyInput: keyCodes is null or empty");
            return;
        }
        
        // 分离修饰键和普通键
        List<Integer> modifierAndroidKeys = new ArrayList<>();
        List<Integer> normalAndroidKeys = new ArrayList<>();
        
        // Splitting keeps the original order inside each group, which sets the press order below.
        for (int androidKeyCode : keyCodes) {
            if (isModifierKey(androidKeyCode)) {
                modifierAndroidKeys.add(androidKeyCode);
            } else {
                normalAndroidKeys.add(androidKeyCode);
            }
        }
        
        // 将 Android 键码翻译为输出协议键码
        List<Short> translatedModifiers = new ArrayList<>();
        for (int androidKeyCode : modifierAndroidKeys) {
            // Modifiers that do not translate are dropped silently. If every key is dropped,
            // nothing is sent apart from the log line.
            short translatedKey = keyboardTranslator.translate(androidKeyCode, -1);
            if (translatedKey != 0) {
                translatedModifiers.add(translatedKey);
            }
        }
        
        List<Short> translatedNormal = new ArrayList<>();
        for (int androidKeyCode : normalAndroidKeys) {
            short translatedKey = keyboardTranslator.translate(androidKeyCode, -1);
            if (translatedKey != 0) {
                translatedNormal.add(translatedKey);
            }
        }
        
        // 发送按下事件
        // 先按下修饰键
        for (short modKey : translatedModifiers) {
            // Modifiers go first, then normal keys. For [CTRL_LEFT, C] the host sees Ctrl down, C
            // down, C up, Ctrl up.
            sendKeyboardInputEvent(modKey, KEY_STATE_DOWN, (byte)0);
        }
        
        // 然后按下所有普通键
        for (short normalKey : translatedNormal) {
            sendKeyboardInputEvent(normalKey, KEY_STATE_DOWN, (byte)0);
        }
        
        // 逆序释放普通键
        for (int i = translatedNormal.size() - 1; i >= 0; i--) {
            sendKeyboardInputEvent(translatedNormal.get(i), KEY_STATE_UP, (byte)0);
        }
        
        // 逆序释放修饰键
        for (int i = translatedModifiers.size() - 1; i >= 0; i--) {
            sendKeyboardInputEvent(translatedModifiers.get(i), KEY_STATE_UP, (byte)0);
        }
        
        Log.d(TAG, "handleComboKeyInput: modifierKeys=" + translatedModifiers.size() + 
              ", normalKeys=" + translatedNormal.size());
    }
    
    /**
     * 计算修饰符字节
     * 
     * @param androidKeyCodes Android 键码列表（KeyEvent 值）
     * @return 修饰符字节（Ctrl=0x02, Alt=0x04, Shift=0x01）
     */
    private byte calculateModifier(List<Integer> androidKeyCodes) {
        byte modifier = 0;
        
        for (int androidKeyCode : androidKeyCodes) {
            // CTRL_LEFT = 113, CTRL_RIGHT = 114
            if (androidKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || androidKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
                modifier |= MODIFIER_CTRL;
            }
            // ALT_LEFT = 57, ALT_RIGHT = 58
            else if (androidKeyCode == KeyEvent.KEYCODE_ALT_LEFT || androidKeyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
                modifier |= MODIFIER_ALT;
            }
            // SHIFT_LEFT = 59, SHIFT_RIGHT = 60
            else if (androidKeyCode == KeyEvent.KEYCODE_SHIFT_LEFT || androidKeyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
                modifier |= MODIFIER_SHIFT;
            }
            // META_LEFT = 117, META_RIGHT = 118 (作为特殊处理)
            else if (androidKeyCode == KeyEvent.KEYCODE_META_LEFT || androidKeyCode == KeyEvent.KEYCODE_META_RIGHT) {
                // META 键不参与 modifier
                Log.d(TAG, "calculateModifier: Meta key detected but not added to modifier");
            }
        }
        
        return modifier;
    }
    
    /**
     * 发送键盘输入事件
     * 
     * @param keyCode 键码（输出协议键码）
     * @param keyState 按键状态（KEY_STATE_DOWN 或 KEY_STATE_UP）
     * @param modifier 修饰符字节
     */
    private void sendKeyboardInputEvent(short keyCode, byte keyState, byte modifier) {
        // Every key event from this class passes through here, so this is the single place where a
        // missing bridge or a send failure is handled.
        if (inputBridge == null) {
            Log.w(TAG, "sendKeyboardInputEvent: inputBridge is null");
            return;
        }
        
        // A failing bridge call is logged rather than thrown, so a failure does not propagate back
        // into the keyboard's listener callbacks.
        try {
            inputBridge.sendKeyboardInput(keyCode, keyState, modifier);
            // The masks show the values unsigned in the log; for example, the short -1 prints as
            // ffff rather than ffffffff.
            Log.v(TAG, "sendKeyboardInputEvent: keyCode=0x" + 
                  Integer.toHexString(keyCode & 0xFFFF) + 
                  ", keyState=" + keyState + 
                  ", modifier=0x" + Integer.toHexString(modifier & 0xFF));
        } catch (Exception e) {
            Log.e(TAG, "sendKeyboardInputEvent: failed to send keyboard input", e);
        }
    }
    
    /**
     * 判断是否为修饰键
     * 
     * @param androidKeyCode Android 键码（KeyEvent 值）
     * @return 是否为修饰键
     */
    private boolean isModifierKey(int androidKeyCode) {
        // Ctrl 键
        if (androidKeyCode == KeyEvent.KEYCODE_CTRL_LEFT || androidKeyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
            return true;
        }
        // Alt 键
        if (androidKeyCode == KeyEvent.KEYCODE_ALT_LEFT || androidKeyCode == KeyEvent.KEYCODE_ALT_RIGHT) {
            return true;
        }
        // Shift 键
        if (androidKeyCode == KeyEvent.KEYCODE_SHIFT_LEFT || androidKeyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            return true;
        }
        // Meta 键
        if (androidKeyCode == KeyEvent.KEYCODE_META_LEFT || androidKeyCode == KeyEvent.KEYCODE_META_RIGHT) {
            // Meta counts as a modifier here, so in a combo it is pressed before the normal keys
            // and released after them.
            return true;
        }
        return false;
    }
    
    @Override
    public String getElementType() {
        return "keyboard";
    }
}
