/*
 * Wraps a single private SharedPreferences file with typed get/put helpers and builds app settings
 * on top of them. Each write opens its own editor and calls apply(), so the in-memory value
 * changes at once and the disk write is asynchronous. Several settings are clamped on both write
 * and read, so an out-of-range stored value always reads back inside its range. The quality level
 * carries a one-time migration that runs on the first read: while a flag is unset, any stored
 * level is raised one step. Operation mode is saved both under a shared key and under a desktop-
 * or game-specific key.
 */
package com.telvatra.virtualtouch.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private static final String PREF_NAME = "app_preferences";
    private static final String KEY_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_OPERATION_MODE = "operation_mode";
    private static final String KEY_OPERATION_MODE_GAME = "operation_mode_game";
    private static final String KEY_OPERATION_MODE_DESKTOP = "operation_mode_desktop";
    private static final String KEY_INPUT_MODE = "input_mode";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_KEYBOARD_DISPLAY_ENABLED = "keyboard_display_enabled";
    private static final String KEY_MOUSE_BUTTON_DISPLAY_ENABLED = "mouse_button_display_enabled";
    private static final String KEY_QUALITY_LEVEL = "quality_level";
    private static final String KEY_QUALITY_LEVEL_V2_MIGRATED = "quality_level_v2_migrated";
    private static final String KEY_DISPLAY_MODE = "display_mode";
    private static final String KEY_MOUSE_BUTTON_OPACITY_PERCENT = "mouse_button_opacity_percent";
    private static final String KEY_GAMEPAD_BUTTON_OPACITY_PERCENT = "gamepad_button_opacity_percent";
    private static final String KEY_RELATIVE_MOUSE_SENSITIVITY_PERCENT =
            "relative_mouse_sensitivity_percent";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ========== 通用读写操作 ==========
    public void putString(String key, String value) {
        // Every helper commits separately, so two consecutive puts are two independent edits
        // rather than one atomic change.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key, including the quality migration flag; with no quality level left, the
        // next read only sets the flag.
        preferences.edit().clear().apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    // ========== 业务方法 ==========

    // 首次启动相关
    public boolean isFirstLaunch() {
        // An absent key counts as a first launch; setFirstLaunchCompleted stores false.
        return getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunchCompleted() {
        putBoolean(KEY_FIRST_LAUNCH, false);
    }

    public void resetFirstLaunch() {
        putBoolean(KEY_FIRST_LAUNCH, true);
    }

    // 操作模式相关
    public void setOperationMode(int mode) {
        putInt(KEY_OPERATION_MODE, mode);
    }

    public int getOperationMode() {
        return getInt(KEY_OPERATION_MODE, 0);
    }

    public void setOperationMode(boolean desktopMode, int mode) {
        // Writes the shared key as well as the mode-specific one; the two-argument getter reads
        // only the mode-specific key.
        setOperationMode(mode);
        putInt(desktopMode ? KEY_OPERATION_MODE_DESKTOP : KEY_OPERATION_MODE_GAME, mode);
    }

    public int getOperationMode(boolean desktopMode, int defaultMode) {
        // Uses the caller's default when that mode has never been saved.
        return getInt(desktopMode ? KEY_OPERATION_MODE_DESKTOP : KEY_OPERATION_MODE_GAME,
                defaultMode);
    }

    public void setInputMode(int mode) {
        putInt(KEY_INPUT_MODE, mode);
    }

    public int getInputMode() {
        return getInt(KEY_INPUT_MODE, 0);
    }

    public void setSoundEnabled(boolean enabled) {
        putBoolean(KEY_SOUND_ENABLED, enabled);
    }

    public boolean isSoundEnabled() {
        return getBoolean(KEY_SOUND_ENABLED, true);
    }

    public void setKeyboardDisplayEnabled(boolean enabled) {
        putBoolean(KEY_KEYBOARD_DISPLAY_ENABLED, enabled);
    }

    public boolean isKeyboardDisplayEnabled() {
        return getBoolean(KEY_KEYBOARD_DISPLAY_ENABLED, true);
    }

    public void setMouseButtonDisplayEnabled(boolean enabled) {
        putBoolean(KEY_MOUSE_BUTTON_DISPLAY_ENABLED, enabled);
    }

    public boolean isMouseButtonDisplayEnabled() {
        return getBoolean(KEY_MOUSE_BUTTON_DISPLAY_ENABLED, true);
    }

    public void setQualityLevel(int qualityLevel) {
        // The flag is written before the level, so a value saved on the current scale is never
        // shifted by a later migration.
        putBoolean(KEY_QUALITY_LEVEL_V2_MIGRATED, true);
        putInt(KEY_QUALITY_LEVEL, normalizeQualityLevel(qualityLevel));
    }

    public int getQualityLevel() {
        migrateQualityLevelIfNeeded();
        // Migration runs first; an absent level defaults to 1, and the result is clamped to 0..3.
        return normalizeQualityLevel(getInt(KEY_QUALITY_LEVEL, 1));
    }

    // 旧版保存的画质等级整体后移一档，只迁移一次
    private void migrateQualityLevelIfNeeded() {
        // Once the flag is set, later reads skip the migration.
        if (getBoolean(KEY_QUALITY_LEVEL_V2_MIGRATED, false)) {
            return;
        }

        // Only a stored level is shifted: 2 becomes 3, and 3 becomes 4, which is clamped back to
        // 3. With no stored level, only the flag is written.
        if (contains(KEY_QUALITY_LEVEL)) {
            int migratedQualityLevel = normalizeQualityLevel(getInt(KEY_QUALITY_LEVEL, 1) + 1);
            putInt(KEY_QUALITY_LEVEL, migratedQualityLevel);
        }
        putBoolean(KEY_QUALITY_LEVEL_V2_MIGRATED, true);
    }

    private int normalizeQualityLevel(int qualityLevel) {
        // Clamps to 0..3, so -1 becomes 0 and 5 becomes 3.
        return Math.max(0, Math.min(qualityLevel, 3));
    }

    // 显示模式
    public void setDisplayMode(int mode) {
        // Any value other than 1 is stored as 0, so 2 saves as 0; the getter maps the same way.
        putInt(KEY_DISPLAY_MODE, mode == 1 ? 1 : 0);
    }

    public int getDisplayMode() {
        return getInt(KEY_DISPLAY_MODE, 0) == 1 ? 1 : 0;
    }

    public void setMouseButtonOpacityPercent(int opacityPercent) {
        // Opacity is held in 0..100, so 120 is stored as 100; an absent value reads as 50.
        putInt(KEY_MOUSE_BUTTON_OPACITY_PERCENT, normalizePercent(opacityPercent));
    }

    public int getMouseButtonOpacityPercent() {
        return normalizePercent(getInt(KEY_MOUSE_BUTTON_OPACITY_PERCENT, 50));
    }

    public void setGamepadButtonOpacityPercent(int opacityPercent) {
        putInt(KEY_GAMEPAD_BUTTON_OPACITY_PERCENT, normalizePercent(opacityPercent));
    }

    public int getGamepadButtonOpacityPercent() {
        return normalizePercent(getInt(KEY_GAMEPAD_BUTTON_OPACITY_PERCENT, 50));
    }

    public void setRelativeMouseSensitivityPercent(int sensitivityPercent) {
        // Sensitivity is held in 10..500 percent, so 5 becomes 10 and 800 becomes 500; an absent
        // value reads as 100.
        putInt(KEY_RELATIVE_MOUSE_SENSITIVITY_PERCENT,
                normalizeMouseSensitivityPercent(sensitivityPercent));
    }

    public int getRelativeMouseSensitivityPercent() {
        return normalizeMouseSensitivityPercent(getInt(
                KEY_RELATIVE_MOUSE_SENSITIVITY_PERCENT, 100));
    }

    private int normalizePercent(int percent) {
        return Math.max(0, Math.min(percent, 100));
    }

    private int normalizeMouseSensitivityPercent(int percent) {
        return Math.max(10, Math.min(percent, 500));
    }
}
