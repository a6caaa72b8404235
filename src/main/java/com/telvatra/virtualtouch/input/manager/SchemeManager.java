/*
 * Stores the custom control schemes as a JSON array in schemes.json in the app's files directory,
 * and remembers the chosen scheme's position in SharedPreferences. The constructor loads the file
 * once. A missing or unreadable file is replaced with one freshly built default scheme. A readable
 * file is filtered through validate and then repaired by three passes: they keep scheme_0 first,
 * set keyboard and mouse buttons to 42 dp and update the default layout, and the file is rewritten
 * only if one of them changed something. schemeList gives order and position lookup and schemeMap
 * gives id lookup; adds and deletes update both, and each mutating method rewrites the whole file
 * through saveSchemes.
 */
package com.telvatra.virtualtouch.input.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telvatra.virtualtouch.input.MouseKeyCode;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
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

public class SchemeManager {

    private static final String TAG = "SchemeManager";
    private static final String PREF_NAME = "custom_scheme_preferences";
    private static final String SCHEMES_FILE_NAME = "schemes.json";
    private static final String KEY_CURRENT_SCHEME_INDEX = "current_custom_scheme_index";
    private static final int CUSTOM_BUTTON_SIZE_DP = 42;

    /**
     * volatile pairs with the double-checked locking in getInstance, so a thread that sees a
     * non-null instance also sees a fully built one, schemes already loaded.
     */
    private static volatile SchemeManager instance;
    
    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Two views of the same scheme objects; any add or remove has to touch both or getScheme by id
     * and by position will disagree.
     */
    private List<CustomScheme> schemeList;
    private Map<String, CustomScheme> schemeMap;
    /**
     * Position in schemeList, persisted under KEY_CURRENT_SCHEME_INDEX; the methods that set it
     * keep it between 0 and size minus one.
     */
    private int currentSchemeIndex = 0;

    private SchemeManager(Context context) {
        // Keeping the application context means the singleton does not hold on to an Activity
        // passed in by the first caller.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.schemeList = new ArrayList<>();
        this.schemeMap = new HashMap<>();
        loadSchemes();
    }

