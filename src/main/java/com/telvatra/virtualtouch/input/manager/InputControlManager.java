/*
 * Builds, switches and tears down the on-screen input controls inside one FrameLayout for four
 * modes (mouse, touch, gamepad and custom scheme), handing every control wrapper the shared input
 * bridge and registering it with the input mode manager. loadControlsForMode is the runtime entry
 * point: it clears everything, runs one loader, then reapplies cursor-button visibility, alpha and
 * the global keyboard button before notifying the listener. Every wrapper created is appended to
 * currentWrappers, which is the list that clearing, alpha updates and getCurrentConfiguration
 * walk. Gamepad and custom modes nest their controls in a MultiTouchContainer and defer element
 * loading with post() until it has been measured. The public add*AtPosition methods serve the
 * editor: each creates one control, places it by its center point and records size and properties
 * in its configuration.
 */
package com.telvatra.virtualtouch.input.manager;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.ConcentricCircleButton;
import com.telvatra.virtualtouch.input.KeyboardTranslator;
import com.telvatra.virtualtouch.input.MouseKeyCode;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.touch.TouchMode;
import com.telvatra.virtualtouch.input.wrapper.ButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadDpadElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadJoystickElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.InputElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.JoystickElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.KeyboardElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.MouseElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.TouchElementWrapper;
import com.telvatra.virtualtouch.model.CustomScheme;
import com.telvatra.virtualtouch.ui.views.MultiTouchContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入控制管理器。
 *
 * <p>负责根据当前输入模式加载键鼠、触屏和手柄控制元素，并把输入桥传给各元素。
 */
public class InputControlManager {
    private static final String TAG = "InputControlManager";
    /**
     * Values accepted by loadControlsForMode; any other value is treated as MODE_TOUCH, and
     * currentLoadedMode decides which stored alpha getCurrentModeControlAlpha returns.
     */
    public static final int MODE_MOUSE = 0;
    public static final int MODE_TOUCH = 1;
    public static final int MODE_CUSTOM = 2;
    public static final int MODE_GAMEPAD = 3;
    /**
     * Configuration property key read by isAlphaCustomized; a control whose value is Boolean true
     * or the string "true" keeps its own alpha in custom mode and in editing-opacity updates.
     */
    public static final String PROPERTY_ALPHA_CUSTOMIZED = "alphaCustomized";
    /**
     * Property set to true by savePositionToConfig to mark that left and top hold fractions of the
     * available travel range rather than pixels.
     */
    private static final String POSITION_USES_AVAILABLE_SPACE = "positionUsesAvailableSpace";
    /**
     * Alpha returned by getCurrentModeControlAlpha when the loaded mode is touch, since only
     * mouse, custom and gamepad have their own settings.
     */
    private static final float CONTROL_ALPHA = 0.5F;
    // 预览缩放使用的标准画布尺寸
    public static final int STANDARD_WIDTH = 1920;
    public static final int STANDARD_HEIGHT = 1080;
    /**
     * Modifier bits combined with OR by calculateModifier, so Ctrl plus Shift yields 3 and Ctrl
     * plus Alt yields 6.
     */
    private static final byte MODIFIER_SHIFT = 1 << 0;
    private static final byte MODIFIER_CTRL = 1 << 1;
    private static final byte MODIFIER_ALT = 1 << 2;
    private final Context context;
    private final FrameLayout container;
    private final GamePadInputBridge inputBridge;
    private final InputModeManager modeManager;
    private final SchemeManager schemeManager;
    private final GamepadSchemeManager gamepadSchemeManager;
    private final KeyboardTranslator keyboardTranslator;
    /**
     * Holds every wrapper this manager created, in creation order; clearCurrentControls
     * unregisters and cleans up exactly these, so a control not added here survives a clear
     * untracked.
     */
    private final List<InputElementWrapper> currentWrappers = new ArrayList<>();
    /**
     * Multiplier applied to widths and heights by applyPreviewScale; it is only meaningful while
     * isPreviewMode is true and is reset to 1 when preview is disabled.
     */
    private float previewScale = 1.0f;
    private boolean isPreviewMode = false;
    /**
     * True only while loadSchemeForEditing is loading elements; it suspends global alpha overrides
     * and keeps the global keyboard button from being restored.
     */
    private boolean isLoadingSchemeForEditing = false;
    /**
     * Read by the alpha helpers and applyMouseButtonDisplayState, so it must hold the mode being
     * loaded before any loader runs.
     */
    private int currentLoadedMode = MODE_MOUSE;
    /**
     * Shared by mouse mode and custom mode; stored as 0 to 1 after percentToAlpha clamps the
     * slider value.
     */
    private float mouseControlAlpha = 0.5f;
    private float gamepadControlAlpha = 0.5f;
    private int currentCustomScheme = 0;
    /**
     * Created lazily by showMouse on first display and nulled by clearCurrentControls, so a later
     * show builds a fresh one.
     */
    private MouseElementWrapper mouseWrapper;
    private KeyboardElementWrapper keyboardWrapper;
    private TouchElementWrapper touchWrapper;
    /**
     * Non-null only after a gamepad or custom load; getTargetContainer uses it to decide where new
     * controls go, and posted load tasks compare against it to detect a newer load.
     */
    private MultiTouchContainer multiTouchContainer;
    private boolean isMouseVisible = false;
    private boolean isKeyboardVisible = false;
    /**
     * These entry buttons are nulled on every clear and each use is guarded by a null check.
     */
    private ConcentricCircleButton mouseButton;
    private ConcentricCircleButton keyboardButton;
    /**
     * Floating bottom-right keyboard entry shared across modes; rebuilt by
     * restoreGlobalKeyboardButtonIfNeeded after a clear removes it.
     */
    private ConcentricCircleButton globalKeyboardButton;
    private boolean isGlobalKeyboardButtonEnabled = false;
    private boolean isMouseButtonDisplayEnabled = true;
    private OnInputModeLoadedListener inputModeLoadedListener;

