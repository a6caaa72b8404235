package com.draletro.play.binding.input;

import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.telvatra.virtualtouch.input.KeyboardTranslator;

/**
 * Android 键码 → 串流键盘码：0x80 前缀 + Windows 虚拟键码（如 Shift = 0x8010），0 表示无映射。
 * 虚拟键码取自 KeyboardTranslator 的映射表。
 */
public class KeyCodeMapper {

    private static final int KEY_PREFIX = 0x8000;
    private static final KeyboardTranslator TRANSLATOR = new KeyboardTranslator();
    /** 需要 Shift 才能打出的符号键 → 同一按键不按 Shift 时的键码 */
    private static final SparseIntArray SHIFTED = new SparseIntArray();

    static {
        SHIFTED.put(KeyEvent.KEYCODE_AT, KeyEvent.KEYCODE_2);
        SHIFTED.put(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_3);
        SHIFTED.put(KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_8);
        SHIFTED.put(KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, KeyEvent.KEYCODE_9);
        SHIFTED.put(KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, KeyEvent.KEYCODE_0);
        SHIFTED.put(KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS);
    }

    public static short translateKeyCode(int keyCode) {
        short vk = TRANSLATOR.translate(keyCode, -1);
        return vk == 0 ? 0 : (short) (KEY_PREFIX | vk);
    }

    /** 映射表外的键：需要 Shift 的符号键按其基础键翻译 */
    public static short translateKeyCodeFromEvent(int keyCode, KeyEvent event) {
        int base = SHIFTED.get(keyCode);
        return base == 0 ? 0 : translateKeyCode(base);
    }

    public static boolean needsShift(int keyCode) {
        return SHIFTED.indexOfKey(keyCode) >= 0;
    }
}