    /**
     * Only the first caller's context is used; later calls get the existing instance whatever
     * context they pass.
     */
    public static SchemeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SchemeManager.class) {
                if (instance == null) {
                    instance = new SchemeManager(context);
                }
            }
        }
        return instance;
    }
    
    private void loadSchemes() {
        File schemeFile = new File(context.getFilesDir(), SCHEMES_FILE_NAME);

        if (!schemeFile.exists()) {
            // 文件不存在，创建默认方案并保存
            Log.i(TAG, SCHEMES_FILE_NAME + " not found, creating default schemes");
            // The default scheme is written to disk at once, so the next start takes the normal
            // read path.
            createDefaultSchemes();
            saveSchemes();
            loadCurrentIndex();
            return;
        }
        
        try {
            // 读取文件
            FileInputStream fis = new FileInputStream(schemeFile);
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                // Closing the BufferedReader also closes the reader and stream beneath it, even
                // when readLine throws.
                br.close();
            }

            String jsonStr = sb.toString();
            JSONArray jsonArray = new JSONArray(jsonStr);

            // Cleared only after the text has parsed as an array, which matters when reloadSchemes
            // runs this again on a filled list.
            schemeList.clear();
            schemeMap.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonScheme = jsonArray.getJSONObject(i);
                // If getJSONObject or fromJson throws, the catch below replaces every scheme read
                // so far with the default. Entries that merely fail validate are left out and
                // vanish from the file at the next save.
                CustomScheme scheme = CustomScheme.fromJson(jsonScheme);
                if (scheme.validate()) {
                    schemeList.add(scheme);
                    schemeMap.put(scheme.getSchemeId(), scheme);
                } else {
                    Log.w(TAG, "Invalid scheme data, skipping: " + jsonScheme);
                }
            }

            // Each result is stored before the test, so all three passes run. Order matters:
            // scheme_0 must exist and have elements before migrateDefaultScheme edits it.
            boolean defaultChanged = ensureDefaultSchemeAvailable();
            boolean buttonSizeChanged = migrateKeyboardMouseButtonSizes();
            boolean migrationChanged = migrateDefaultScheme();
            if (defaultChanged || buttonSizeChanged || migrationChanged) {
                saveSchemes();
            }

            // Read after the passes, so the range check uses the final list size.
            loadCurrentIndex();
            Log.d(TAG, "Loaded " + schemeList.size() + " schemes from file");

        } catch (Exception e) {
            // Any failure, from I/O or malformed JSON, ends with the file overwritten by the
            // single default scheme.
            Log.e(TAG, "Failed to load schemes from file", e);
            // 加载失败也重新生成
            createDefaultSchemes();
            saveSchemes();
            loadCurrentIndex();
        }
    }

    private void loadCurrentIndex() {
        int savedIndex = preferences.getInt(KEY_CURRENT_SCHEME_INDEX, 0);
        // A saved position that no longer fits falls back to 0; for example 3 with only two
        // schemes left gives 0.
        if (savedIndex >= 0 && savedIndex < schemeList.size()) {
            currentSchemeIndex = savedIndex;
        } else {
            currentSchemeIndex = 0;
        }
    }

    private void saveCurrentIndex() {
        // apply writes in the background; the in-memory field already holds the new value.
        preferences.edit().putInt(KEY_CURRENT_SCHEME_INDEX, currentSchemeIndex).apply();
    }

    /**
     * Writes beside the file and renames the copy over it, so a failed write leaves the saved
     * schemes as they were. Returns false when the schemes could not be saved.
     */
    public boolean saveSchemes() {
        File schemeFile = new File(context.getFilesDir(), SCHEMES_FILE_NAME);
        File tempFile = new File(context.getFilesDir(), SCHEMES_FILE_NAME + ".tmp");
        
        try {
            JSONArray jsonArray = new JSONArray();
            for (CustomScheme scheme : schemeList) {
                jsonArray.put(scheme.toJson());
            }
            
            // Indented with two spaces; loadSchemes reads the result back line by line.
            String jsonStr = jsonArray.toString(2);
            
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(jsonStr.getBytes(StandardCharsets.UTF_8));
            }
            // renameTo reports failure by returning false instead of throwing, so it is turned
            // into an IOException to reach the same false return.
            if (!tempFile.renameTo(schemeFile)) {
                throw new IOException("Cannot replace " + schemeFile);
            }
            
            Log.d(TAG, "Saved " + schemeList.size() + " schemes to file");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to save schemes to file", e);
            return false;
        }
    }

    private void createDefaultSchemes() {
        // Replaces everything with exactly one scheme, scheme_0.
        schemeList.clear();
        schemeMap.clear();
        
        // 方案1：默认方案
        CustomScheme scheme0 = createDefaultScheme0();
        schemeList.add(scheme0);
        schemeMap.put(scheme0.getSchemeId(), scheme0);
        Log.d(TAG, "Created " + schemeList.size() + " default schemes");
    }

    private boolean ensureDefaultSchemeAvailable() {
        // A missing scheme_0 is rebuilt and put first; a present one is moved to the front and
        // given the default layout if it has no elements.
        CustomScheme defaultScheme = schemeMap.get("scheme_0");
        if (defaultScheme == null) {
            CustomScheme fixedDefaultScheme = createDefaultScheme0();
            schemeList.add(0, fixedDefaultScheme);
            schemeMap.put(fixedDefaultScheme.getSchemeId(), fixedDefaultScheme);
            currentSchemeIndex = 0;
            return true;
        }

        boolean changed = false;
        // Compares by identity; for example [A, scheme_0, B] becomes [scheme_0, A, B].
        if (schemeList.isEmpty() || schemeList.get(0) != defaultScheme) {
            schemeList.remove(defaultScheme);
            schemeList.add(0, defaultScheme);
            changed = true;
        }

        if (defaultScheme.getElements() == null || defaultScheme.getElements().isEmpty()) {
            // Elements come from a freshly built default, so no list is shared with another
            // scheme.
            defaultScheme.setElements(createDefaultScheme0().getElements());
            changed = true;
        }

        if (currentSchemeIndex < 0 || currentSchemeIndex >= schemeList.size()) {
            currentSchemeIndex = 0;
        }

        return changed;
    }

    private boolean migrateDefaultScheme() {
        // Only scheme_0 is migrated. Its joysticks get direction labels, the legacy D button is
        // removed, and a keyboard toggle is appended if none exists.
        CustomScheme defaultScheme = schemeMap.get("scheme_0");
        if (defaultScheme == null || defaultScheme.getElements() == null) {
            return false;
        }

        List<InputConfiguration> migratedElements = new ArrayList<>();
        boolean changed = false;
        boolean hasKeyboardToggle = false;

        for (InputConfiguration element : defaultScheme.getElements()) {
            if ("joystick".equals(element.getType())) {
                Object showDirectionLabels = element.getProperty("showDirectionLabels");
                // A missing, non-Boolean or false value all count as needing the update; for
                // example the string "true" is replaced by Boolean true.
                if (!(showDirectionLabels instanceof Boolean) || !((Boolean) showDirectionLabels)) {
                    element.setProperty("showDirectionLabels", true);
                    changed = true;
                }
            }

            if ("button".equals(element.getType())) {
                if ("KEYBOARD_TOGGLE".equals(element.getProperty("eventType"))) {
                    hasKeyboardToggle = true;
                }

                // The D button is dropped by skipping the add with continue, after the toggle
                // check above has already looked at it.
                if (isLegacyDefaultDButton(element)) {
                    changed = true;
                    continue;
                }
            }

            migratedElements.add(element);
        }

        if (!hasKeyboardToggle) {
            // The new toggle is built at 42 dp, so migrateKeyboardMouseButtonSizes, which ran
            // before this, has nothing to fix on it.
            migratedElements.add(createDefaultKeyboardToggleButton());
            changed = true;
        }

        // Joystick flags were edited in place; the rebuilt list is set only when something
        // changed, which also applies a removal or an appended toggle.
        if (changed) {
            defaultScheme.setElements(migratedElements);
        }

        return changed;
    }

    /**
     * Runs over every scheme, not just the default; for example a 48 by 42 mouse button becomes 42
     * by 42.
     */
    private boolean migrateKeyboardMouseButtonSizes() {
        boolean changed = false;
        for (CustomScheme scheme : schemeList) {
            if (scheme == null || scheme.getElements() == null) {
                continue;
            }
            for (InputConfiguration element : scheme.getElements()) {
                if (!isKeyboardMouseButton(element)) {
                    continue;
                }
                if (element.getWidth() != CUSTOM_BUTTON_SIZE_DP || element.getHeight() != CUSTOM_BUTTON_SIZE_DP) {
                    element.setWidth(CUSTOM_BUTTON_SIZE_DP);
                    element.setHeight(CUSTOM_BUTTON_SIZE_DP);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Only "button" elements with one of these five event types match, so joysticks and other
     * buttons keep their sizes.
     */
    private boolean isKeyboardMouseButton(InputConfiguration element) {
        if (element == null || !"button".equals(element.getType())) {
            return false;
        }
        Object eventType = element.getProperty("eventType");
        return "KEYBOARD_SINGLE".equals(eventType)
                || "KEYBOARD_COMBO".equals(eventType)
                || "KEYBOARD_TOGGLE".equals(eventType)
                || "MOUSE_BUTTON".equals(eventType)
                || "MOUSE_SCROLL".equals(eventType);
    }

    /**
     * All three properties must agree. The Number check accepts any numeric type the JSON
     * produced, and intValue truncates, so a stored 68.0 still equals the char 'D'.
     */
    private boolean isLegacyDefaultDButton(InputConfiguration element) {
        Object label = element.getProperty("label");
        Object eventType = element.getProperty("eventType");
        Object remoteKey = element.getProperty("singleRemoteKey");
        return "D".equals(label)
                && "KEYBOARD_SINGLE".equals(eventType)
                && remoteKey instanceof Number
                && ((Number) remoteKey).intValue() == 'D';
    }

    /**
     * Shared by createDefaultScheme0 and migrateDefaultScheme, so a fresh default and a migrated
     * one carry the same toggle button.
     */
    private InputConfiguration createDefaultKeyboardToggleButton() {
        InputConfiguration element = new InputConfiguration();
        element.setType("button");
        element.setLeft(0.9f);
        element.setTop(0.75f);
        element.setWidth(CUSTOM_BUTTON_SIZE_DP);
        element.setHeight(CUSTOM_BUTTON_SIZE_DP);
        element.setProperty("label", "");
        element.setProperty("eventType", "KEYBOARD_TOGGLE");
        element.setProperty("icon", "ic_keyboard");
        element.setProperty("alpha", 0.9);
        return element;
    }
    
    /**
     * 方案1：默认方案
     * 左侧：游戏手柄
     * 右侧：鼠标滚轮上、中键、滚轮下、键盘开关
     * 底部：鼠标左键、右键
     */
    private CustomScheme createDefaultScheme0() {
        CustomScheme scheme = new CustomScheme();
        // ensureDefaultSchemeAvailable and migrateDefaultScheme find the default by this id;
        // changing it here alone would make every load add another default.
        scheme.setSchemeId("scheme_0");
        scheme.setSchemeName("默认方案");
        
        List<InputConfiguration> elements = new ArrayList<>();

        // 游戏手柄（左侧中下部）
        InputConfiguration joystick = new InputConfiguration();
        joystick.setType("joystick");
        joystick.setLeft(0.02f);
        joystick.setTop(0.65f);
        // The joystick keeps 126 because migrateKeyboardMouseButtonSizes only resizes buttons.
        joystick.setWidth(126);
        joystick.setHeight(126);
        joystick.setProperty("centerIcon", "ic_stick_center");
        joystick.setProperty("showDirectionLabels", true);
        joystick.setProperty("alpha", 0.9);
        elements.add(joystick);

        // 右侧：鼠标滚轮上
        InputConfiguration scrollUp = new InputConfiguration();
        scrollUp.setType("button");
        scrollUp.setLeft(0.9f);
        scrollUp.setTop(0.3f);
        scrollUp.setWidth(CUSTOM_BUTTON_SIZE_DP);
        scrollUp.setHeight(CUSTOM_BUTTON_SIZE_DP);
        scrollUp.setProperty("label", "");
        scrollUp.setProperty("eventType", "MOUSE_SCROLL");
        // The two scroll buttons differ only in the sign of scrollAmount, 1 here and -1 below,
        // besides position and icon.
        scrollUp.setProperty("scrollAmount", (byte) 1);
        scrollUp.setProperty("icon", "ic_mouse_scroll_up");
        scrollUp.setProperty("alpha", 0.9);
        elements.add(scrollUp);
        
        // 右侧：鼠标中键
        InputConfiguration middleButton = new InputConfiguration();
        middleButton.setType("button");
        middleButton.setLeft(0.9f);
        middleButton.setTop(0.45f);
        middleButton.setWidth(CUSTOM_BUTTON_SIZE_DP);
        middleButton.setHeight(CUSTOM_BUTTON_SIZE_DP);
        middleButton.setProperty("label", "");
        middleButton.setProperty("eventType", "MOUSE_BUTTON");
        middleButton.setProperty("mouseButton", MouseKeyCode.MIDDLE); // BTN_MIDDLE
        middleButton.setProperty("icon", "ic_mouse_middle");
        middleButton.setProperty("alpha", 0.9);
        elements.add(middleButton);
        
        // 右侧：鼠标滚轮下
        InputConfiguration scrollDown = new InputConfiguration();
        scrollDown.setType("button");
        scrollDown.setLeft(0.9f);
        scrollDown.setTop(0.6f);
        scrollDown.setWidth(CUSTOM_BUTTON_SIZE_DP);
        scrollDown.setHeight(CUSTOM_BUTTON_SIZE_DP);
        scrollDown.setProperty("label", "");
        scrollDown.setProperty("eventType", "MOUSE_SCROLL");
        scrollDown.setProperty("scrollAmount", (byte) -1);
        scrollDown.setProperty("icon", "ic_mouse_scroll_down");
        scrollDown.setProperty("alpha", 0.9);
        elements.add(scrollDown);

        // 右侧：键盘开关
        elements.add(createDefaultKeyboardToggleButton());

        // 底部：鼠标左键
        InputConfiguration leftButton = new InputConfiguration();
        leftButton.setType("button");
        leftButton.setLeft(0.45f);
        leftButton.setTop(0.8f);
        leftButton.setWidth(CUSTOM_BUTTON_SIZE_DP);
        leftButton.setHeight(CUSTOM_BUTTON_SIZE_DP);
        leftButton.setProperty("label", "");
        leftButton.setProperty("eventType", "MOUSE_BUTTON");
        leftButton.setProperty("mouseButton", MouseKeyCode.LEFT); // BTN_LEFT
        leftButton.setProperty("icon", "ic_mouse_left");
        leftButton.setProperty("alpha", 0.9);
        elements.add(leftButton);

        // 底部：鼠标右键
        InputConfiguration rightButton = new InputConfiguration();
        rightButton.setType("button");
        rightButton.setLeft(0.55f);
        rightButton.setTop(0.8f);
        rightButton.setWidth(CUSTOM_BUTTON_SIZE_DP);
        rightButton.setHeight(CUSTOM_BUTTON_SIZE_DP);
        rightButton.setProperty("label", "");
        rightButton.setProperty("eventType", "MOUSE_BUTTON");
        rightButton.setProperty("mouseButton", MouseKeyCode.RIGHT); // BTN_RIGHT
        rightButton.setProperty("icon", "ic_mouse_right");
        rightButton.setProperty("alpha", 0.9);
        elements.add(rightButton);
        
        scheme.setElements(elements);
        return scheme;
    }

    /**
     * Returns null for an unknown id.
     */
    public CustomScheme getScheme(String schemeId) {
        return schemeMap.get(schemeId);
    }

    /**
     * Returns null for a position outside the list.
     */
    public CustomScheme getScheme(int index) {
        if (index >= 0 && index < schemeList.size()) {
            return schemeList.get(index);
        }
        return null;
    }

    /**
     * The list is a copy, but the schemes in it are the managed objects, so editing one changes
     * the manager's state without saving it.
     */
    public List<CustomScheme> getAllSchemes() {
        return new ArrayList<>(schemeList);
    }

    public List<String> getSchemeNames() {
        List<String> names = new ArrayList<>();
        for (CustomScheme scheme : schemeList) {
            names.add(scheme.getSchemeName());
        }
        return names;
    }

    public int getSchemeCount() {
        return schemeList.size();
    }

    /**
     * Rereads the file and runs the repairs again, discarding in-memory changes that were not
     * saved.
     */
    public void reloadSchemes() {
        loadSchemes();
    }

    public boolean updateScheme(int index, List<InputConfiguration> elements) {
        if (index < 0 || index >= schemeList.size()) {
            Log.e(TAG, "Invalid scheme index: " + index);
            return false;
        }
        
        CustomScheme scheme = schemeList.get(index);
        // The scheme is changed in memory even when saving fails; the return value only reports
        // the save.
        scheme.setElements(elements);
        
        boolean saved = saveSchemes();
        
        Log.d(TAG, "Scheme updated: " + scheme.getSchemeName() + ", " + elements.size() + " elements");
        return saved;
    }

    public boolean updateScheme(String schemeId, List<InputConfiguration> elements) {
        CustomScheme scheme = schemeMap.get(schemeId);
        if (scheme == null) {
            Log.e(TAG, "Scheme not found: " + schemeId);
            return false;
        }
        
        scheme.setElements(elements);

        boolean saved = saveSchemes();
        
        Log.d(TAG, "Scheme updated: " + scheme.getSchemeName() + ", " + elements.size() + " elements");
        return saved;
    }

    /**
     * Rejects schemes that fail validate or reuse an id; a new scheme is appended, so the current
     * position still points at the same scheme.
     */
    public boolean addScheme(CustomScheme scheme) {
        if (scheme == null || !scheme.validate()) {
            Log.e(TAG, "Invalid scheme data");
            return false;
        }
        
        if (schemeMap.containsKey(scheme.getSchemeId())) {
            Log.e(TAG, "Scheme ID already exists: " + scheme.getSchemeId());
            return false;
        }

        schemeList.add(scheme);
        schemeMap.put(scheme.getSchemeId(), scheme);

        boolean saved = saveSchemes();
        
        Log.d(TAG, "Scheme added: " + scheme.getSchemeName());
        return saved;
    }

    public boolean deleteScheme(int index) {
        if (index < 0 || index >= schemeList.size()) {
            Log.e(TAG, "Invalid scheme index: " + index);
            return false;
        }
        
        // At least one scheme always remains. Position 0 can still be deleted; if scheme_0 goes,
        // the next load rebuilds it through ensureDefaultSchemeAvailable.
        if (schemeList.size() <= 1) {
            Log.e(TAG, "Cannot delete the last scheme");
            return false;
        }

        CustomScheme scheme = schemeList.get(index);
        schemeList.remove(index);
        schemeMap.remove(scheme.getSchemeId());

        // The position is corrected before saving so it never points past the shortened list.
        normalizeCurrentIndexAfterDelete(index);

        boolean saved = saveSchemes();
        
        Log.d(TAG, "Scheme deleted: " + scheme.getSchemeName());
        return saved;
    }

    public boolean deleteScheme(String schemeId) {
        CustomScheme scheme = schemeMap.get(schemeId);
        if (scheme == null) {
            Log.e(TAG, "Scheme not found: " + schemeId);
            return false;
        }
        
        if (schemeList.size() <= 1) {
            Log.e(TAG, "Cannot delete the last scheme");
            return false;
        }

        // The position is taken before removal so normalizeCurrentIndexAfterDelete knows where the
        // gap is.
        int index = schemeList.indexOf(scheme);
        schemeList.remove(scheme);
        schemeMap.remove(schemeId);

        normalizeCurrentIndexAfterDelete(index);

        boolean saved = saveSchemes();
        
        Log.d(TAG, "Scheme deleted: " + scheme.getSchemeName());
        return saved;
    }

    public int getCurrentSchemeIndex() {
        return currentSchemeIndex;
    }

    /**
     * A valid position is persisted at once; an invalid one is logged and the current one kept.
     */
    public void setCurrentSchemeIndex(int index) {
        if (index >= 0 && index < schemeList.size()) {
            currentSchemeIndex = index;
            saveCurrentIndex();
            Log.d(TAG, "Current scheme index set to: " + index);
        } else {
            Log.w(TAG, "Invalid scheme index: " + index + ", keeping current: " + currentSchemeIndex);
        }
    }

    private void normalizeCurrentIndexAfterDelete(int deletedIndex) {
        if (schemeList.isEmpty()) {
            currentSchemeIndex = 0;
            saveCurrentIndex();
            return;
        }

        // With current 3 and deleted 1, current becomes 2, the same scheme. With current 1 and
        // deleted 1, it stays 1, now the next scheme. With three schemes, current 2 and deleted 2,
        // it drops to 1.
        if (deletedIndex >= 0 && currentSchemeIndex > deletedIndex) {
            currentSchemeIndex--;
        } else if (currentSchemeIndex >= schemeList.size()) {
            currentSchemeIndex = schemeList.size() - 1;
        }

        if (currentSchemeIndex < 0) {
            currentSchemeIndex = 0;
        }

        saveCurrentIndex();
    }

    /**
     * Returns null only when the current position is outside the list, such as when it is empty.
     */
    public CustomScheme getCurrentScheme() {
        return getScheme(currentSchemeIndex);
    }
}
