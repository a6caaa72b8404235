package com.telvatra.virtualtouch.input;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Android keyCode 到 Windows 虚拟键码（VK）的映射，远端按 VK 注入按键。0 表示无映射。
 */
public class KeyboardTranslator {

    private static final SparseIntArray VK = new SparseIntArray();

    static {
        for (int i = 0; i <= 9; i++) {
            VK.put(KeyEvent.KEYCODE_0 + i, 0x30 + i);
            VK.put(KeyEvent.KEYCODE_NUMPAD_0 + i, 0x60 + i);
        }
        for (int i = 0; i < 26; i++) {
            VK.put(KeyEvent.KEYCODE_A + i, 0x41 + i);
        }
        for (int i = 0; i < 12; i++) {
            VK.put(KeyEvent.KEYCODE_F1 + i, 0x70 + i);
        }
        int[][] pairs = {
                {KeyEvent.KEYCODE_DEL, 0x08}, {KeyEvent.KEYCODE_TAB, 0x09}, {KeyEvent.KEYCODE_ENTER, 0x0D},
                {KeyEvent.KEYCODE_NUMPAD_ENTER, 0x0D}, {KeyEvent.KEYCODE_BREAK, 0x13},
                {KeyEvent.KEYCODE_CAPS_LOCK, 0x14}, {KeyEvent.KEYCODE_ESCAPE, 0x1B}, {KeyEvent.KEYCODE_SPACE, 0x20},
                {KeyEvent.KEYCODE_PAGE_UP, 0x21}, {KeyEvent.KEYCODE_PAGE_DOWN, 0x22},
                {KeyEvent.KEYCODE_MOVE_END, 0x23}, {KeyEvent.KEYCODE_MOVE_HOME, 0x24},
                {KeyEvent.KEYCODE_DPAD_LEFT, 0x25}, {KeyEvent.KEYCODE_DPAD_UP, 0x26},
                {KeyEvent.KEYCODE_DPAD_RIGHT, 0x27}, {KeyEvent.KEYCODE_DPAD_DOWN, 0x28},
                {KeyEvent.KEYCODE_SYSRQ, 0x2C}, {KeyEvent.KEYCODE_INSERT, 0x2D}, {KeyEvent.KEYCODE_FORWARD_DEL, 0x2E},
                {KeyEvent.KEYCODE_META_LEFT, 0x5B}, {KeyEvent.KEYCODE_META_RIGHT, 0x5C}, {KeyEvent.KEYCODE_MENU, 0x5D},
                {KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 0x6A}, {KeyEvent.KEYCODE_NUMPAD_ADD, 0x6B},
                {KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 0x6D}, {KeyEvent.KEYCODE_NUMPAD_DOT, 0x6E},
                {KeyEvent.KEYCODE_NUMPAD_DIVIDE, 0x6F}, {KeyEvent.KEYCODE_NUM_LOCK, 0x90},
                {KeyEvent.KEYCODE_SCROLL_LOCK, 0x91},
                {KeyEvent.KEYCODE_SHIFT_LEFT, 0xA0}, {KeyEvent.KEYCODE_SHIFT_RIGHT, 0xA1},
                {KeyEvent.KEYCODE_CTRL_LEFT, 0xA2}, {KeyEvent.KEYCODE_CTRL_RIGHT, 0xA3},
                {KeyEvent.KEYCODE_ALT_LEFT, 0xA4}, {KeyEvent.KEYCODE_ALT_RIGHT, 0xA5},
                {KeyEvent.KEYCODE_SEMICOLON, 0xBA}, {KeyEvent.KEYCODE_EQUALS, 0xBB}, {KeyEvent.KEYCODE_COMMA, 0xBC},
                {KeyEvent.KEYCODE_MINUS, 0xBD}, {KeyEvent.KEYCODE_PERIOD, 0xBE}, {KeyEvent.KEYCODE_SLASH, 0xBF},
                {KeyEvent.KEYCODE_GRAVE, 0xC0}, {KeyEvent.KEYCODE_LEFT_BRACKET, 0xDB},
                {KeyEvent.KEYCODE_BACKSLASH, 0xDC}, {KeyEvent.KEYCODE_RIGHT_BRACKET, 0xDD},
                {KeyEvent.KEYCODE_APOSTROPHE, 0xDE},
        };
        for (int[] pair : pairs) {
            VK.put(pair[0], pair[1]);
        }
    }

    /**
     * @param androidKeyCode Android keyCode
     * @param deviceId       输入设备 id，-1 表示虚拟键盘；映射与设备无关
     * @return Windows 虚拟键码，0 表示无映射
     */
    public short translate(int androidKeyCode, int deviceId) {
        return (short) VK.get(androidKeyCode, 0);
    }
}
