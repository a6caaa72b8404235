package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕虚拟键盘：由 KeyboardKey 组成，铺在容器底部。
 * 按键以 Android keyCode 报告给监听器，由调用方经 KeyboardTranslator 转成远端键值。
 * 特殊键：-1 组合键（按下开始收集，再按一次确认），-2 中/英切换，-3 收起键盘。
 */
public class VirtualKeyboard extends LinearLayout implements KeyboardKey.KeyboardKeyListener {

    public interface OnKeyClickListener {
        void onKeyClick(int keyCode, String keyText);
    }

    public interface OnKeyReleaseListener {
        void onKeyRelease(int keyCode, String keyText);
    }

    public interface OnComboKeyConfirmListener {
        void onComboKeyConfirm(List<Integer> keyCodes, List<String> keyTexts);
    }

    public interface OnCollapseListener {
        void onCollapse();
    }

    private static final int KEY_COMBO = -1;
    private static final int KEY_COLLAPSE = -3;
    /** 键盘占容器高度的比例 */
    private static final float HEIGHT_RATIO = 0.5f;

    // 每行：{标签, 上档标签, keyCode, 宽度倍数}
    private static final Object[][][] ROWS = {
            {{"组合键", "", KEY_COMBO, 2f}, {"Esc", "", 111, 1f}, {"F1", "", 131, 1f}, {"F2", "", 132, 1f},
                    {"F3", "", 133, 1f}, {"F4", "", 134, 1f}, {"F5", "", 135, 1f}, {"F6", "", 136, 1f},
                    {"F7", "", 137, 1f}, {"F8", "", 138, 1f}, {"F9", "", 139, 1f}, {"F10", "", 140, 1f},
                    {"F11", "", 141, 1f}, {"F12", "", 142, 1f}, {"中/英", "", -2, 1.5f}, {"×", "", KEY_COLLAPSE, 1.5f}},
            {{"`", "~", 68, 1f}, {"1", "!", 8, 1f}, {"2", "@", 9, 1f}, {"3", "#", 10, 1f}, {"4", "$", 11, 1f},
                    {"5", "%", 12, 1f}, {"6", "^", 13, 1f}, {"7", "&", 14, 1f}, {"8", "*", 15, 1f}, {"9", "(", 16, 1f},
                    {"0", ")", 7, 1f}, {"-", "_", 69, 1f}, {"=", "+", 70, 1f}, {"⌫", "", 67, 2f}},
            {{"Tab", "", 61, 1.5f}, {"Q", "", 45, 1f}, {"W", "", 51, 1f}, {"E", "", 33, 1f}, {"R", "", 46, 1f},
                    {"T", "", 48, 1f}, {"Y", "", 53, 1f}, {"U", "", 49, 1f}, {"I", "", 37, 1f}, {"O", "", 43, 1f},
                    {"P", "", 44, 1f}, {"[", "{", 71, 1f}, {"]", "}", 72, 1f}, {"\\", "|", 73, 1.5f}},
            {{"Caps", "", 115, 1.75f}, {"A", "", 29, 1f}, {"S", "", 47, 1f}, {"D", "", 32, 1f}, {"F", "", 34, 1f},
                    {"G", "", 35, 1f}, {"H", "", 36, 1f}, {"J", "", 38, 1f}, {"K", "", 39, 1f}, {"L", "", 40, 1f},
                    {";", ":", 74, 1f}, {"'", "\"", 75, 1f}, {"Enter", "", 66, 2.25f}},
            {{"Shift", "", 59, 2.25f}, {"Z", "", 54, 1f}, {"X", "", 52, 1f}, {"C", "", 31, 1f}, {"V", "", 50, 1f},
                    {"B", "", 30, 1f}, {"N", "", 42, 1f}, {"M", "", 41, 1f}, {",", "<", 55, 1f}, {".", ">", 56, 1f},
                    {"/", "?", 76, 1f}, {"Shift", "", 60, 2.75f}},
            {{"Ctrl", "", 113, 1.5f}, {"Win", "", 117, 1.25f}, {"Alt", "", 57, 1.25f}, {"Space", "", 62, 6f},
                    {"Alt", "", 58, 1.25f}, {"Ctrl", "", 114, 1.5f}, {"←", "", 21, 1f}, {"↑", "", 19, 1f},
                    {"↓", "", 20, 1f}, {"→", "", 22, 1f}},
    };

