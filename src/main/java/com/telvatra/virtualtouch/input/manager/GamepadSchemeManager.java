/*
 * Stores the gamepad control schemes as a JSON array file in the app's files directory and keeps
 * them in memory in two views: an ordered list that callers address by index, and a map keyed by
 * scheme id, which every add and clear updates together. A single instance loads the file in its
 * constructor. After loading it runs three fixes on the default scheme, in order: its name,
 * replacing old separate direction buttons with one d-pad element, and re-syncing its sizes,
 * positions and icons. Only then does it restore the selected index from SharedPreferences. New
 * schemes are built from the GamepadPanelLayout items, and every change rewrites the whole file.
 */
package com.telvatra.virtualtouch.input.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.gamepad.GamepadInputConstants;
import com.telvatra.virtualtouch.model.CustomScheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手柄专用自定义方案管理器。
 *
 * 手柄方案单独保存在 gamepad_schemes.json 中，当前选中的方案下标保存在
 * 独立的 SharedPreferences 中，与普通触屏方案分开存储。
 */
public class GamepadSchemeManager {
    private static final String TAG = "GamepadSchemeManager";
    private static final String SCHEMES_FILE_NAME = "gamepad_schemes.json";
    private static final String PREF_NAME = "gamepad_scheme_preferences";
    private static final String KEY_CURRENT_SCHEME_INDEX = "current_gamepad_scheme_index";
    private static final String DEFAULT_SCHEME_ID = "gamepad_scheme_0";
    private static final String DEFAULT_SCHEME_NAME = "默认手柄";
    private static final String POSITION_USES_AVAILABLE_SPACE = "positionUsesAvailableSpace";
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Holds scheme order: positions here are the indices used by getScheme(int), the current index
     * and the saved preference.
     */
    private final List<CustomScheme> schemeList = new ArrayList<>();
    /**
     * Looks up the same CustomScheme objects as schemeList by schemeId, so changes made through
     * either view show in both.
     */
    private final Map<String, CustomScheme> schemeMap = new HashMap<>();
    /**
     * Is kept in the range 0 to size-1: loadCurrentIndex and setCurrentSchemeIndex both reject
     * out-of-range values.
     */
    private int currentSchemeIndex = 0;
    private static volatile GamepadSchemeManager instance = null;
    /**
     * Loads the schemes and runs the fixes before getInstance publishes the instance, so every
     * getter sees the loaded state.
     */
    private GamepadSchemeManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        loadSchemes();
    }

    /**
     * 获取手柄方案管理器的全局唯一实例。
     *
     * 使用双重检查锁定（DCL）：
     * - 第一次检查（instance == null）避免每次调用都进入同步块，提升性能
     * - synchronized 同步块确保同一时刻只有一个线程创建实例
     * - 第二次检查是必须的，防止多个线程都通过第一次检查后重复创建
     *
     * @param context Android 上下文，内部会转换为 ApplicationContext 防止内存泄漏
     * @return GamepadSchemeManager 单例实例
     */
    public static GamepadSchemeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (GamepadSchemeManager.class) {
                if (instance == null) {
                    instance = new GamepadSchemeManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Has three outcomes: no file, a file that parses, or an exception. Each ends with the same
     * fixes and then loadCurrentIndex. The layout sync runs after the d-pad fix so it also sees a
     * d-pad element that was just inserted, and the index is clamped only once the final list size
     * is known.
     */
    private void loadSchemes() {
        // 手柄方案文件不存在时创建默认方案并落盘。
        File file = new File(context.getFilesDir(), SCHEMES_FILE_NAME);
        if (!file.exists()) {
            createDefaultSchemes();
            // Writes the new default to disk right away, so the next launch takes the parsing
            // path.
            saveSchemes();
            migrateDefaultSchemeNameIfNeeded();
            migrateDefaultSchemeDpadIfNeeded();
            migrateDefaultSchemeButtonLayoutIfNeeded();
            loadCurrentIndex();
            return;
        }
        try {
            // 读取完整 JSON 文件, 将所有行拼接后解析为 JSON 数组。
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            StringBuilder json = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // Drops the line breaks, which is harmless because JSON treats them only as
                    // whitespace between tokens.
                    json.append(line);
                }
            } finally {
                bufferedReader.close();
            }

            // Throws on malformed text, which sends control to the catch block that resets to
            // defaults.
            JSONArray schemesArray = new JSONArray(json.toString());
            schemeList.clear();
            schemeMap.clear();
            for (int i = 0; i < schemesArray.length(); i++) {
                JSONObject schemeJson = schemesArray.getJSONObject(i);
                CustomScheme scheme = CustomScheme.fromJson(schemeJson);
                // Skips entries that fail validation without rewriting the file, so they stay on
                // disk until the next save overwrites them.
                if (scheme.validate()) {
                    schemeList.add(scheme);
                    schemeMap.put(scheme.getSchemeId(), scheme);
                }
            }
            // Replaces the file with the default scheme when every entry was dropped, for example
            // when the array is empty.
            if (schemeList.isEmpty()) {
                createDefaultSchemes();
                saveSchemes();
            }
            migrateDefaultSchemeNameIfNeeded();
            migrateDefaultSchemeDpadIfNeeded();
            migrateDefaultSchemeButtonLayoutIfNeeded();
            loadCurrentIndex();
        } catch (Exception e) {
            Log.e(TAG, "Failed to load gamepad schemes", e);
            createDefaultSchemes();
            saveSchemes();
            migrateDefaultSchemeNameIfNeeded();
            migrateDefaultSchemeDpadIfNeeded();
            migrateDefaultSchemeButtonLayoutIfNeeded();
            loadCurrentIndex();
        }
    }

    /**
     * Rewrites the whole file from schemeList on every call, through a copy renamed over it, so a
     * failed write leaves the saved schemes as they were. Returns false when they could not be
     * saved.
     */
    public boolean saveSchemes() {
        File file = new File(context.getFilesDir(), SCHEMES_FILE_NAME);
        File tempFile = new File(context.getFilesDir(), SCHEMES_FILE_NAME + ".tmp");
        try {
            // Serializes schemeList in list order, so the file order matches the indices that
            // callers and the saved current index use.
            JSONArray schemesArray = new JSONArray();
            for (CustomScheme scheme : schemeList) {
                schemesArray.put(scheme.toJson());
            }
            // Closes the stream through try-with-resources before the rename, so the temp file is
            // complete when it replaces the real one.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                // Indents the output by two spaces per level; loadSchemes ignores line breaks, so
                // the layout does not affect reading.
                fos.write(schemesArray.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to save gamepad schemes", e);
            return false;
        }
    }

    /**
     * Does not write back a clamped value. For example, a stored 3 with two schemes gives index 0
     * in memory while the preference still holds 3 until setCurrentSchemeIndex is called.
     */
    private void loadCurrentIndex() {
        int index = preferences.getInt(KEY_CURRENT_SCHEME_INDEX, 0);
        currentSchemeIndex = (index >= 0 && index < schemeList.size()) ? index : 0;
    }

    /**
     * Resets both collections to hold only the scheme with DEFAULT_SCHEME_ID, which keeps the list
     * and the map in step.
     */
    private void createDefaultSchemes() {
        // 默认手柄方案来自 GamepadPanelLayout.load 得到的面板布局
        schemeList.clear();
        schemeMap.clear();
        CustomScheme scheme = createDefaultGamepadScheme(DEFAULT_SCHEME_ID, DEFAULT_SCHEME_NAME);
        schemeList.add(scheme);
        schemeMap.put(scheme.getSchemeId(), scheme);
    }

    /**
     * 每次加载手柄方案时强制同步默认方案名称。
     * <p>
     * 即使用户已经将默认方案重命名，只要名称不匹配预期，
     * 就会被强制重置为「默认手柄」并立即持久化。
     */
    private void migrateDefaultSchemeNameIfNeeded() {
        CustomScheme legacyDefault = schemeMap.get(DEFAULT_SCHEME_ID);
        // Does nothing when no scheme has the default id; otherwise it saves only when the name
        // actually differs.
        if (legacyDefault != null && !DEFAULT_SCHEME_NAME.equals(legacyDefault.getSchemeName())) {
            legacyDefault.setSchemeName(DEFAULT_SCHEME_NAME);
            saveSchemes();
        }
    }

    /**
     * 将旧默认手柄方案中独立的旧方向键按钮替换为新版 gamepad_dpad 组件。
     * <p>
     * 旧数据特征：
     * <ul>
     *   <li>type = "gamepad_button"</li>
     *   <li>gamepadControlType = "button"</li>
     *   <li>buttonFlag 为 1、2、4、8 之一</li>
     * </ul>
     * 新数据特征：
     * <ul>
     *   <li>type = "gamepad_dpad"</li>
     * </ul>
     * <p>
     * 迁移策略：扫描旧默认方案，若检测到旧方向元素则删除；方案中还没有
     * gamepad_dpad 时，在第一个旧方向键的位置插入面板布局中的方向键配置。
     * 迁移后立即保存到磁盘。
     */
    private void migrateDefaultSchemeDpadIfNeeded() {
        // Looks up the default scheme by id, so schemes the user created are never touched by this
        // fix.
        CustomScheme legacyDefault = schemeMap.get(DEFAULT_SCHEME_ID);
        if (legacyDefault == null || legacyDefault.getElements() == null) {
            return;
        }

        boolean hasOldDpad = false;
        int oldDpadStartIndex = -1;
        List<InputConfiguration> cleanedElements = new ArrayList<>();
        // Builds cleanedElements as a new list rather than editing allElements while iterating
        // over it.
        List<InputConfiguration> allElements = legacyDefault.getElements();
        boolean hasDpad = false;
        for (int i = 0; i < allElements.size(); i++) {
            InputConfiguration element = allElements.get(i);
            if ("gamepad_dpad".equals(element.getType())) {
                hasDpad = true;
            }
            if (isOldDpadButton(element)) {
                hasOldDpad = true;
                if (oldDpadStartIndex < 0) {
                    // 记录第一个旧方向键在原始数组中的位置，后续重建新方向块时尽量插回同一层级
                    oldDpadStartIndex = cleanedElements.size();
                }
            } else {
                cleanedElements.add(element);
            }
        }

        // Leaves the scheme untouched and unsaved when no old direction button is found, so later
        // loads cost only this scan.
        if (!hasOldDpad) {
            return;
        }

        // 只要命中旧方向键就删除；没有新版方向键时补一个
        if (!hasDpad) {
            InputConfiguration dpad = null;
            GamepadPanelLayout.Spec panelSpec = GamepadPanelLayout.load(context);
            GamepadPanelLayout.Item dpadItem = panelSpec.findDpad();
            if (dpadItem != null) {
                dpad = createConfig(dpadItem);
            }
            // Returns before setElements when the panel layout has no d-pad, so the old direction
            // buttons are kept and nothing is saved.
            if (dpad == null) {
                return;
            }
            // Uses Math.max as a guard, but hasOldDpad being true means the index was already set
            // to 0 or more.
            cleanedElements.add(Math.max(0, oldDpadStartIndex), dpad);
        }
        legacyDefault.setElements(cleanedElements);
        saveSchemes();
    }

    /**
     * Uses the same checks as isGamepadButtonFlag, but accepts any of the four direction flags
     * instead of a single one.
     */
    private boolean isOldDpadButton(InputConfiguration element) {
        if (element == null || !"gamepad_button".equals(element.getType())) {
            return false;
        }
        // 只有普通 button 才可能是旧方向键
        Object controlType = element.getProperty("gamepadControlType");
        if (!(controlType instanceof String) || !"button".equals(controlType)) {
            return false;
        }
        Object buttonFlagValue = element.getProperty("buttonFlag");
        // Accepts any Number because a value read back from JSON may arrive as a boxed type other
        // than the int written by gamepadButton.
        if (!(buttonFlagValue instanceof Number)) {
            return false;
        }
        // Narrows to short to match the type of the GamepadInputConstants direction flags.
        short buttonFlag = ((Number) buttonFlagValue).shortValue();
        // 旧方向键使用的按键位
        return buttonFlag == GamepadInputConstants.BUTTON_UP || buttonFlag == GamepadInputConstants.BUTTON_DOWN
                || buttonFlag == GamepadInputConstants.BUTTON_LEFT || buttonFlag == GamepadInputConstants.BUTTON_RIGHT;
    }

    /**
     * 每次加载手柄方案时强制同步默认方案按钮与十字键布局。
     * <p>
     * 即使用户之前调整过按钮位置，只要当前布局不匹配预期，
     * 就会被强制回正并立即持久化。
     */
    private void migrateDefaultSchemeButtonLayoutIfNeeded() {
        CustomScheme legacyDefault = schemeMap.get(DEFAULT_SCHEME_ID);
        if (legacyDefault == null || legacyDefault.getElements() == null) {
            return;
        }

        boolean changed = false;
        // Loads the panel spec once per call and compares every element with every item. Each
        // update helper first checks type and identity, so only the item that matches an element
        // changes it.
        GamepadPanelLayout.Spec panelSpec = GamepadPanelLayout.load(context);
        for (InputConfiguration element : legacyDefault.getElements()) {
            for (GamepadPanelLayout.Item item : panelSpec.items) {
                // Uses a non-short-circuit OR so every pair is still checked after the first
                // change.
                changed |= updateLayout(element, item);
            }
        }
        if (changed) {
            saveSchemes();
        }
    }

    // kind：1 按键，2 扳机，3 摇杆，4 十字键
    private boolean updateLayout(InputConfiguration element, GamepadPanelLayout.Item item) {
        // Returns true only when the matching helper actually wrote a field; item kinds it does
        // not know leave the element unchanged.
        switch (item.kind) {
            case GamepadPanelLayout.KIND_BUTTON:
                return updateButtonLayout(element, item.buttonFlag,
                        item.widthDp, item.heightDp, item.horizontalBias, item.verticalBias,
                        item.normalIconName, item.pressedIconName);
            case GamepadPanelLayout.KIND_TRIGGER:
                return updateTriggerLayout(element, item.triggerSide,
                        item.widthDp, item.heightDp, item.horizontalBias, item.verticalBias,
                        item.normalIconName, item.pressedIconName);
            case GamepadPanelLayout.KIND_JOYSTICK:
                return updateJoystickLayout(element, item.stickSide,
                        item.widthDp, item.heightDp, item.horizontalBias, item.verticalBias);
            case GamepadPanelLayout.KIND_DPAD:
                return updateDpadLayout(element, item);
            default:
                return false;
        }
    }

    private boolean updateDpadLayout(InputConfiguration element, GamepadPanelLayout.Item item) {
        if (element == null || !"gamepad_dpad".equals(element.getType())) {
            return false;
        }
        // Passes null icons so updateCommonLayout handles only size and position; the five d-pad
        // icons are synced one by one below.
        boolean changed = updateCommonLayout(element, item.widthDp, item.heightDp,
                item.horizontalBias, item.verticalBias, null, null);
        // Needs every d-pad icon name to be non-null, because updateProperty calls equals on the
        // value.
        changed |= updateProperty(element, "normalIcon", item.normalIconName);
        changed |= updateProperty(element, "upIcon", item.upIconName);
        changed |= updateProperty(element, "rightIcon", item.rightIconName);
        changed |= updateProperty(element, "downIcon", item.downIconName);
        changed |= updateProperty(element, "leftIcon", item.leftIconName);
        return changed;
    }

    private boolean updateButtonLayout(InputConfiguration element, short buttonFlag, int widthDp,
                                       int heightDp, float horizontalBias, float verticalBias,
                                       String normalIconName, String pressedIconName) {
        // Changes only a plain button whose buttonFlag equals this item's flag, so each panel
        // button updates exactly its own element.
        if (!isGamepadButtonFlag(element, buttonFlag)) {
            return false;
        }
        // 写入方案前统一夹到 0~1 的规范化范围
        float clampedTop = clamp01(verticalBias);
        boolean changed = false;
        if (element.getWidth() != widthDp) {
            element.setWidth(widthDp);
            changed = true;
        }
        if (element.getHeight() != heightDp) {
            element.setHeight(heightDp);
            changed = true;
        }
        if (!floatEquals(element.getLeft(), horizontalBias)) {
            element.setLeft(clamp01(horizontalBias));
            changed = true;
        }
        if (!floatEquals(element.getTop(), clampedTop)) {
            element.setTop(clampedTop);
            changed = true;
        }
        // Calls equals on the item's icon names, so a button item must carry non-null normal and
        // pressed icon names.
        if (!normalIconName.equals(element.getProperty("normalIcon"))) {
            element.setProperty("normalIcon", normalIconName);
            changed = true;
        }
        if (!pressedIconName.equals(element.getProperty("pressedIcon"))) {
            element.setProperty("pressedIcon", pressedIconName);
            changed = true;
        }
        return changed;
    }

    private boolean updateTriggerLayout(InputConfiguration element, String triggerSide, int widthDp,
                                        int heightDp, float horizontalBias, float verticalBias,
                                        String normalIconName, String pressedIconName) {
        // Matches a trigger by its triggerSide string, so the left and right trigger items each
        // update only their own element.
        if (!isGamepadTriggerSide(element, triggerSide)) {
            return false;
        }
        return updateCommonLayout(element, widthDp, heightDp, horizontalBias, verticalBias,
                normalIconName, pressedIconName);
    }

    private boolean updateJoystickLayout(InputConfiguration element, String stickSide, int widthDp,
                                         int heightDp, float horizontalBias, float verticalBias) {
        // Matches a joystick by its stickSide, so each stick item updates only its own element.
        if (!isGamepadJoystickSide(element, stickSide)) {
            return false;
        }
        return updateCommonLayout(element, widthDp, heightDp, horizontalBias, verticalBias, null, null);
    }

    /**
     * Treats a null icon name as "leave this property alone", which lets the joystick and d-pad
     * helpers reuse the size and position logic.
     */
    private boolean updateCommonLayout(InputConfiguration element, int widthDp, int heightDp,
                                       float horizontalBias, float verticalBias,
                                       String normalIconName, String pressedIconName) {
        float clampedTop = clamp01(verticalBias);
        boolean changed = false;
        if (element.getWidth() != widthDp) {
            element.setWidth(widthDp);
            changed = true;
        }
        if (element.getHeight() != heightDp) {
            element.setHeight(heightDp);
            changed = true;
        }
        if (!floatEquals(element.getLeft(), horizontalBias)) {
            element.setLeft(clamp01(horizontalBias));
            changed = true;
        }
        if (!floatEquals(element.getTop(), clampedTop)) {
            element.setTop(clampedTop);
            changed = true;
        }
        if (normalIconName != null) {
            changed |= updateProperty(element, "normalIcon", normalIconName);
        }
        if (pressedIconName != null) {
            changed |= updateProperty(element, "pressedIcon", pressedIconName);
        }
        return changed;
    }

    /**
     * Needs a non-null value, since value is the receiver of equals. An absent property reads as
     * unequal and is written.
     */
    private boolean updateProperty(InputConfiguration element, String key, String value) {
        if (value.equals(element.getProperty(key))) {
            return false;
        }
        element.setProperty(key, value);
        return true;
    }

    private boolean isGamepadButtonFlag(InputConfiguration element, short buttonFlag) {
        if (element == null || !"gamepad_button".equals(element.getType())) {
            return false;
        }
        Object controlType = element.getProperty("gamepadControlType");
        if (!(controlType instanceof String) || !"button".equals(controlType)) {
            return false;
        }
        Object value = element.getProperty("buttonFlag");
        return value instanceof Number && ((Number) value).shortValue() == buttonFlag;
    }

    private boolean isGamepadTriggerSide(InputConfiguration element, String side) {
        if (element == null || !"gamepad_button".equals(element.getType())) {
            return false;
        }
        Object controlType = element.getProperty("gamepadControlType");
        if (!(controlType instanceof String) || !"trigger".equals(controlType)) {
            return false;
        }
        // Uses side as the receiver of equals, so a missing triggerSide property simply fails the
        // match.
        return side.equals(element.getProperty("triggerSide"));
    }

    private boolean isGamepadJoystickSide(InputConfiguration element, String side) {
        if (element == null || !"gamepad_joystick".equals(element.getType())) {
            return false;
        }
        return side.equals(element.getProperty("stickSide"));
    }

    private boolean floatEquals(float left, float right) {
        // Treats positions within 0.0001 as equal, so stored floats that drifted a little after a
        // JSON round trip (0.50003 against 0.5) do not cause a rewrite and save on every load.
        return Math.abs(left - right) < 0.0001f;
    }

    /**
     * 创建新的可编辑独立方案。
     *
     * 返回的方案尚未加入 schemeList；调用方编辑完成后可直接调用 addScheme，避免中途取消污染列表。
     */
    public CustomScheme createNewEditableScheme(String schemeName) {
        // Replaces the single "0" in the default id with the current time in milliseconds, so a
        // millisecond value of 12345 gives "gamepad_scheme_12345". Two calls in the same
        // millisecond give the same id, and addScheme refuses an id that is already present.
        String schemeId = DEFAULT_SCHEME_ID.replace("0", String.valueOf(System.currentTimeMillis()));
        return createDefaultGamepadScheme(schemeId, schemeName);
    }

    /**
     * 将 GamepadPanelLayout 中的布局项转换为 InputConfiguration 元素，组成一个手柄方案。
     */
    private CustomScheme createDefaultGamepadScheme(String schemeId, String schemeName) {
        CustomScheme scheme = new CustomScheme();
        scheme.setSchemeId(schemeId);
        scheme.setSchemeName(schemeName);
        List<InputConfiguration> elements = new ArrayList<>();
        // Reloads the panel spec on each call and skips items whose kind createConfig does not
        // know.
        GamepadPanelLayout.Spec panelSpec = GamepadPanelLayout.load(context);
        for (GamepadPanelLayout.Item item : panelSpec.items) {
            InputConfiguration element = createConfig(item);
            if (element == null) {
                continue;
            }
            elements.add(element);
        }
        scheme.setElements(elements);
        return scheme;
    }

    /**
     * Returns null for an unknown kind; createDefaultGamepadScheme skips such items and the d-pad
     * fix stops on them.
     */
    private InputConfiguration createConfig(GamepadPanelLayout.Item item) {
        switch (item.kind) {
            case GamepadPanelLayout.KIND_BUTTON:
                return gamepadButton(item.buttonFlag, item.widthDp, item.heightDp,
                        item.horizontalBias, item.verticalBias,
                        item.normalIconName, item.pressedIconName);
            case GamepadPanelLayout.KIND_TRIGGER:
                return gamepadTrigger(item.triggerSide, item.widthDp, item.heightDp,
                        item.horizontalBias, item.verticalBias,
                        item.normalIconName, item.pressedIconName);
            case GamepadPanelLayout.KIND_JOYSTICK:
                return gamepadJoystick(item);
            case GamepadPanelLayout.KIND_DPAD:
                return gamepadDpad(item);
            default:
                return null;
        }
    }

    private InputConfiguration gamepadButton(short buttonFlag, int widthDp, int heightDp,
                                             float horizontalBias, float verticalBias,
                                             String normalIconName, String pressedIconName) {
        // 普通按键统一走这里，只变化 buttonFlag、位置和图标。
        InputConfiguration element = baseGamepadConfig("gamepad_button", widthDp, heightDp,
                horizontalBias, verticalBias);
        element.setProperty("gamepadControlType", "button");
        // Stores the flag as an int, so the JSON holds a plain integer; readers convert it back
        // through Number.shortValue.
        element.setProperty("buttonFlag", (int) buttonFlag);
        element.setProperty("normalIcon", normalIconName);
        element.setProperty("pressedIcon", pressedIconName);
        return element;
    }

    private InputConfiguration gamepadTrigger(String triggerSide, int widthDp, int heightDp,
                                              float horizontalBias, float verticalBias,
                                              String normalIconName, String pressedIconName) {
        // Uses the same "gamepad_button" type as plain buttons; only gamepadControlType "trigger"
        // tells them apart in the matching helpers.
        InputConfiguration element = baseGamepadConfig("gamepad_button", widthDp, heightDp,
                horizontalBias, verticalBias);
        element.setProperty("gamepadControlType", "trigger");
        element.setProperty("triggerSide", triggerSide);
        element.setProperty("normalIcon", normalIconName);
        element.setProperty("pressedIcon", pressedIconName);
        return element;
    }

    private InputConfiguration gamepadDpad(GamepadPanelLayout.Item item) {
        InputConfiguration element = baseGamepadConfig("gamepad_dpad", item.widthDp, item.heightDp,
                item.horizontalBias, item.verticalBias);
        element.setProperty("normalIcon", item.normalIconName);
        element.setProperty("upIcon", item.upIconName);
        element.setProperty("rightIcon", item.rightIconName);
        element.setProperty("downIcon", item.downIconName);
        element.setProperty("leftIcon", item.leftIconName);
        return element;
    }

    private InputConfiguration gamepadJoystick(GamepadPanelLayout.Item item) {
        InputConfiguration element = baseGamepadConfig("gamepad_joystick", item.widthDp, item.heightDp,
                item.horizontalBias, item.verticalBias);
        element.setProperty("stickSide", item.stickSide);
        return element;
    }

    /**
     * Gives every generated element alpha 0.9, the positionUsesAvailableSpace flag and left/top
     * values clamped to 0..1, for example a bias of 1.2 stored as 1.0.
     */
    private InputConfiguration baseGamepadConfig(String type, int widthDp, int heightDp,
                                                 float horizontalBias, float verticalBias) {
        InputConfiguration element = new InputConfiguration();
        element.setType(type);
        element.setLeft(clamp01(horizontalBias));
        element.setTop(clamp01(verticalBias));
        element.setWidth(widthDp);
        element.setHeight(heightDp);
        element.setProperty("alpha", 0.9f);
        element.setProperty(POSITION_USES_AVAILABLE_SPACE, true);
        return element;
    }

    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Returns names in list order, so position i names the scheme returned by getScheme(i).
     */
    public List<String> getSchemeNames() {
        List<String> names = new ArrayList<>();
        for (CustomScheme scheme : schemeList) {
            names.add(scheme.getSchemeName());
        }
        return names;
    }

    public List<CustomScheme> getAllSchemes() {
        // Copies only the list, so the CustomScheme objects inside are the same ones this manager
        // saves.
        return new ArrayList<>(schemeList);
    }

    public CustomScheme getScheme(int index) {
        // Returns null for an out-of-range index instead of throwing.
        return (index >= 0 && index < schemeList.size()) ? schemeList.get(index) : null;
    }

    public CustomScheme getScheme(String schemeId) {
        return schemeMap.get(schemeId);
    }

    public CustomScheme getCurrentScheme() {
        // Cannot return null after construction: loading leaves at least one scheme, the list only
        // grows afterwards, and the index is kept in range.
        return getScheme(currentSchemeIndex);
    }

    public int getSchemeCount() {
        return schemeList.size();
    }

    public int getCurrentSchemeIndex() {
        return currentSchemeIndex;
    }

    public void setCurrentSchemeIndex(int index) {
        // Ignores out-of-range indices silently. apply() writes the preference in the background,
        // while the in-memory index changes at once.
        if (index >= 0 && index < schemeList.size()) {
            currentSchemeIndex = index;
            preferences.edit().putInt(KEY_CURRENT_SCHEME_INDEX, index).apply();
        }
    }

    public boolean addScheme(CustomScheme scheme) {
        // Rejects null, invalid and duplicate-id schemes. On a failed save the scheme stays in
        // memory, but false is returned.
        if (scheme == null || !scheme.validate() || schemeMap.containsKey(scheme.getSchemeId())) {
            return false;
        }
        schemeList.add(scheme);
        schemeMap.put(scheme.getSchemeId(), scheme);
        return saveSchemes();
    }

    /**
     * 更新已有的独立方案；方案不存在时按新方案加入。
     */
    public boolean updateScheme(CustomScheme scheme) {
        if (scheme == null || !scheme.validate()) {
            return false;
        }
        // Keeps the existing object, so references already handed out see the new name and
        // elements; the id is never changed here.
        CustomScheme existing = schemeMap.get(scheme.getSchemeId());
        if (existing == null) {
            return addScheme(scheme);
        }
        existing.setSchemeName(scheme.getSchemeName());
        // 这里用深拷贝替换列表，避免传入对象后续被业务页面修改时牵动已保存对象。
        existing.setElements(cloneScheme(scheme).getElements());
        return saveSchemes();
    }

    public int indexOf(String schemeId) {
        for (int i = 0; i < schemeList.size(); i++) {
            // Returns -1 when no scheme matches, including when schemeId is null, since
            // equals(null) is false.
            if (schemeList.get(i).getSchemeId().equals(schemeId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 使用 JSON 深拷贝方案；失败时退回为复制元素列表的浅拷贝。
     */
    public CustomScheme cloneScheme(CustomScheme scheme) {
        if (scheme == null) {
            return null;
        }
        try {
            // Rebuilds the scheme from its own JSON, so the copy shares no element objects with
            // the source.
            return CustomScheme.fromJson(scheme.toJson());
        } catch (Exception e) {
            Log.e(TAG, "Failed to clone gamepad scheme", e);
            // Copies only the list in this fallback, so the element objects are still shared with
            // the source scheme.
            List<InputConfiguration> fallbackElements = new ArrayList<>(scheme.getElements());
            return new CustomScheme(scheme.getSchemeId(), scheme.getSchemeName(), fallbackElements);
        }
    }
}