    /**
     * 创建输入控制管理器。
     *
     * @param inputBridge 输入桥
     */
    public InputControlManager(Context context, FrameLayout container, GamePadInputBridge inputBridge) {
        // The three managers are obtained as shared instances, so scheme indexes and registered
        // elements set here are visible to other users of those managers.
        this.context = context;
        this.container = container;
        this.inputBridge = inputBridge;
        this.modeManager = InputModeManager.getInstance();
        this.schemeManager = SchemeManager.getInstance(context);
        this.gamepadSchemeManager = GamepadSchemeManager.getInstance(context);
        // Converts Android key codes into the remote key codes that editor-created buttons send
        // through the bridge.
        this.keyboardTranslator = new KeyboardTranslator(); // 初始化键盘转换器
    }
    /**
     * 设置输入模式加载完成监听器。
     *
     * @param listener 加载完成回调，清理时应置空
     */
    public void setOnInputModeLoadedListener(OnInputModeLoadedListener listener) {
        // Only one listener is held; a later call replaces the earlier one, and cleanup sets it
        // back to null.
        this.inputModeLoadedListener = listener;
    }
    /**
     * 根据输入模式加载控制元素。
     *
     * @param mode MODE_MOUSE、MODE_TOUCH、MODE_CUSTOM 或 MODE_GAMEPAD
     */
    public void loadControlsForMode(int mode) {
        Log.d(TAG, "loadControlsForMode: " + getModeString(mode));
        // Clearing must come first: it removes all views from the container, including the global
        // keyboard button, and nulls the lazily created wrappers the loaders rebuild.
        clearCurrentControls();
        // Set before the loader runs because the loaders call alpha helpers and
        // restoreGlobalKeyboardButtonIfNeeded, which read currentLoadedMode to pick mouse or
        // gamepad alpha.
        currentLoadedMode = mode;
        switch (mode) {
            case MODE_MOUSE:
                loadMouseModeControls();
                break;
            case MODE_TOUCH:
                loadTouchModeControls();
                break;
            case MODE_GAMEPAD:
                loadGamepadModeControls();
                break;
            case MODE_CUSTOM:
                loadCustomModeControls();
                break;
            default:
                // An unknown value, such as 7, loads touch controls and the listener below
                // receives MODE_TOUCH rather than 7.
                Log.w(TAG, "Unknown mode: " + mode + ", defaulting to TOUCH mode");
                currentLoadedMode = MODE_TOUCH;
                loadTouchModeControls();
                mode = MODE_TOUCH;
                break;
        }
        currentLoadedMode = mode;
        // These post-load steps run for every mode: the cursor display step only acts in mouse
        // mode, the alpha step touches the mouse-related views if they exist, and the keyboard
        // button is re-added because the clear removed it.
        applyMouseButtonDisplayState();
        applyMouseControlAlpha();
        restoreGlobalKeyboardButtonIfNeeded();
        // For gamepad and custom modes the scheme elements are added later in a posted task, so at
        // this point the listener and the log below only see the fallback touch layer.
        if (inputModeLoadedListener != null) {
            inputModeLoadedListener.onInputModeLoaded(mode);
        }
        Log.d(TAG, "Loaded " + currentWrappers.size() + " controls for " + getModeString(mode));
    }
    /**
     * 设置鼠标模式控件透明度。
     * <p>
     * UI 使用 0-100 的百分比；内部转换为 0-1 的 alpha。鼠标模式和自定义模式下立即应用到当前控件，
     * 是否覆盖单个控件由 {@link #shouldOverrideControlAlpha(InputElementWrapper)} 决定。
     *
     * @param opacityPercentProgress 透明度百分比。
     */
    public void setMouseButtonOpacityPercent(int opacityPercentProgress) {
        // The value is always stored; for example 75 becomes 0.75. It is applied at once only in
        // mouse and custom modes, which are the modes that read mouseControlAlpha, otherwise it
        // takes effect on the next load.
        mouseControlAlpha = percentToAlpha(opacityPercentProgress);
        if (currentLoadedMode == MODE_MOUSE || currentLoadedMode == MODE_CUSTOM) {
            applyAlphaToVisibleCurrentControls();
        }
    }
    /**
     * 设置游戏手柄模式控件透明度。
     * <p>
     * UI 使用 0-100 的百分比；内部转换为 0-1 的 alpha。仅在游戏手柄模式下立即应用，
     * 是否覆盖单个控件由 {@link #shouldOverrideControlAlpha(InputElementWrapper)} 决定。
     *
     * @param opacityPercentProgress 透明度百分比。
     */
    public void setGamepadButtonOpacityPercent(int opacityPercentProgress) {
        // Stored in every mode but applied immediately only when gamepad mode is loaded; other
        // modes pick it up when gamepad mode is next loaded.
        gamepadControlAlpha = percentToAlpha(opacityPercentProgress);
        if (currentLoadedMode == MODE_GAMEPAD) {
            applyAlphaToVisibleCurrentControls();
        }
    }
    /**
     * 应用编辑中控件透明度。
     * <p>
     * 除触屏层外，所有控件使用编辑页设置的透明度；只有显式设置过 {@code
     * PROPERTY_ALPHA_CUSTOMIZED=true} 的控件会保留自身 alpha。
     *
     * @param opacityPercentProgress 编辑页透明度百分比。
     */
    public void applyEditingControlOpacityPercent(int opacityPercentProgress) {
        // Unlike the mode-based alpha path, this ignores preview and editing flags and the current
        // mode; only the touch layer and controls flagged with PROPERTY_ALPHA_CUSTOMIZED are
        // skipped.
        float alpha = percentToAlpha(opacityPercentProgress);
        for (InputElementWrapper wrapper : currentWrappers) {
            if (wrapper instanceof TouchElementWrapper) {
                continue;
            }
            if (!isAlphaCustomized(wrapper.getConfiguration())) {
                wrapper.setAlpha(alpha);
            }
        }
    }
    /**
     * 判断控件是否被显式标记为拥有自定义透明度。
     * <p>
     * 标记字段是 {@code PROPERTY_ALPHA_CUSTOMIZED}，可为布尔值或字符串。 未设置时返回 false，表示该控件应跟随通用控件透明度设置。
     *
     * @param configuration 自定义控件配置；为空时返回 false。
     * @return {@code true} 表示控件保留自身透明度。
     */
    public static boolean isAlphaCustomized(InputConfiguration configuration) {
        if (configuration == null) {
            return false;
        }
        // Only a Boolean or a String is honoured; a String is parsed with Boolean.parseBoolean, so
        // "TRUE" counts, while a number or any other type counts as not customized.
        Object property = configuration.getProperty(PROPERTY_ALPHA_CUSTOMIZED);
        if (property instanceof Boolean) {
            return (Boolean) property;
        }
        return property instanceof String && Boolean.parseBoolean((String) property);
    }
    /**
     * 加载游戏手柄方案。
     *
     * @param schemeIndex 方案下标
     */
    public void loadGamepadScheme(int schemeIndex) {
        // The index is saved in the gamepad scheme manager in every case; the visible controls are
        // rebuilt only if gamepad mode is the one currently loaded, otherwise the next gamepad
        // load reads it through getCurrentScheme.
        gamepadSchemeManager.setCurrentSchemeIndex(schemeIndex);
        if (currentLoadedMode == MODE_GAMEPAD) {
            loadControlsForMode(MODE_GAMEPAD);
        }
    }
    /**
     * 把滑块百分比转换为 alpha 值。
     * <p>
     * 0 表示完全透明，100 表示完全不透明；超出范围的值会被收敛。
     */
    private float percentToAlpha(int opacityPercentProgress) {
        // Clamps to 0..100 before dividing, so -20 gives 0, 40 gives 0.4 and 150 gives 1.0.
        return Math.max(0, Math.min(opacityPercentProgress, 100)) / 100f;
    }
    /**
     * 把当前容器内的控件和鼠标/键盘按钮重新应用当前模式透明度。
     * <p>
     * 自定义控件会按 {@link #shouldOverrideControlAlpha(InputElementWrapper)} 判断是否跳过。
     */
    private void applyAlphaToVisibleCurrentControls() {
        for (InputElementWrapper wrapper : currentWrappers) {
            // Keyboard wrappers are excluded so the virtual keyboard keeps the alpha of 1 that
            // showKeyboard sets.
            if (wrapper instanceof TouchElementWrapper || wrapper instanceof KeyboardElementWrapper) {
                // 触屏层与虚拟键盘（始终完全不透明）不参与透明度调整
                continue;
            }
            applyControlAlpha(wrapper);
        }
        // The entry buttons go through the View overloads, which set alpha without the preview or
        // editing checks applied to wrappers.
        applyControlAlpha(mouseButton);
        applyControlAlpha(keyboardButton);
        applyCurrentModeControlAlpha(globalKeyboardButton);
    }
    /**
     * Touch mode loads a single full-screen touch layer straight into the main container; the
     * local variable shadows the touchWrapper field, so this mode leaves that field untouched.
     */
    private void loadTouchModeControls() {
        // 触屏模式直接在主容器加载
        TouchElementWrapper touchWrapper = new TouchElementWrapper();
        touchWrapper.init(container, inputBridge);
        // 设置相对移动
        if (touchWrapper.getVirtualTouchView() != null) {
            // Touch mode turns on this flag instead of switching the view to TouchMode.RELATIVE as
            // the mouse, gamepad and custom loaders do.
            touchWrapper.getVirtualTouchView().setAbsoluteMoveRelativeEnabled(true);
        }
        // 铺满全屏
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) touchWrapper.getView().getLayoutParams();
        // 设置为MATCH_PARENT来铺满全屏
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        touchWrapper.getView().setLayoutParams(params);
        // Registration and the list entry are paired so clearCurrentControls can later unregister
        // and clean up this layer.
        modeManager.registerElement(touchWrapper);
        currentWrappers.add(touchWrapper);
    }
    /**
     * 加载鼠标模式控件：全屏相对触控层。
     *
     * <p>
     * 光标浮动按钮的可见性由 {@link #setMouseButtonDisplayEnabled(boolean)} 单独控制。
     */
    private void loadMouseModeControls() {
        // 全屏触控层，按相对方式移动鼠标
        touchWrapper = new TouchElementWrapper();
        touchWrapper.init(container, inputBridge);
        // 设置相对移动模式（类似鼠标）
        if (touchWrapper.getVirtualTouchView() != null) {
            touchWrapper.getVirtualTouchView().setTouchMode(TouchMode.RELATIVE);
        }
        // 铺满全屏
        FrameLayout.LayoutParams touchParams = (FrameLayout.LayoutParams) touchWrapper.getView().getLayoutParams();
        touchParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        touchParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        touchWrapper.getView().setLayoutParams(touchParams);
        modeManager.registerElement(touchWrapper);
        currentWrappers.add(touchWrapper);
    }
    /**
     * 加载鼠标模式右侧的键盘入口按钮。
     */
    private void loadKeyboardButton(int width, int height, float density) {
        loadKeyboardButton(width, height, density, false);
    }
    /**
     * 加载鼠标模式右侧的键盘入口按钮。
     *
     * @param mouseModeFallback 为 true 时使用鼠标模式透明度，否则使用当前模式透明度。
     */
    private void loadKeyboardButton(int width, int height, float density, boolean mouseModeFallback) {
        // Sizes are in dp scaled by density and truncated; with density 2 the button is 84 px with
        // a 52 px right margin.
        int buttonSize = (int) (42 * density);
        // 距离容器右侧26dp
        int margin = (int) (26 * density);
        keyboardButton = new ConcentricCircleButton(context);
        keyboardButton.setCenterIcon(R.drawable.ic_keyboard);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // 靠右放置，纵向位于中线下方
        params.leftMargin = width - buttonSize - margin;
        params.topMargin = (height - buttonSize) / 2 + buttonSize / 2 + (int) (10 * density) / 2;
        keyboardButton.setLayoutParams(params);
        // The fallback path uses the mouse alpha regardless of the loaded mode, while the default
        // path follows getCurrentModeControlAlpha.
        if (mouseModeFallback) {
            applyMouseControlAlpha(keyboardButton);
        } else {
            applyControlAlpha(keyboardButton);
        }
        container.addView(keyboardButton);
        // The button toggles: opening the keyboard hides the button itself, closing it restores
        // both this button and, when enabled, the global button, keeping isKeyboardVisible in
        // step.
        keyboardButton.setOnClickListener(v -> {
            if (!isKeyboardVisible) {
                showKeyboard();
                keyboardButton.setVisibility(View.GONE);
                isKeyboardVisible = true;
            } else {
                hideKeyboard();
                keyboardButton.setVisibility(View.VISIBLE);
                if (globalKeyboardButton != null && isGlobalKeyboardButtonEnabled) {
                    globalKeyboardButton.setVisibility(View.VISIBLE);
                }
                isKeyboardVisible = false;
            }
        });
    }
    /**
     * 设置鼠标模式中光标浮动按钮的显示状态。
     *
     * <p>
     * 该开关只在鼠标模式下控制 {@link MouseElementWrapper} 浮动按钮。 透明度通过 {@link
     * #setMouseButtonOpacityPercent(int)} 独立调整。
     *
     * @param enabled 是否显示
     */
    public void setMouseButtonDisplayEnabled(boolean enabled) {
        // The setting is always remembered; it only has a visible effect in mouse mode and is
        // otherwise reapplied on the next loadControlsForMode.
        isMouseButtonDisplayEnabled = enabled;
        applyMouseButtonDisplayState();
    }
    /**
     * 根据当前设置应用鼠标光标浮动按钮显示状态。
     */
    private void applyMouseButtonDisplayState() {
        // The cursor button belongs only to mouse mode, so other modes leave both the setting and
        // any views alone.
        if (currentLoadedMode != MODE_MOUSE) {
            return;
        }
        if (!isMouseButtonDisplayEnabled) {
            // Hiding only sets the wrapper GONE; it stays registered and in currentWrappers so it
            // can be shown again without re-creation.
            hideMouse();
            isMouseVisible = false;
            if (mouseButton != null) {
                mouseButton.setVisibility(View.GONE);
            }
            return;
        }
        // showMouse is called only when the wrapper is missing or not visible, so an already
        // visible cursor button is not repositioned or re-alpha'd.
        if (mouseWrapper == null || mouseWrapper.getView().getVisibility() != View.VISIBLE) {
            showMouse();
            isMouseVisible = true;
        }
    }
    /**
     * 设置全局键盘按钮开关。
     *
     * <p>开启时补回按钮；预览模式和方案编辑加载期间不显示。关闭时移除按钮。
     */
    public void setGlobalKeyboardButtonEnabled(boolean enabled) {
        // Enabling adds or refreshes the button subject to the preview and editing checks;
        // disabling detaches it and drops the reference.
        isGlobalKeyboardButtonEnabled = enabled;
        if (isGlobalKeyboardButtonEnabled) {
            restoreGlobalKeyboardButtonIfNeeded();
        } else {
            removeGlobalKeyboardButton();
        }
    }
    /**
     * 按开关状态在可见容器中补回全局键盘按钮。
     */
    private void restoreGlobalKeyboardButtonIfNeeded() {
        // No button is shown while previewing or while a scheme is being loaded for editing, even
        // if the switch is on.
        if (!isGlobalKeyboardButtonEnabled || container == null || isPreviewMode || isLoadingSchemeForEditing) {
            return;
        }
        // An attached button is reused: it is brought to front so it stays above views added
        // since, such as a new MultiTouchContainer, and its alpha and visibility are refreshed.
        if (globalKeyboardButton != null && globalKeyboardButton.getParent() != null) {
            globalKeyboardButton.bringToFront();
            applyCurrentModeControlAlpha(globalKeyboardButton);
            globalKeyboardButton.setVisibility(isKeyboardCurrentlyVisible() ? View.GONE
                    : View.VISIBLE);
            return;
        }
        // dp rounds to nearest, so at density 2.625 the 42 dp button is 110 px and the margin 68
        // px.
        int buttonSize = dp(42);
        int margin = dp(26);
        globalKeyboardButton = new ConcentricCircleButton(context);
        globalKeyboardButton.setCenterIcon(R.drawable.ic_keyboard);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        // 贴在容器右下角
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.rightMargin = margin;
        params.bottomMargin = margin;
        globalKeyboardButton.setLayoutParams(params);
        applyCurrentModeControlAlpha(globalKeyboardButton);
        globalKeyboardButton.setVisibility(isKeyboardCurrentlyVisible() ? View.GONE
                : View.VISIBLE);
        globalKeyboardButton.setOnClickListener(v -> {
            // Guard so tapping while the keyboard is already open does nothing.
            if (isKeyboardCurrentlyVisible()) {
                return;
            }
            showKeyboard();
            globalKeyboardButton.setVisibility(View.GONE);
            isKeyboardVisible = true;
        });
        container.addView(globalKeyboardButton);
    }
    /**
     * 从当前容器移除全局键盘按钮。
     */
    private void removeGlobalKeyboardButton() {
        // The view is only removed when still attached; the reference is dropped either way so the
        // next restore builds a new button.
        if (globalKeyboardButton != null && globalKeyboardButton.getParent() != null) {
            container.removeView(globalKeyboardButton);
        }
        globalKeyboardButton = null;
    }
    /**
     * 方案内的键盘切换按钮只展开虚拟键盘。
     */
    private void showKeyboardFromCustomButton(ButtonElementWrapper button) {
        // Returning early when the keyboard is open stops repeated taps on a scheme's keyboard
        // button from re-showing it.
        if (isKeyboardCurrentlyVisible()) {
            return;
        }
        showKeyboard();
        if (globalKeyboardButton != null) {
            globalKeyboardButton.setVisibility(View.GONE);
        }
        isKeyboardVisible = true;
    }
    /**
     * 判断虚拟键盘是否已经展开，供所有键盘入口防重复弹出。
     */
    private boolean isKeyboardCurrentlyVisible() {
        // Reads the virtual keyboard's own state rather than the isKeyboardVisible flag, so a
        // keyboard collapsed by its own control still counts as closed; false when no keyboard has
        // been created.
        return keyboardWrapper != null
                && keyboardWrapper.getVirtualKeyboard() != null
                && keyboardWrapper.getVirtualKeyboard().isVisible();
    }
    /**
     * 显示鼠标。
     *
     * <p>
     * 鼠标模式中的浮动光标跟随鼠标控制透明度；首次创建时在测量完成后靠右、纵向居中放置。
     */
    private void showMouse() {
        // The existing wrapper is reused and only its alpha and visibility are reset; placement is
        // not recomputed.
        if (mouseWrapper != null) {
            applyMouseControlAlpha(mouseWrapper);
            mouseWrapper.getView().setVisibility(View.VISIBLE);
        } else {
            // Container size and density are captured now and used later inside the posted
            // placement task.
            int containerWidth = container.getWidth();
            int containerHeight = container.getHeight();
            float density = context.getResources().getDisplayMetrics().density;
            mouseWrapper = new MouseElementWrapper();
            mouseWrapper.init(container, inputBridge);
            applyMouseControlAlpha(mouseWrapper);
            mouseWrapper.setOnCloseListener(() -> {
                hideMouse();
                isMouseVisible = false;
            });
            // Center the mouse float button once measured.
            View mouseView = mouseWrapper.getView();
            // Snapshot of the wrapper so the posted task can tell whether a clear or another
            // showMouse replaced it before the task ran.
            MouseElementWrapper createdMouseWrapper = mouseWrapper;
            mouseView.post(() -> {
                // A replaced wrapper or a view already removed from its parent gets no placement.
                if (mouseWrapper != createdMouseWrapper || mouseView.getParent() == null) {
                    return;
                }
                int width = mouseView.getWidth();
                int height = mouseView.getHeight();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mouseView
                        .getLayoutParams();
                int rightMargin = (int) (MouseElementWrapper.RIGHT_MARGIN_DP * density);
                // The view's measured size is only known after layout; with a 2400 x 1080
                // container, a 120 x 120 view and a 40 px right margin, left is 2240 and top is
                // 480.
                params.leftMargin = containerWidth - width - rightMargin;
                params.topMargin = (containerHeight - height) / 2;
                mouseView.setLayoutParams(params);
            });
            // Registered immediately, before placement, so the manager and clears can reach it
            // even if the posted task is skipped.
            modeManager.registerElement(mouseWrapper);
            currentWrappers.add(mouseWrapper);
        }
    }
    /**
     * 隐藏鼠标。
     */
    private void hideMouse() {
        if (mouseWrapper != null) {
            mouseWrapper.getView().setVisibility(View.GONE);
        }
    }
    /**
     * 显示键盘。
     */
    private void showKeyboard() {
        // The global entry is hidden before the keyboard appears so both are never visible
        // together.
        if (globalKeyboardButton != null) {
            globalKeyboardButton.setVisibility(View.GONE);
        }
        if (keyboardWrapper != null) {
            // Forced to 1 on every show; applyAlphaToVisibleCurrentControls skips keyboard
            // wrappers, so later opacity changes leave it opaque.
            keyboardWrapper.setAlpha(1.0f); // 键盘完全可见
            keyboardWrapper.getView().setVisibility(View.VISIBLE);
            // 显示时展开
            if (keyboardWrapper.getVirtualKeyboard() != null) {
                keyboardWrapper.getVirtualKeyboard().show();
            }
        } else {
            // Created lazily on first show; clearCurrentControls nulls the reference, so the first
            // show after a mode change builds a new keyboard.
            keyboardWrapper = new KeyboardElementWrapper();
            keyboardWrapper.init(container, inputBridge);
            keyboardWrapper.setAlpha(1.0f); // 键盘完全可见
            // 监听折叠事件，折叠后隐藏键盘并恢复入口按钮
            if (keyboardWrapper.getVirtualKeyboard() != null) {
                // The collapse listener is attached only at creation, and it restores both entry
                // buttons and resets isKeyboardVisible.
                keyboardWrapper.getVirtualKeyboard().setOnCollapseListener(() -> {
                    hideKeyboard();
                    // 重新显示键盘入口按钮
                    if (keyboardButton != null) {
                        keyboardButton.setVisibility(View.VISIBLE);
                    }
                    if (globalKeyboardButton != null && isGlobalKeyboardButtonEnabled) {
                        globalKeyboardButton.setVisibility(View.VISIBLE);
                    }
                    isKeyboardVisible = false;
                });
            }
            modeManager.registerElement(keyboardWrapper);
            currentWrappers.add(keyboardWrapper);
        }
    }
    /**
     * 隐藏键盘。
     */
    private void hideKeyboard() {
        // The isKeyboardVisible flag is left to callers, which set it themselves after calling
        // this.
        if (keyboardWrapper != null) {
            keyboardWrapper.getView().setVisibility(View.GONE);
        }
        if (globalKeyboardButton != null && isGlobalKeyboardButtonEnabled) {
            globalKeyboardButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 应用鼠标控件透明度。
     */
    private void applyMouseControlAlpha() {
        // The two buttons go through the View overload, while mouseWrapper goes through the
        // wrapper overload that respects override checks.
        applyMouseControlAlpha(mouseButton);
        applyMouseControlAlpha(keyboardButton);
        applyMouseControlAlpha(mouseWrapper);
    }
    /**
     * 应用鼠标控件透明度到单个 View。
     */
    private void applyMouseControlAlpha(View view) {
        // Applied without the preview or editing checks, unlike the wrapper overload below.
        if (view != null) {
            view.setAlpha(mouseControlAlpha);
        }
    }
    /**
     * 应用当前模式控件透明度到单个 View。
     */
    private void applyCurrentModeControlAlpha(View view) {
        // Null is accepted so callers can pass the global keyboard button before it exists.
        if (view == null) {
            return;
        }
        view.setAlpha(getCurrentModeControlAlpha());
    }
    /**
     * 按鼠标控件透明度设置输入元素，是否覆盖由 {@link #shouldOverrideControlAlpha(InputElementWrapper)} 决定。
     */
    private void applyMouseControlAlpha(InputElementWrapper wrapper) {
        // Skipped while previewing or editing, and in custom mode for controls flagged as
        // alpha-customized.
        if (wrapper != null && shouldOverrideControlAlpha(wrapper)) {
            wrapper.setAlpha(mouseControlAlpha);
        }
    }
    /**
     * Gamepad mode stacks a full-size MultiTouchContainer over the main container and loads
     * controls into it rather than into the main container.
     */
    private void loadGamepadModeControls() {
        // 手柄模式使用多点触控容器，按钮与触控层可同时接收触摸
        multiTouchContainer = new MultiTouchContainer(context);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        container.addView(multiTouchContainer, containerParams);
        // 全屏相对模式触控层
        TouchElementWrapper touchWrapper = new TouchElementWrapper();
        touchWrapper.init(multiTouchContainer, inputBridge);
        if (touchWrapper.getVirtualTouchView() != null) {
            touchWrapper.getVirtualTouchView().setTouchMode(TouchMode.RELATIVE);
        }
        FrameLayout.LayoutParams touchParams = (FrameLayout.LayoutParams) touchWrapper.getView().getLayoutParams();
        touchParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        touchParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        touchWrapper.getView().setLayoutParams(touchParams);
        // The relative touch layer is registered as the container's fallback view, the same setup
        // the custom-scheme loader uses.
        multiTouchContainer.setFallbackView(touchWrapper.getView());
        modeManager.registerElement(touchWrapper);
        currentWrappers.add(touchWrapper);
        // The saved scheme is read before posting; when none exists the built-in panel layout from
        // GamepadPanelLayout is used instead.
        CustomScheme savedScheme = gamepadSchemeManager.getCurrentScheme();
        // Posted so the container has been measured; calculateCenter and savePositionToConfig both
        // read its size. A load that replaced the container before then gets none of these
        // controls.
        MultiTouchContainer schemeContainer = multiTouchContainer;
        multiTouchContainer.post(() -> {
            if (multiTouchContainer != schemeContainer) {
                return;
            }
            if (savedScheme != null) {
                loadElementsFromScheme(savedScheme);
            } else {
                addFullGamepadControls();
            }
        });
    }
    private void addFullGamepadControls() {
        // Each item in the loaded layout is added in list order; later items are drawn above
        // earlier ones.
        GamepadPanelLayout.Spec specification = GamepadPanelLayout.load(context);
        for (GamepadPanelLayout.Item item : specification.items) {
            addRuntimeGamepadItem(specification, item);
        }
    }
    private void addRuntimeGamepadItem(GamepadPanelLayout.Spec specification, GamepadPanelLayout.Item item) {
        // Centers are computed against the target container, which is the MultiTouchContainer in
        // this mode, so its measured size must be known, hence the post in the caller.
        int[] center = GamepadPanelLayout.calculateCenter(context, getTargetContainer(), specification, item);
        // kind: 1 按钮，2 扳机，3 摇杆，4 方向键
        switch (item.kind) {
            // Each add method positions the control and saves its normalized position;
            // applyControlAlpha then replaces the 0.9 default with the gamepad alpha unless
            // previewing or editing. Unknown kinds add nothing.
            case GamepadPanelLayout.KIND_BUTTON:
                applyControlAlpha(addGamepadButtonAtPosition(center[0], center[1], item.widthDp,
                        item.heightDp, item.buttonFlag, item.normalIconResId,
                        item.pressedIconResId));
                break;
            case GamepadPanelLayout.KIND_TRIGGER:
                applyControlAlpha(addGamepadTriggerAtPosition(center[0], center[1], item.widthDp,
                        item.heightDp, item.triggerSide, item.normalIconResId,
                        item.pressedIconResId));
                break;
            case GamepadPanelLayout.KIND_JOYSTICK:
                applyControlAlpha(addGamepadJoystickAtPosition(center[0], center[1], item.widthDp,
                        item.stickSide));
                break;
            case GamepadPanelLayout.KIND_DPAD:
                applyControlAlpha(addGamepadDpadAtPosition(center[0], center[1], item.widthDp));
                break;
            default:
                break;
        }
    }
    private int dp(float value) {
        // Adds 0.5 before truncating to round to nearest: 42 dp at density 1.5 is 63.5, which
        // becomes 63.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    private void loadCustomModeControls() {
        // 自定义模式加载当前选定的方案
        int currentScheme = SchemeManager.getInstance(context).getCurrentSchemeIndex();
        loadCustomScheme(currentScheme);
    }
    /**
     * Public entry for switching schemes directly; it clears on its own and does not change
     * currentLoadedMode, so alpha follows whichever mode was last loaded.
     */
    public void loadCustomScheme(int schemeIndex) {
        Log.d(TAG, "Loading custom scheme: " + schemeIndex);
        currentCustomScheme = schemeIndex;
        clearCurrentControls();
        // 自定义方案与手柄模式一样，使用多触点容器处理同时触摸
        multiTouchContainer = new MultiTouchContainer(context);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        container.addView(multiTouchContainer, containerParams);
        // Called after adding the MultiTouchContainer so the global keyboard button sits above it;
        // loadControlsForMode calls it again later, which then only brings the button to front.
        restoreGlobalKeyboardButtonIfNeeded();
        Log.d(TAG, "Created MultiTouchContainer for custom scheme");
        // 类似于手柄模式，先添加相对触点视图作为fallbackView
        TouchElementWrapper touchElementWrapper = new TouchElementWrapper();
        touchElementWrapper.init(multiTouchContainer, inputBridge);
        // 设置相对移动模式
        if (touchElementWrapper.getVirtualTouchView() != null) {
            touchElementWrapper.getVirtualTouchView().setTouchMode(TouchMode.RELATIVE);
        }
        // 全屏
        FrameLayout.LayoutParams touchParams = (FrameLayout.LayoutParams) touchElementWrapper.getView().getLayoutParams();
        touchParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        touchParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        touchElementWrapper.getView().setLayoutParams(touchParams);
        multiTouchContainer.setFallbackView(touchElementWrapper.getView());
        modeManager.registerElement(touchElementWrapper);
        currentWrappers.add(touchElementWrapper);
        Log.d(TAG, "Added fullscreen relative touch view as fallbackView");
        // 加载方案元素
        CustomScheme scheme = schemeManager.getScheme(schemeIndex);
        // With no scheme at this index only the fallback touch layer remains loaded.
        if (scheme == null) {
            Log.e(TAG, "Scheme not found: " + schemeIndex);
            return;
        }
        // 等待容器布局然后加载方案元素
        // A load that replaced the container before the post runs gets none of this scheme's
        // controls.
        MultiTouchContainer schemeContainer = multiTouchContainer;
        multiTouchContainer.post(() -> {
            if (multiTouchContainer != schemeContainer) {
                return;
            }
            // 在预览模式下，计算比例
            if (isPreviewMode) {
                calculatePreviewScale();
            }
            loadElementsFromScheme(scheme);
            Log.d(TAG, "Custom scheme loaded after container layout completed");
        });
    }
    /**
     * 启用预览模式（在编辑界面中使用）
     */
    public void enablePreviewMode() {
        // Computed immediately; if the container has not been laid out yet the scale stays 1 until
        // loadCustomScheme recomputes it after layout.
        isPreviewMode = true;
        calculatePreviewScale();
    }
    /**
     * 禁用预览模式
     */
    public void disablePreviewMode() {
        isPreviewMode = false;
        // Resetting to 1 makes applyPreviewScale pass configurations through unchanged.
        previewScale = 1.0f;
    }
    /**
     * 计算预览缩放比例
     */
    private void calculatePreviewScale() {
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        if (containerWidth > 0 && containerHeight > 0) {
            // Uses the smaller ratio so a 1920 x 1080 layout fits entirely: a 960 x 600 container
            // gives 0.5 and 0.556, so 0.5 is used. An unmeasured container gives 1.
            float scaleX = (float) containerWidth / STANDARD_WIDTH;
            float scaleY = (float) containerHeight / STANDARD_HEIGHT;
            previewScale = Math.min(scaleX, scaleY); // 使用最小的比例以保持宽高比
            Log.d(TAG, "Preview scale calculated: " + previewScale + " (container: " + containerWidth + "x" + containerHeight + ", standard: " + STANDARD_WIDTH + "x" + STANDARD_HEIGHT + ")");
        } else {
            previewScale = 1.0f;
        }
    }
    /**
     * 从方案加载元素
     */
    private void loadElementsFromScheme(CustomScheme scheme) {
        Log.d(TAG, "Loading elements from scheme: " + scheme.getSchemeName());
        List<InputConfiguration> elements = scheme.getElements();
        // A null or empty list adds nothing, leaving whatever the caller already loaded, such as
        // the fallback touch layer.
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "Scheme has no elements");
            return;
        }
        // 使用主容器当前尺寸
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        // 获取设备密度用于尺寸计算
        float density = context.getResources().getDisplayMetrics().density;
        for (InputConfiguration config : elements) {
            loadElementFromConfig(config, containerWidth, containerHeight, density);
        }
        // The count covers every wrapper in the list, including the fallback touch layer, not just
        // the scheme's elements.
        Log.d(TAG, "Loaded " + currentWrappers.size() + " elements from scheme");
    }
    /**
     * 从配置加载单个元素
     */
    private void loadElementFromConfig(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        String elementType = config.getType();
        if (elementType == null) {
            Log.w(TAG, "Element type is null, skipping");
            return;
        }
        // Dispatch is by exact type string; a null or unrecognised type is logged and that element
        // is skipped without stopping the rest.
        switch (elementType) {
            case "button":
                loadButtonElement(config, standardWidth, standardHeight, density);
                break;
            case "joystick":
                loadJoystickElement(config, standardWidth, standardHeight, density);
                break;
            case "keyboard":
                loadKeyboardElement(config, standardWidth, standardHeight, density);
                break;
            case "mouse":
                loadMouseElement(config, standardWidth, standardHeight, density);
                break;
            case "touch":
                loadTouchElement(config, standardWidth, standardHeight, density);
                break;
            case "gamepad_button":
                loadGamepadButtonElement(config, standardWidth, standardHeight, density);
                break;
            case "gamepad_joystick":
                loadGamepadJoystickElement(config, standardWidth, standardHeight, density);
                break;
            case "gamepad_dpad":
                loadGamepadDpadElement(config, standardWidth, standardHeight, density);
                break;
            default:
                Log.w(TAG, "Unknown element type: " + elementType);
                break;
        }
    }
    /**
     * 如果需要则应用预览缩放
     */
    private InputConfiguration applyPreviewScale(InputConfiguration config) {
        // Outside preview, or at a scale of exactly 1, the original configuration object is handed
        // to the wrapper unchanged.
        if (!isPreviewMode || previewScale == 1.0f) {
            return config;
        }
        // 创建应用了缩放的新配置
        InputConfiguration scaledConfig = new InputConfiguration();
        scaledConfig.setType(config.getType());
        scaledConfig.setLeft(config.getLeft());
        scaledConfig.setTop(config.getTop());
        scaledConfig.setWidth((int) (config.getWidth() * previewScale));
        scaledConfig.setHeight((int) (config.getHeight() * previewScale));
        // 复制其他属性
        if (config.getProperties() != null) {
            for (String key : config.getProperties().keySet()) {
                scaledConfig.setProperty(key, config.getProperty(key));
            }
        }
        return scaledConfig;
    }
    /**
     * 获取目标容器（存在多触点容器时使用它，否则使用主容器）
     */
    private FrameLayout getTargetContainer() {
        // Controls added to this container are removed along with it when the container is
        // cleared.
        return multiTouchContainer != null ? multiTouchContainer : container;
    }
    /**
     * 按中心坐标定位并持久化控件位置
     *
     * @param wrapper 要定位的元素
     * @param config 元素配置（用于保存位置）
     * @param positionContainer 用于计算归一化位置的容器
     * @param centerX X中心位置（像素）
     * @param centerY Y中心位置（像素）
     * @param sizeW pixel width
     * @param sizeH pixel height
     */
    private void positionElementAtCenter(InputElementWrapper wrapper, InputConfiguration config,
            FrameLayout positionContainer, int centerX, int centerY, int sizeW, int sizeH) {
        View view = wrapper.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = sizeW;
        params.height = sizeH;
        // 设置中心位置
        params.leftMargin = centerX - sizeW / 2;
        params.topMargin = centerY - sizeH / 2;
        view.setLayoutParams(params);
        // 保存按 available-space 定位的配置
        savePositionToConfig(config, positionContainer, params.leftMargin, params.topMargin, sizeW, sizeH);
    }
    /**
     * 根据已知的左上像素将配置持久化为 available-space 归一化坐标（0-1），并标记 POSITION_USES_AVAILABLE_SPACE。
     * 容器尺寸未知时使用屏幕尺寸。
     */
    private void savePositionToConfig(InputConfiguration config, FrameLayout positionContainer,
            int left, int top, int width, int height) {
        // An unmeasured or missing container falls back to the display's pixel size so
        // normalization still has a range.
        int containerWidth = positionContainer != null ? positionContainer.getWidth() : 0;
        int containerHeight = positionContainer != null ? positionContainer.getHeight() : 0;
        if (containerWidth <= 0) {
            containerWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        if (containerHeight <= 0) {
            containerHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        // Positions are fractions of the travel range, not of the full width: in a 2000 px
        // container a 200 px control at left 900 saves 900 / 1800 = 0.5. A control as wide as or
        // wider than the container saves 0.
        int maxLeft = Math.max(0, containerWidth - width);
        int maxTop = Math.max(0, containerHeight - height);
        float normalizedLeft = maxLeft > 0 ? left / (float) maxLeft : 0f;
        float normalizedTop = maxTop > 0 ? top / (float) maxTop : 0f;
        // Clamping keeps a center near an edge, which can give a negative margin, from saving a
        // value below 0 or above 1.
        config.setLeft(clamp01(normalizedLeft));
        config.setTop(clamp01(normalizedTop));
        config.setProperty(POSITION_USES_AVAILABLE_SPACE, true);
    }
    private float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
    private void applyControlAlpha(InputElementWrapper wrapper) {
        if (wrapper != null && shouldOverrideControlAlpha(wrapper)) {
            wrapper.setAlpha(getCurrentModeControlAlpha());
        }
    }
    private void applyControlAlpha(View view) {
        if (view != null) {
            view.setAlpha(getCurrentModeControlAlpha());
        }
    }
    /**
     * 获取当前输入模式的控件透明度。 鼠标模式和自定义模式使用鼠标控件透明度，手柄模式使用手柄控件透明度，其余模式使用默认值。
     */
    private float getCurrentModeControlAlpha() {
        // Mouse and custom modes share one setting and gamepad has its own; touch and any other
        // value fall back to CONTROL_ALPHA.
        if (currentLoadedMode == MODE_MOUSE) {
            return mouseControlAlpha;
        }
        if (currentLoadedMode == MODE_GAMEPAD) {
            return gamepadControlAlpha;
        }
        if (currentLoadedMode == MODE_CUSTOM) {
            // 自定义方案沿用鼠标模式的控件透明度设置
            return mouseControlAlpha;
        }
        return CONTROL_ALPHA;
    }
    /**
     * 判断是否应用全局控件透明度。 预览模式和方案编辑加载期间不覆盖控件自身透明度。
     */
    private boolean shouldOverrideControlAlpha() {
        // While previewing or loading for editing, controls keep the alpha their own configuration
        // set.
        return !isPreviewMode && !isLoadingSchemeForEditing;
    }
    /**
     * 判断单个控件是否应用全局透明度。 自定义模式下标记了 PROPERTY_ALPHA_CUSTOMIZED 的控件保留自身 alpha。
     */
    private boolean shouldOverrideControlAlpha(InputElementWrapper wrapper) {
        if (!shouldOverrideControlAlpha()) {
            return false;
        }
        // Outside custom mode every wrapper is overridden whenever the general check allows it,
        // even one flagged as alpha-customized.
        return currentLoadedMode != MODE_CUSTOM || !isAlphaCustomized(wrapper.getConfiguration());
    }
    // ==================== 元素加载方法 ====================
    private void loadJoystickElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        // Scheme joysticks go into the target container, which is the MultiTouchContainer when one
        // exists.
        JoystickElementWrapper wrapper = new JoystickElementWrapper();
        wrapper.init(getTargetContainer(), inputBridge);
        // 先加载配置
        wrapper.loadConfiguration(applyPreviewScale(config));
        // 然后应用中心图标（如果有）
        Object centerIconObj = config.getProperty("centerIcon");
        // Extra properties are read from the original configuration, not the scaled copy; the copy
        // holds the same properties, so either gives the same values.
        if (centerIconObj instanceof String) {
            String iconName = (String) centerIconObj;
            int iconResId = getDrawableResourceId(iconName);
            // getDrawableResourceId returns 0 for an empty or unknown name, in which case the
            // joystick keeps its default center.
            if (iconResId != 0) {
                wrapper.setCenterIcon(iconResId);
            }
        }
        // 应用showDirectionLabels属性
        Object labelsObj = config.getProperty("showDirectionLabels");
        if (labelsObj instanceof Boolean) {
            wrapper.setShowDirectionLabels((Boolean) labelsObj);
        }
        // Alpha is applied after loadConfiguration so the mode alpha replaces any loaded alpha,
        // subject to the override checks.
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    /**
     * Gamepad scheme elements follow one pattern: init in the target container, load the possibly
     * scaled configuration, apply mode alpha, then register and track.
     */
    private void loadGamepadJoystickElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        GamepadJoystickElementWrapper wrapper = new GamepadJoystickElementWrapper();
        wrapper.init(getTargetContainer(), inputBridge);
        wrapper.loadConfiguration(applyPreviewScale(config));
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    private void loadGamepadButtonElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        GamepadButtonElementWrapper wrapper = new GamepadButtonElementWrapper();
        wrapper.init(getTargetContainer(), inputBridge);
        wrapper.loadConfiguration(applyPreviewScale(config));
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    private void loadGamepadDpadElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        GamepadDpadElementWrapper wrapper = new GamepadDpadElementWrapper();
        wrapper.init(getTargetContainer(), inputBridge);
        wrapper.loadConfiguration(applyPreviewScale(config));
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    private void loadButtonElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        ButtonElementWrapper wrapper = new ButtonElementWrapper();
        wrapper.init(getTargetContainer(), inputBridge);
        wrapper.loadConfiguration(applyPreviewScale(config));
        // 应用文本和图标属性
        ConcentricCircleButton button = wrapper.getButton();
        // Label, icon and alpha are applied to the inner button after loadConfiguration, so they
        // take precedence over what the configuration load set on it.
        if (button != null) {
            // 文本属性
            Object textObj = config.getProperty("label");
            if (textObj instanceof String) {
                String text = (String) textObj;
                if (!text.isEmpty()) {
                    button.setCenterText(text);
                }
            }
            // 图标属性
            Object iconObj = config.getProperty("icon");
            if (iconObj instanceof String) {
                String iconName = (String) iconObj;
                if (!iconName.isEmpty()) {
                    int iconResId = getDrawableResourceId(iconName);
                    if (iconResId != 0) {
                        button.setCenterIcon(iconResId);
                        // Scroll-wheel icons are drawn without the button's surrounding chrome;
                        // any other icon keeps it.
                        button.setDrawButtonChrome(!isStandaloneMouseButtonIcon(iconResId));
                    }
                }
            }
            // 透明度属性
            Object alphaObj = config.getProperty("alpha");
            // Any numeric type is accepted; the applyControlAlpha call below can still replace
            // this when overriding is allowed.
            if (alphaObj instanceof Number) {
                float alpha = ((Number) alphaObj).floatValue();
                button.setAlpha(alpha);
            }
        }
        // 键盘切换按钮点击时展开虚拟键盘
        if (wrapper.getEventType() == ButtonElementWrapper.ButtonEventType.KEYBOARD_TOGGLE) {
            wrapper.setOnKeyboardToggleListener(this::showKeyboardFromCustomButton);
        }
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    /**
     * Keyboard, mouse and touch scheme elements go into the main container and receive the
     * original configuration without preview scaling.
     */
    private void loadKeyboardElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        KeyboardElementWrapper wrapper = new KeyboardElementWrapper();
        wrapper.init(container, inputBridge);
        wrapper.loadConfiguration(config);
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    private void loadMouseElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        MouseElementWrapper wrapper = new MouseElementWrapper();
        wrapper.init(container, inputBridge);
        wrapper.loadConfiguration(config);
        applyControlAlpha(wrapper);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    /**
     * No alpha is applied, matching the other paths that leave touch layers out of opacity
     * changes.
     */
    private void loadTouchElement(InputConfiguration config, int standardWidth, int standardHeight, float density) {
        TouchElementWrapper wrapper = new TouchElementWrapper();
        wrapper.init(container, inputBridge);
        wrapper.loadConfiguration(config);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
    }
    private int getDrawableResourceId(String resourceName) {
        if (resourceName == null || resourceName.isEmpty()) {
            return 0;
        }
        try {
            // Looks the drawable up by name in this app's package; getIdentifier returns 0 when no
            // such drawable exists.
            return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "Failed to get drawable resource ID for: " + resourceName, e);
            return 0;
        }
    }
    private String getResourceName(int resourceId) {
        if (resourceId == 0) {
            return null;
        }
        try {
            // getResourceEntryName throws for an unknown ID; that case is caught and returns null
            // so callers simply skip storing a name.
            return context.getResources().getResourceEntryName(resourceId);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get resource name for ID: " + resourceId, e);
            return null;
        }
    }
    /**
     * 清除当前控制
     */
    private void clearCurrentControls() {
        Log.d(TAG, "Clearing " + currentWrappers.size() + " controls");
        // Each wrapper is unregistered before its own cleanup runs, then the list is emptied.
        for (InputElementWrapper wrapper : currentWrappers) {
            modeManager.unregisterElement(wrapper);
            wrapper.cleanup();
        }
        currentWrappers.clear();
        // Removes every child of the container, including the MultiTouchContainer and all entry
        // buttons, so the references below are nulled to force rebuilding; posted tasks compare
        // container identity to notice this.
        container.removeAllViews();
        mouseWrapper = null;
        keyboardWrapper = null;
        isMouseVisible = false;
        isKeyboardVisible = false;
        mouseButton = null;
        keyboardButton = null;
        globalKeyboardButton = null;
        multiTouchContainer = null;
    }
    /**
     * 清除编辑中的控件
     */
    public void clearEditingControls() {
        // Same full clear as a mode change, exposed for the editor.
        clearCurrentControls();
    }
    /**
     * 用于编辑的添加按钮，按中心点放置。
     *
     * @param centerX 按钮中心点
     */
    public ButtonElementWrapper addButtonAtPosition(int centerX, int centerY, int buttonSizeDp,
            int keyCode, String mouseButtonType, int iconResId, String label) {
        // 转换dp为px
        int buttonSizePx = (int) (buttonSizeDp * context.getResources().getDisplayMetrics().density);
        // 创建按钮元素包装器
        ButtonElementWrapper wrapper = new ButtonElementWrapper();
        // Editor buttons go into the main container, not the target container, and their position
        // is not saved to the configuration here.
        wrapper.init(container, inputBridge);
        // 配置点击事件
        if (keyCode != 0) {
            // 使用 KeyboardTranslator 转换键码
            short remoteKeyCode = keyboardTranslator.translate(keyCode, -1);
            wrapper.configureSingleKey(remoteKeyCode);
            // Masking with 0xFFFF prints the short as an unsigned hexadecimal value.
            Log.d(TAG, "addButtonAtPosition: keyCode=" + keyCode + " -> remoteKey=0x" + Integer.toHexString(remoteKeyCode & 0xFFFF));
        } else if (mouseButtonType != null && !mouseButtonType.isEmpty()) {
            // 配置鼠标按钮事件
            configureMouseButtonEventType(wrapper, mouseButtonType);
        } else {
            // 默认空格键
            short spaceKey = keyboardTranslator.translate(KeyEvent.KEYCODE_SPACE, -1); // KEYCODE_SPACE = 62
            wrapper.configureSingleKey(spaceKey);
        }
        // 设置默认大小和透明度
        InputConfiguration config = wrapper.getConfiguration();
        // The configuration stores the size in dp while the layout uses the converted pixel size.
        config.setWidth(buttonSizeDp);
        config.setHeight(buttonSizeDp);
        config.setProperty("alpha", 0.9f);
        // 居中
        View view = wrapper.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = buttonSizePx;
        params.height = buttonSizePx;
        int sizeHalf = buttonSizePx / 2;
        // 按照触点坐标计算中心点
        params.leftMargin = centerX - sizeHalf;
        params.topMargin = centerY - sizeHalf;
        view.setLayoutParams(params);
        // 设置图标或文字
        ConcentricCircleButton concentricButton = wrapper.getButton();
        if (concentricButton != null) {
            // 设置图标
            if (iconResId != 0) {
                // A label set below switches chrome back on, so a button with both icon and label
                // always shows chrome.
                concentricButton.setCenterIcon(iconResId);
                concentricButton.setDrawButtonChrome(!isStandaloneMouseButtonIcon(iconResId));
                // 保存资源名称而不是ID
                String resourceName = getResourceName(iconResId);
                if (resourceName != null) {
                    config.setProperty("icon", resourceName);
                }
            }
            // 设置文字
            if (label != null && !label.isEmpty()) {
                concentricButton.setCenterText(label);
                concentricButton.setDrawButtonChrome(true);
                config.setProperty("label", label);
            }
            // 应用透明度
            wrapper.setAlpha(0.9f);
        }
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    /**
     * 添加游戏手柄按钮
     *
     * @param buttonFlag 按钮标志
     * @param normalIcon 普通状态图标
     * @param pressedIcon 按下状态图标
     * @return 包装器
     */
    public GamepadButtonElementWrapper addGamepadButtonAtPosition(int centerX, int centerY, int widthDp, int heightDp,
            short buttonFlag, int normalIcon, int pressedIcon) {
        float density = context.getResources().getDisplayMetrics().density;
        GamepadButtonElementWrapper wrapper = new GamepadButtonElementWrapper();
        // These gamepad add methods use the target container, so during runtime loading they land
        // in the MultiTouchContainer and their position is saved normalized.
        FrameLayout targetContainer = getTargetContainer();
        wrapper.init(targetContainer, inputBridge);
        // Both resource IDs and their names are passed; a name is null when its ID is 0 or
        // unknown.
        wrapper.configureButton(buttonFlag,
                normalIcon, pressedIcon,
                getResourceName(normalIcon), getResourceName(pressedIcon));
        InputConfiguration config = wrapper.getConfiguration();
        config.setWidth(widthDp);
        config.setHeight(heightDp);
        config.setProperty("alpha", 0.9f);
        positionElementAtCenter(wrapper, config, targetContainer, centerX, centerY,
                (int) (widthDp * density), (int) (heightDp * density));
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    /**
     * 添加游戏手柄扳机键
     *
     * @param trigger 扳机侧
     * @param normalIcon 普通状态图标
     * @param pressedIcon 按下状态图标
     * @return 包装器
     */
    public GamepadButtonElementWrapper addGamepadTriggerAtPosition(int centerX, int centerY, int widthDp, int heightDp,
            String trigger, int normalIcon, int pressedIcon) {
        float density = context.getResources().getDisplayMetrics().density;
        GamepadButtonElementWrapper wrapper = new GamepadButtonElementWrapper();
        FrameLayout targetContainer = getTargetContainer();
        wrapper.init(targetContainer, inputBridge);
        // Same flow as addGamepadButtonAtPosition, but configured as a trigger for the given side.
        wrapper.configureTrigger(
                trigger, normalIcon, pressedIcon,
                getResourceName(normalIcon), getResourceName(pressedIcon));
        InputConfiguration config = wrapper.getConfiguration();
        config.setWidth(widthDp);
        config.setHeight(heightDp);
        config.setProperty("alpha", 0.9f);
        positionElementAtCenter(wrapper, config, targetContainer, centerX, centerY,
                (int) (widthDp * density), (int) (heightDp * density));
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    /**
     * 添加手柄摇杆
     *
     * @param stickSide 摇杆侧
     * @return 包装器
     */
    public GamepadJoystickElementWrapper addGamepadJoystickAtPosition(int centerX, int centerY, int sizeDp, String stickSide) {
        float density = context.getResources().getDisplayMetrics().density;
        // Joysticks are square, so one dp size sets both config width and height and one pixel
        // size both layout dimensions.
        int pixelSize = (int) (sizeDp * density);
        GamepadJoystickElementWrapper wrapper = new GamepadJoystickElementWrapper();
        FrameLayout targetContainer = getTargetContainer();
        wrapper.init(targetContainer, inputBridge);
        wrapper.setStickSide(stickSide); // 设置左右侧
        InputConfiguration config = wrapper.getConfiguration();
        config.setWidth(sizeDp);
        config.setHeight(sizeDp);
        config.setProperty("alpha", 0.9f);
        positionElementAtCenter(wrapper, config, targetContainer, centerX, centerY, pixelSize, pixelSize);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    public GamepadDpadElementWrapper addGamepadDpadAtPosition(int centerX, int centerY, int sizeDp) {
        float density = context.getResources().getDisplayMetrics().density;
        int pixelSize = (int) (sizeDp * density);
        GamepadDpadElementWrapper wrapper = new GamepadDpadElementWrapper();
        FrameLayout targetContainer = getTargetContainer();
        wrapper.init(targetContainer, inputBridge);
        // The D-pad always uses the same five drawables, a neutral one and one per direction, with
        // their names stored for saving.
        wrapper.configureIcons(
                R.drawable.gamepad_dpad_all, R.drawable.gamepad_dpad_all_up,
                R.drawable.gamepad_dpad_all_right, R.drawable.gamepad_dpad_all_down,
                R.drawable.gamepad_dpad_all_left,
                getResourceName(R.drawable.gamepad_dpad_all), getResourceName(R.drawable.gamepad_dpad_all_up),
                getResourceName(R.drawable.gamepad_dpad_all_right), getResourceName(R.drawable.gamepad_dpad_all_down),
                getResourceName(R.drawable.gamepad_dpad_all_left));
        InputConfiguration config = wrapper.getConfiguration();
        config.setWidth(sizeDp);
        config.setHeight(sizeDp);
        config.setProperty("alpha", 0.9f);
        positionElementAtCenter(wrapper, config, targetContainer, centerX, centerY, pixelSize, pixelSize);
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    /**
     * 添加键盘激活按钮（显示键盘图标，点击时显示虚拟键盘）
     *
     * @param buttonSizeDp 按钮尺寸（dp）
     * @return 按钮包装器
     */
    public ButtonElementWrapper addKeyboardToggleButtonAtPosition(int centerX, int centerY, int buttonSizeDp) {
        // Passing key code 0 and no mouse type first configures the space key;
        // configureKeyboardToggle below then replaces that action. The empty label adds no text.
        ButtonElementWrapper wrapper = addButtonAtPosition(centerX, centerY, buttonSizeDp, 0,
                null, R.drawable.ic_keyboard, "");
        if (wrapper != null) {
            wrapper.configureKeyboardToggle();
            // Runtime-loaded keyboard buttons get the same listener in loadButtonElement, so both
            // paths open the keyboard the same way.
            wrapper.setOnKeyboardToggleListener(this::showKeyboardFromCustomButton);
            wrapper.getConfiguration();
        }
        return wrapper;
    }
    /**
     * 添加组合键按钮
     *
     * @param keyCodes 组合的键码列表
     * @param label 显示名称
     * @return 按钮包装器
     */
    public ButtonElementWrapper addComboKeyButtonAtPosition(int centerX, int centerY, int buttonSizeDp, List<Integer> keyCodes, String label) {
        int buttonSizePx = (int) (buttonSizeDp * context.getResources().getDisplayMetrics().density);
        ButtonElementWrapper wrapper = new ButtonElementWrapper();
        wrapper.init(container, inputBridge);
        // 修饰键和普通键分离
        List<Integer> modifierKeys = new ArrayList<>();
        List<Integer> normalKeys = new ArrayList<>();
        // Keys are split by isModifierKey while keeping order: Ctrl-left plus C gives one modifier
        // and one normal key.
        for (int keyCode : keyCodes) {
            if (isModifierKey(keyCode)) {
                modifierKeys.add(keyCode);
            } else {
                normalKeys.add(keyCode);
            }
        }
        // 转换修饰键
        List<Short> remoteModifierKeys = new ArrayList<>();
        for (int modifierKey : modifierKeys) {
            short mappedBase = keyboardTranslator.translate(modifierKey, -1);
            // A translation result of 0 counts as failure; that key is logged and dropped, so the
            // configured lists can be shorter than the input.
            if (mappedBase != 0) {
                remoteModifierKeys.add(mappedBase);
            } else {
                Log.w(TAG, "addComboKeyButtonAtPosition: failed to translate modifier keyCode=" + modifierKey);
            }
        }
        // 转换普通键
        List<Short> remoteNormalKeys = new ArrayList<>();
        for (int keyCode : normalKeys) {
            short remoteKeyCode = keyboardTranslator.translate(keyCode, -1);
            if (remoteKeyCode != 0) {
                remoteNormalKeys.add(remoteKeyCode);
            } else {
                Log.w(TAG, "addComboKeyButtonAtPosition: failed to translate normal keyCode=" + keyCode);
            }
        }
        // 配置组合键 - 分离修饰键和普通键
        wrapper.configureComboKey(remoteModifierKeys, remoteNormalKeys);
        // The logged counts are of input keys before translation, not of keys that translated
        // successfully.
        Log.d(TAG, "addComboKeyButtonAtPosition: converted " + modifierKeys.size()
                + " modifier keys, " + normalKeys.size() + " normal keys");
        // 设置默认大小和透明度
        InputConfiguration config = wrapper.getConfiguration();
        config.setWidth(buttonSizeDp);
        config.setHeight(buttonSizeDp);
        config.setProperty("alpha", 0.9f);
        // 居中
        View view = wrapper.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = buttonSizePx;
        params.height = buttonSizePx;
        int sizeHalf = buttonSizePx / 2;
        // 按照触点坐标计算中心点
        params.leftMargin = centerX - sizeHalf;
        params.topMargin = centerY - sizeHalf;
        view.setLayoutParams(params);
        // 设置文字标识
        ConcentricCircleButton concentricButton = wrapper.getButton();
        // Combo buttons get no icon, only an optional text label.
        if (concentricButton != null) {
            // 设置文字
            if (label != null && !label.isEmpty()) {
                concentricButton.setCenterText(label);
                config.setProperty("label", label);
            }
            // 应用透明度
            wrapper.setAlpha(0.9f);
        }
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    /**
     * 配置鼠标按钮事件类型
     */
    private void configureMouseButtonEventType(ButtonElementWrapper wrapper, String mouseButtonType) {
        // 将鼠标按钮类型映射到事件类型
        switch (mouseButtonType) {
            case "left":
                wrapper.configureMouseButton(MouseKeyCode.LEFT); // MOUSE_LEFT
                break;
            case "right":
                wrapper.configureMouseButton(MouseKeyCode.RIGHT); // MOUSE_RIGHT
                break;
            case "middle":
                wrapper.configureMouseButton(MouseKeyCode.MIDDLE); // MOUSE_MIDDLE
                break;
            case "scroll_up":
                wrapper.configureMouseScroll((byte) 0x01); // MOUSE_SCROLL_UP
                break;
            case "scroll_down":
                wrapper.configureMouseScroll((byte) 0xFF); // MOUSE_SCROLL_DOWN
                break;
            // Any unrecognised type string falls back to a left-button click.
            default:
                Log.w(TAG, "Unknown mouse button type: " + mouseButtonType);
                wrapper.configureMouseButton(MouseKeyCode.LEFT); // 默认为左键
                break;
        }
    }
    private boolean isStandaloneMouseButtonIcon(int iconResId) {
        // Only the two scroll icons count; every other icon, including mouse-button icons, keeps
        // the chrome.
        return iconResId == R.drawable.ic_mouse_scroll_up
                || iconResId == R.drawable.ic_mouse_scroll_down;
    }
    /**
     * 计算修饰键掩码
     */
    private byte calculateModifier(List<Integer> keyCodes) {
        // Left and right variants set the same bit, so both Shift keys together still give 1;
        // other keys are ignored.
        byte modifier = 0;
        for (int keyCode : keyCodes) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    modifier |= MODIFIER_SHIFT;
                    break;
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_CTRL_RIGHT:
                    modifier |= MODIFIER_CTRL;
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    modifier |= MODIFIER_ALT;
                    break;
            }
        }
        return modifier;
    }
    /**
     * 判断是否为修饰键
     */
    private boolean isModifierKey(int keyCode) {
        // Only Ctrl, Shift and Alt on either side are modifiers; any other key, such as Meta, is
        // sent as a normal key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return true;
            default:
                return false;
        }
    }
    /**
     * 添加摇杆
     */
    public JoystickElementWrapper addJoystickAtPosition(int centerX, int centerY,
            int sizeDp, boolean showDirectionLabels) {
        float density = context.getResources().getDisplayMetrics().density;
        int pixelSize = (int) (sizeDp * density);
        JoystickElementWrapper wrapper = new JoystickElementWrapper();
        // Editor joysticks go into the main container, and their position is not saved to the
        // configuration.
        wrapper.init(container, inputBridge);
        // 设置默认属性
        InputConfiguration config = wrapper.getConfiguration();
        config.setWidth(sizeDp);
        config.setHeight(sizeDp);
        config.setProperty("alpha", 0.9f);
        // 设置位置
        View view = wrapper.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = pixelSize;
        params.height = pixelSize;
        int sizeHalf = pixelSize / 2;
        // 计算中心点
        params.leftMargin = centerX - sizeHalf;
        params.topMargin = centerY - sizeHalf;
        view.setLayoutParams(params);
        // 设置中心图标
        wrapper.setCenterIcon(R.drawable.ic_stick_center);
        // The icon is stored by name so loadJoystickElement can restore it from a saved scheme.
        config.setProperty("centerIcon", "ic_stick_center");
        // 应用透明度
        wrapper.setAlpha(0.9f);
        // 根据参数设置方向文字显示状态
        if (showDirectionLabels) {
            wrapper.setShowDirectionLabels(true);
            config.setProperty("showDirectionLabels", true);
        }
        modeManager.registerElement(wrapper);
        currentWrappers.add(wrapper);
        return wrapper;
    }
    /**
     * 为编辑加载方案
     */
    public void loadSchemeForEditing(CustomScheme scheme) {
        // 清除任何现有按钮
        clearCurrentControls();
        // Set after the clear so alpha overrides and global keyboard restoration stay off for the
        // whole load.
        isLoadingSchemeForEditing = true;
        // 加载方案元素时暂停全局透明度覆盖
        if (scheme != null) {
            try {
                if (scheme.getElements() != null && !scheme.getElements().isEmpty()) {
                    // Loaded synchronously rather than posted, so element sizes depend on the
                    // container state at the time of the call.
                    loadElementsFromScheme(scheme);
                }
            } finally {
                // The finally block resets the flag even if an element loader throws.
                isLoadingSchemeForEditing = false;
            }
        }
        isLoadingSchemeForEditing = false;
        // 进入编辑模式以启用编辑功能
        modeManager.enterEditMode();
        Log.d(TAG, "Loaded scheme for editing: " + (scheme != null ? scheme.getSchemeName() : "null"));
    }
    /**
     * 获取当前所有控件的配置
     */
    public List<InputConfiguration> getCurrentConfiguration() {
        // Builds a new list in load order from each wrapper's getConfiguration, including the
        // touch layer and any lazily created mouse or keyboard wrappers.
        List<InputConfiguration> configs = new ArrayList<>();
        for (InputElementWrapper wrapper : currentWrappers) {
            configs.add(wrapper.getConfiguration());
        }
        return configs;
    }
    /**
     * 从当前控件列表中移除一个元素
     *
     * @param wrapper 要移除的元素
     */
    public void removeElement(InputElementWrapper wrapper) {
        // Only the list entry is dropped; this method neither unregisters nor cleans up the
        // wrapper, so later clears will not reach it either.
        if (wrapper != null && currentWrappers.contains(wrapper)) {
            currentWrappers.remove(wrapper);
            Log.d(TAG, "Element removed from currentWrappers: " + wrapper.getElementType());
        }
    }
    /**
     * 获取触摸元素包装器（用于从编辑器更新触摸参数）
     */
    public TouchElementWrapper getTouchElementWrapper() {
        // Returns the first touch wrapper in load order, which in every loader here is the
        // full-screen touch layer; null if none is loaded.
        for (InputElementWrapper wrapper : currentWrappers) {
            if (wrapper instanceof TouchElementWrapper) {
                return (TouchElementWrapper) wrapper;
            }
        }
        return null;
    }
    /**
     * 获取MultiTouchContainer（用于编辑器预览）
     */
    public MultiTouchContainer getMultiTouchContainer() {
        // Null outside gamepad and custom loads and after any clear.
        return multiTouchContainer;
    }
    /**
     * 清理资源
     */
    public void cleanup() {
        // The listener is dropped before clearing so this manager no longer holds a reference to
        // it.
        inputModeLoadedListener = null;
        clearCurrentControls();
        Log.d(TAG, "InputControlManager cleaned up");
    }
    private String getModeString(int mode) {
        switch (mode) {
            case MODE_MOUSE:
                return "MOUSE";
            case MODE_TOUCH:
                return "TOUCH";
            case MODE_CUSTOM:
                return "CUSTOM";
            case MODE_GAMEPAD:
                return "GAMEPAD";
            default:
                return "UNKNOWN";
        }
    }
    /**
     * 输入模式加载完成回调
     */
    public interface OnInputModeLoadedListener {
        /**
         * Called once per loadControlsForMode with the mode actually loaded, after an unknown
         * value has been mapped to MODE_TOUCH.
         */
        void onInputModeLoaded(int mode);
    }
}