    private final FrameLayout container;
    private final KeyboardTranslator translator;
    private final List<KeyboardKey> keys = new ArrayList<>();
    private final List<Integer> comboKeyCodes = new ArrayList<>();
    private final List<String> comboKeyTexts = new ArrayList<>();
    private KeyboardKey comboKey;

    private OnKeyClickListener onKeyClickListener;
    private OnKeyReleaseListener onKeyReleaseListener;
    private OnComboKeyConfirmListener onComboKeyConfirmListener;
    private OnCollapseListener onCollapseListener;

    private boolean adjustmentControlsEnabled = true;
    private int opacityPercent = 100;
    private boolean capsLocked;
    private boolean shiftPressed;
    private boolean ctrlPressed;
    private boolean altPressed;
    private boolean comboMode;

    /**
     * @param container  键盘所在容器
     * @param translator 可为 null；不为 null 时组合键只收集能翻译的按键
     */
    public VirtualKeyboard(FrameLayout container, Context context, KeyboardTranslator translator) {
        super(context);
        this.container = container;
        this.translator = translator;
        setOrientation(VERTICAL);
        setBackgroundColor(0xCC101010);
        setClickable(true);
    }

    /** 按容器尺寸建好按键（已有按键先移除） */
    public void initKeyboard(int width, int height) {
        removeKeys();
        int gap = dp(2);
        setPadding(gap, gap, gap, gap);
        if (adjustmentControlsEnabled) {
            addView(buildAdjustmentBar(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.8f));
        }
        for (Object[][] row : ROWS) {
            LinearLayout rowView = new LinearLayout(getContext());
            for (Object[] spec : row) {
                KeyboardKey key = new KeyboardKey(this, getContext());
                int keyCode = (Integer) spec[2];
                key.setLabel((String) spec[0]);
                key.setShiftLabel((String) spec[1]);
                key.setKeyCode(keyCode);
                key.setKeyType(keyTypeOf(keyCode, (String) spec[0]));
                key.setWidthMultiplier((Float) spec[3]);
                key.setCapsLocked(capsLocked);
                key.setKeyListener(this);
                LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, key.getWidthMultiplier());
                lp.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
                rowView.addView(key, lp);
                keys.add(key);
                if (keyCode == KEY_COMBO) comboKey = key;
            }
            addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        int keyboardHeight = (int) (height * HEIGHT_RATIO);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, keyboardHeight);
        params.topMargin = height - keyboardHeight;
        setLayoutParams(params);
    }

    private KeyboardKey.KeyType keyTypeOf(int keyCode, String label) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT: case KeyEvent.KEYCODE_META_LEFT: case KeyEvent.KEYCODE_CAPS_LOCK:
                return KeyboardKey.KeyType.MODIFIER;
            case KEY_COMBO: case -2: case KEY_COLLAPSE: case KeyEvent.KEYCODE_DEL:
                return KeyboardKey.KeyType.SPECIAL;
            default:
                return label.length() == 1 ? KeyboardKey.KeyType.NORMAL : KeyboardKey.KeyType.FUNCTION;
        }
    }

    /** 调节栏：透明度减、加 */
    private View buildAdjustmentBar() {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setGravity(Gravity.END);
        String[] labels = {"透明度 -", "透明度 +"};
        for (int i = 0; i < labels.length; i++) {
            int step = i == 0 ? -10 : 10;
            TextView button = new TextView(getContext());
            button.setText(labels[i]);
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(12), 0, dp(12), 0);
            button.setOnClickListener(v -> setOpacity(Math.max(20, Math.min(100, opacityPercent + step))));
            bar.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return bar;
    }

    public void show() {
        if (getParent() == null) {
            container.addView(this);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    /** 移除全部按键，并把键盘从容器中移除 */
    public void removeKeys() {
        removeAllViews();
        keys.clear();
        comboKey = null;
        comboMode = false;
        comboKeyCodes.clear();
        comboKeyTexts.clear();
        if (getParent() == container) {
            container.removeView(this);
        }
    }

    /** 整个键盘的不透明度，0..100 */
    public void setOpacity(int percent) {
        opacityPercent = percent;
        setAlpha(percent / 100f);
    }

    public void setAdjustmentControlsEnabled(boolean enabled) {
        adjustmentControlsEnabled = enabled;
    }

    // ========== 监听器 ==========

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        onKeyClickListener = listener;
    }

    public void setOnKeyReleaseListener(OnKeyReleaseListener listener) {
        onKeyReleaseListener = listener;
    }

    public void setOnComboKeyConfirmListener(OnComboKeyConfirmListener listener) {
        onComboKeyConfirmListener = listener;
    }

    public void setOnCollapseListener(OnCollapseListener listener) {
        onCollapseListener = listener;
    }

    @Override
    public void onKeyDown(int keyCode, char keyChar) {
        if (keyCode == KEY_COLLAPSE) {
            hide();
            if (onCollapseListener != null) onCollapseListener.onCollapse();
            return;
        }
        if (onKeyClickListener != null) onKeyClickListener.onKeyClick(keyCode, labelOf(keyCode));
    }

    @Override
    public void onKeyUp(int keyCode) {
        if (keyCode == KEY_COLLAPSE || keyCode == KEY_COMBO) return;
        if (onKeyReleaseListener != null) onKeyReleaseListener.onKeyRelease(keyCode, labelOf(keyCode));
    }

    private String labelOf(int keyCode) {
        for (Object[][] row : ROWS) {
            for (Object[] spec : row) {
                if ((Integer) spec[2] == keyCode) return (String) spec[0];
            }
        }
        return "";
    }

    // ========== 修饰键状态 ==========

    public void setCapsLocked(boolean locked) {
        capsLocked = locked;
        for (KeyboardKey key : keys) key.setCapsLocked(locked);
    }

    public boolean isCapsLocked() {
        return capsLocked;
    }

    public void toggleCapsLock() {
        setCapsLocked(!capsLocked);
    }

    public void setShiftPressed(boolean pressed) {
        shiftPressed = pressed;
    }

    /** 让字母标签跟随 Shift */
    public void updateKeyLabels() {
        for (KeyboardKey key : keys) key.setShifted(shiftPressed);
    }

    public void setCtrlPressed(boolean pressed) {
        ctrlPressed = pressed;
        invalidateKeys();
    }

    public boolean isCtrlPressed() {
        return ctrlPressed;
    }

    public void setAltPressed(boolean pressed) {
        altPressed = pressed;
        invalidateKeys();
    }

    public boolean isAltPressed() {
        return altPressed;
    }

    private void invalidateKeys() {
        for (KeyboardKey key : keys) key.invalidate();
    }

    // ========== 组合键 ==========

    /** 进入组合模式开始收集；再次调用时确认并发出已收集的按键 */
    public void toggleComboMode() {
        comboMode = !comboMode;
        if (!comboMode && !comboKeyCodes.isEmpty() && onComboKeyConfirmListener != null) {
            onComboKeyConfirmListener.onComboKeyConfirm(new ArrayList<>(comboKeyCodes), new ArrayList<>(comboKeyTexts));
        }
        comboKeyCodes.clear();
        comboKeyTexts.clear();
        if (comboKey != null) comboKey.setLabel(comboMode ? "确定" : "组合键");
        for (KeyboardKey key : keys) key.setComboMode(comboMode);
    }

    public boolean isInComboMode() {
        return comboMode;
    }

    public void addComboKey(int keyCode, String keyText) {
        if (keyCode < 0 || comboKeyCodes.contains(keyCode)) return;
        if (translator != null && translator.translate(keyCode, -1) == 0) return;
        comboKeyCodes.add(keyCode);
        comboKeyTexts.add(keyText);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
