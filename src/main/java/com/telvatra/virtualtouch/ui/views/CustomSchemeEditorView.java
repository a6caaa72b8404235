/*
 * Runs a full-screen overlay in which the user builds or edits a custom control scheme: tabs open
 * bottom panels whose entries add keyboard keys, mouse buttons, joysticks or a whole gamepad to a
 * content area run by InputControlManager. setInputBridge must come before setScheme, because
 * setScheme loads the scheme's elements through that manager once the content container has been
 * laid out. Every loaded or added control gets three things: a click handler that opens
 * ButtonEditDialog, a shared drag listener that hides the title bar during drags, and, for d-pad
 * direction buttons, a listener that drags the whole four-button group. Element lists come from
 * the InputModeManager singleton, so this view shares that list with whatever else uses it. On
 * Complete, the edited title is committed and getEditedScheme writes the manager's current
 * configuration back into the scheme passed to the listener.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.GamepadJoystickView;
import com.telvatra.virtualtouch.input.VirtualKeyboard;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.gamepad.GamepadInputConstants;
import com.telvatra.virtualtouch.input.listener.DragTouchListener;
import com.telvatra.virtualtouch.input.manager.GamepadPanelLayout;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.input.manager.InputModeManager;
import com.telvatra.virtualtouch.input.wrapper.ButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadDpadElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadJoystickElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.InputElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.JoystickElementWrapper;
import com.telvatra.virtualtouch.model.CustomScheme;
import com.telvatra.virtualtouch.utils.AppPreferences;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义方案编辑覆盖层
 * 编辑态使用 InputControlManager / InputModeManager 管理控件；
 * 这里负责追加控件的面板和编辑态交互。
 */
public class CustomSchemeEditorView extends FrameLayout {

    /**
     * Tabs of the editor; each tab except PREVIEW maps to an add panel in updateBottomPanel, and
     * PREVIEW only hides the panel so the content area is fully visible.
     */
    public enum TabType {
        KEYBOARD, MOUSE, GAMEPAD, DIRECTION, PREVIEW
    }

    /**
     * Callbacks to the host: onClose for Close/Cancel, onComplete with the edited scheme, and
     * onGlobalOpacityApplied when a gamepad-wide opacity is applied in gamepad scheme mode, with
     * the value already clamped to 0–100.
     */
    public interface OnEditorActionListener {
        void onClose();

        void onComplete(CustomScheme scheme);

        void onGlobalOpacityApplied(boolean gamepadMode, int opacityPercent);
    }

    /**
     * Side length in dp of every single key or mouse button added from the panels; joysticks use
     * three times this.
     */
    private static final int CUSTOM_BUTTON_SIZE_DP = 42;
    /**
     * Share of the height below the title bar given to the gamepad add panel, e.g. (1080 − 116) ×
     * 0.80 = 771 px.
     */
    private static final float GAMEPAD_PREVIEW_PANEL_HEIGHT_RATIO = 0.80f;
    /**
     * Total drag distance a control must move before the title bar auto-collapses, so small
     * jitters on a tap do not hide it.
     */
    private static final float TITLE_BAR_DRAG_COLLAPSE_THRESHOLD_DP = 10f;
    private static final long TITLE_BAR_ANIM_DURATION_MS = 180L;
    /**
     * Polling period for the IME check while the title is being edited; the global-layout listener
     * alone may miss a keyboard close.
     */
    private static final long SCHEME_TITLE_IME_CHECK_INTERVAL_MS = 120L;

    private ImageView btnClose;
    private LinearLayout titleBar;
    private View titleBarDivider;
    private ImageView btnTitleBarToggle;
    private LinearLayout tabContainer;
    private LinearLayout tabKeyboardContainer;
    private LinearLayout tabMouseContainer;
    private LinearLayout tabGamepadContainer;
    private LinearLayout tabDirectionContainer;
    private LinearLayout tabPreviewContainer;
    private TextView tabKeyboard;
    private TextView tabMouse;
    private TextView tabGamepad;
    private TextView tabDirection;
    private TextView tabPreview;
    private ImageView indicatorKeyboard;
    private ImageView indicatorMouse;
    private ImageView indicatorGamepad;
    private ImageView indicatorDirection;
    private ImageView indicatorPreview;
    private Button btnCollapsePanel;
    private Button btnClearAll;
    private Button btnCancel;
    private Button btnComplete;
    private LinearLayout schemeEditorTitleContainer;
    private SchemeTitleEditText etSchemeEditorTitle;
    private ImageView ivSchemeEditorTitleEdit;
    private FrameLayout contentContainer;
    private View gamepadDimLayer;
    private FrameLayout bottomPanel;
    private Button btnFullKeyboard;
    private VirtualKeyboard virtualKeyboard;

    /**
     * Tab state and panel collapse state; selectTab resets isPanelCollapsed, so switching tabs
     * always reopens the panel.
     */
    private TabType currentTab = TabType.KEYBOARD;
    private boolean isPanelCollapsed = false;
    /**
     * When true, the editor works on a gamepad scheme: tabs, Close, Collapse and Clear All are
     * hidden and the bottom panel stays closed.
     */
    private boolean gamepadSchemeEditMode = false;
    private boolean isTitleBarCollapsed = false;
    /**
     * The title bar has three flags: whether it is currently collapsed, whether the user collapsed
     * it with the toggle (which blocks drag auto-expand), and whether a drag collapsed it (which
     * allows it to expand again after the drag).
     */
    private boolean titleBarCollapsedByUser = false;
    private boolean titleBarAutoCollapsed = false;
    /**
     * Set once from the display height in setupBottomPanelHeight and reused for every non-gamepad
     * tab, and as a fallback when the computed gamepad panel height is not positive.
     */
    private int defaultBottomPanelHeight = 0;
    /**
     * Opacity given to newly added controls; it stays at 50 until setScheme reads the saved
     * preference or a gamepad-wide apply changes it.
     */
    private int editorControlOpacityPercent = 50;
    /**
     * Becomes true once the keyboard has been seen open during title editing; only after that does
     * a closed keyboard end the edit.
     */
    private boolean schemeTitleKeyboardVisible = false;

    private CustomScheme currentScheme;
    /**
     * Keyed by instance identity so that each d-pad button wrapper gets at most one group-drag
     * listener, whatever its equals does.
     */
    private final Map<InputElementWrapper, DragTouchListener> dpadGroupDragListeners = new IdentityHashMap<>();
    /**
     * One instance is shared by every control, so its drag counter covers all controls together.
     */
    private final EditorTitleBarDragListener editorTitleBarDragListener = new EditorTitleBarDragListener();
    private GamePadInputBridge inputBridge;
    private InputControlManager inputControlManager;
    private OnEditorActionListener actionListener;
    private ViewTreeObserver.OnGlobalLayoutListener schemeTitleKeyboardLayoutListener;
    /**
     * Guards against posting the IME polling runnable twice.
     */
    private boolean schemeTitleImeCheckScheduled = false;
    /**
     * Polls IME visibility while the title field holds focus; it stops on its own when focus is
     * lost and re-posts itself otherwise.
     */
    private final Runnable schemeTitleImeCheckRunnable = new Runnable() {
        @Override
        public void run() {
            schemeTitleImeCheckScheduled = false;
            if (etSchemeEditorTitle == null || !etSchemeEditorTitle.hasFocus()) {
                return;
            }
            // This call may exit editing and clear focus, which is why focus is checked again
            // before rescheduling.
            handleSchemeTitleKeyboardVisibility(isSoftKeyboardVisible());
            if (etSchemeEditorTitle != null && etSchemeEditorTitle.hasFocus()) {
                scheduleSchemeTitleImeCheck();
            }
        }
    };

    public CustomSchemeEditorView(Context context) {
        this(context, null);
    }

    public CustomSchemeEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors funnel here, so the layout is inflated and wired whether the view comes
     * from code or XML.
     */
    public CustomSchemeEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the keyboard watcher and cancels the IME poll so neither runs against a
        // detached view.
        if (schemeTitleKeyboardLayoutListener != null && getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(schemeTitleKeyboardLayoutListener);
        }
        schemeTitleKeyboardLayoutListener = null;
        removeCallbacks(schemeTitleImeCheckRunnable);
        schemeTitleImeCheckScheduled = false;
        // The editor's controls leave the shared registry with it, so later edits do not reach them.
        if (inputControlManager != null) {
            inputControlManager.cleanup();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a finger-down outside the title field and its icon ends title editing; the event is
        // still passed on, so the touched control reacts normally.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && etSchemeEditorTitle != null
                && etSchemeEditorTitle.hasFocus()
                && isTouchOutsideSchemeTitleEditor(event)) {
            // The keyboard is hidden here as well, since the user has moved on to another part of
            // the screen.
            exitSchemeTitleEdit(true);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Compares raw screen coordinates with global visible rectangles, since the touch can land in
     * any child of this overlay.
     */
    private boolean isTouchOutsideSchemeTitleEditor(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        Rect schemeTitleBounds = new Rect();
        etSchemeEditorTitle.getGlobalVisibleRect(schemeTitleBounds);
        if (schemeTitleBounds.contains(rawX, rawY)) {
            return false;
        }

        if (ivSchemeEditorTitleEdit != null) {
            Rect iconBounds = new Rect();
            ivSchemeEditorTitleEdit.getGlobalVisibleRect(iconBounds);
            // A negative inset grows the icon rectangle by 12 dp on each side, so near misses on
            // the small edit icon do not count as outside.
            int extra = -dp(12f);
            iconBounds.inset(extra, extra);
            return !iconBounds.contains(rawX, rawY);
        }

        return true;
    }

    /**
     * Inflates the layout, then applies the initial state in order: content under the title bar,
     * toggle visible, title read-only, keyboard watcher, panel height, listeners, and finally the
     * keyboard tab.
     */
    private void initView(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.view_custom_scheme_editor, this, false));

        btnClose = findViewById(R.id.btn_close);
        titleBar = findViewById(R.id.title_bar);
        titleBarDivider = findViewById(R.id.title_bar_divider);
        btnTitleBarToggle = findViewById(R.id.btn_title_bar_toggle);
        tabContainer = findViewById(R.id.tab_container);
        tabKeyboardContainer = findViewById(R.id.tab_keyboard_container);
        tabMouseContainer = findViewById(R.id.tab_mouse_container);
        tabGamepadContainer = findViewById(R.id.tab_gamepad_container);
        tabDirectionContainer = findViewById(R.id.tab_direction_container);
        tabPreviewContainer = findViewById(R.id.tab_preview_container);
        tabKeyboard = findViewById(R.id.tab_keyboard);
        tabMouse = findViewById(R.id.tab_mouse);
        tabGamepad = findViewById(R.id.tab_gamepad);
        tabDirection = findViewById(R.id.tab_direction);
        tabPreview = findViewById(R.id.tab_preview);
        indicatorKeyboard = findViewById(R.id.indicator_keyboard);
        indicatorMouse = findViewById(R.id.indicator_mouse);
        indicatorGamepad = findViewById(R.id.indicator_gamepad);
        indicatorDirection = findViewById(R.id.indicator_direction);
        indicatorPreview = findViewById(R.id.indicator_preview);
        btnCollapsePanel = findViewById(R.id.btn_collapse_panel);
        btnClearAll = findViewById(R.id.btn_clear_all);
        btnCancel = findViewById(R.id.btn_cancel);
        btnComplete = findViewById(R.id.btn_complete);
        schemeEditorTitleContainer = findViewById(R.id.scheme_editor_title_container);
        etSchemeEditorTitle = findViewById(R.id.tv_scheme_editor_title);
        ivSchemeEditorTitleEdit = findViewById(R.id.iv_scheme_editor_title_edit);
        contentContainer = findViewById(R.id.content_container);
        gamepadDimLayer = findViewById(R.id.gamepad_dim_layer);
        bottomPanel = findViewById(R.id.bottom_panel);

        enableFullScreenContentForEditor();
        showEditorTitleBarToggle();
        // The title starts as a non-focusable label; it becomes editable only through the edit
        // icon.
        setSchemeTitleEditingEnabled(false);
        setupSchemeTitleKeyboardWatcher();
        setupBottomPanelHeight();
        setupListeners();
        // selectTab needs the listeners and the panel height already set, because it loads the
        // keyboard panel straight away.
        selectTab(TabType.KEYBOARD);
    }

    /**
     * Gives the bottom panel half the display height, e.g. 2340×1080 landscape gives 540 px.
     */
    private void setupBottomPanelHeight() {
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        defaultBottomPanelHeight = screenHeight / 2;
        params.height = defaultBottomPanelHeight;
        bottomPanel.setLayoutParams(params);
    }

    private void setupListeners() {
        // Close and Cancel behave the same: they leave edit mode in InputModeManager only if a
        // manager exists, then notify the host.
        btnClose.setOnClickListener(v -> {
            if (inputControlManager != null) {
                InputModeManager.getInstance().exitEditMode();
            }
            if (actionListener != null) {
                actionListener.onClose();
            }
        });

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> {
                if (inputControlManager != null) {
                    InputModeManager.getInstance().exitEditMode();
                }
                if (actionListener != null) {
                    actionListener.onClose();
                }
            });
        }

        tabKeyboardContainer.setOnClickListener(v -> selectTab(TabType.KEYBOARD));
        if (btnTitleBarToggle != null) {
            btnTitleBarToggle.setOnClickListener(v -> toggleEditorTitleBar());
        }
        tabMouseContainer.setOnClickListener(v -> selectTab(TabType.MOUSE));
        tabGamepadContainer.setOnClickListener(v -> selectTab(TabType.GAMEPAD));
        tabDirectionContainer.setOnClickListener(v -> selectTab(TabType.DIRECTION));
        tabPreviewContainer.setOnClickListener(v -> selectTab(TabType.PREVIEW));

        btnCollapsePanel.setOnClickListener(v -> toggleCurrentPanel());

        // Re-checks the enabled state, because the button is dimmed rather than hidden when there
        // is nothing to clear.
        btnClearAll.setOnClickListener(v -> {
            if (btnClearAll != null && !btnClearAll.isEnabled()) {
                return;
            }
            showClearAllConfirmDialog();
        });

        // The title is committed before getEditedScheme, so a name still being typed is saved with
        // the scheme.
        btnComplete.setOnClickListener(v -> {
            commitSchemeTitleEdit(false);
            if (actionListener != null) {
                CustomScheme scheme = getEditedScheme();
                actionListener.onComplete(scheme);
            }
        });

        if (ivSchemeEditorTitleEdit != null) {
            ivSchemeEditorTitleEdit.setOnClickListener(v -> startSchemeTitleEdit());
        }
        if (etSchemeEditorTitle != null) {
            etSchemeEditorTitle.setOnImeBackListener(() -> exitSchemeTitleEdit(false));
            // Finishes the title on the IME Done action or on an Enter key release; any other
            // action returns false so the default handling runs.
            etSchemeEditorTitle.setOnEditorActionListener((v, actionId, event) -> {
                boolean done = actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP);
                if (!done) {
                    return false;
                }
                commitSchemeTitleEdit(true);
                return true;
            });
        }
    }

    /**
     * The single entry for changing tabs: it records the tab, reopens the panel, restyles the tabs
     * and rebuilds the panel contents.
     */
    private void selectTab(TabType tab) {
        currentTab = tab;
        isPanelCollapsed = false;
        updateTabStyles();
        updateBottomPanel();
    }

    private void updateTabStyles() {
        int selectedColor = getContext().getColor(R.color.dialog_next_bg);
        int unselectedColor = getContext().getColor(R.color.text_white);

        tabKeyboard.setTextColor(currentTab == TabType.KEYBOARD ? selectedColor : unselectedColor);
        tabMouse.setTextColor(currentTab == TabType.MOUSE ? selectedColor : unselectedColor);
        tabGamepad.setTextColor(currentTab == TabType.GAMEPAD ? selectedColor : unselectedColor);
        tabDirection.setTextColor(currentTab == TabType.DIRECTION ? selectedColor : unselectedColor);
        tabPreview.setTextColor(currentTab == TabType.PREVIEW ? selectedColor : unselectedColor);

        indicatorKeyboard.setVisibility(currentTab == TabType.KEYBOARD ? View.VISIBLE : View.INVISIBLE);
        indicatorMouse.setVisibility(currentTab == TabType.MOUSE ? View.VISIBLE : View.INVISIBLE);
        indicatorGamepad.setVisibility(currentTab == TabType.GAMEPAD ? View.VISIBLE : View.INVISIBLE);
        indicatorDirection.setVisibility(currentTab == TabType.DIRECTION ? View.VISIBLE : View.INVISIBLE);
        indicatorPreview.setVisibility(currentTab == TabType.PREVIEW ? View.VISIBLE : View.INVISIBLE);

        updateActionButtonVisibility();
        updateCollapseButtonText();
    }

    /**
     * In gamepad scheme mode the collapse and clear buttons stay hidden whatever the tab;
     * otherwise they show on every tab except PREVIEW.
     */
    private void updateActionButtonVisibility() {
        if (gamepadSchemeEditMode) {
            if (btnCollapsePanel != null) {
                btnCollapsePanel.setVisibility(View.GONE);
            }
            if (btnClearAll != null) {
                btnClearAll.setVisibility(View.GONE);
            }
            return;
        }

        int visibility = currentTab == TabType.PREVIEW ? View.GONE : View.VISIBLE;
        if (btnCollapsePanel != null) {
            btnCollapsePanel.setVisibility(visibility);
        }
        if (btnClearAll != null) {
            btnClearAll.setVisibility(visibility);
        }
        updateClearAllButtonState();
    }

    /**
     * Builds the button text from the action and the tab, e.g. a collapsed MOUSE panel reads
     * "展开鼠标".
     */
    private void updateCollapseButtonText() {
        if (btnCollapsePanel == null) {
            return;
        }
        String action = isPanelCollapsed ? "展开" : "收起";
        String target = "键盘";
        switch (currentTab) {
            case MOUSE:
                target = "鼠标";
                break;
            case GAMEPAD:
                target = "手柄";
                break;
            case DIRECTION:
                target = "方向";
                break;
            case PREVIEW:
                target = "预览";
                break;
            case KEYBOARD:
            default:
                target = "键盘";
                break;
        }
        btnCollapsePanel.setText(action + target);
    }

    private void toggleCurrentPanel() {
        if (isPanelCollapsed) {
            expandCurrentPanel();
        } else {
            collapseCurrentPanel();
        }
    }

    /**
     * Empties and hides the panel, then removes the dim and blur, the virtual keyboard and its
     * full-keyboard entry; expanding rebuilds the panel from nothing.
     */
    private void collapseCurrentPanel() {
        bottomPanel.removeAllViews();
        bottomPanel.setVisibility(View.GONE);
        updateGamepadDimLayer(false);
        bottomPanel.setBackgroundColor(getContext().getColor(R.color.bg_black));
        if (virtualKeyboard != null) {
            virtualKeyboard.hide();
        }
        hideFullKeyboardAddButton();
        isPanelCollapsed = true;
        updateCollapseButtonText();
    }

    private void expandCurrentPanel() {
        isPanelCollapsed = false;
        updateCollapseButtonText();
        updateBottomPanel();
    }

    /**
     * Drops the d-pad listener map along with the controls, so old wrappers are not kept alive in
     * it.
     */
    private void clearAllElements() {
        dpadGroupDragListeners.clear();
        if (inputControlManager != null) {
            inputControlManager.clearEditingControls();
        }
        updateClearAllButtonState();
    }

    /**
     * Enabled only when the manager's current configuration is non-empty; when disabled it is
     * drawn at 45% alpha instead of being hidden.
     */
    private void updateClearAllButtonState() {
        if (btnClearAll == null) {
            return;
        }
        boolean enabled = inputControlManager != null
                && !inputControlManager.getCurrentConfiguration().isEmpty();
        btnClearAll.setEnabled(enabled);
        btnClearAll.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * The confirm dialog clears the controls only on Confirm; Cancel, Back or a touch outside just
     * dismiss it.
     */
    private void showClearAllConfirmDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_clear_all_confirm, null);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setCancelable(true)
                .create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> {
            clearAllElements();
            dialog.dismiss();
        });

        // The window is sized to 288×140 dp after show() and given a transparent background, so
        // only the inflated layout's own shape is visible.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(dp(288f), dp(140f));
        }
    }

    /**
     * Every rebuild starts by emptying the panel so that inflated panels do not stack; gamepad
     * scheme mode stops after closing the panel, the keyboard and the dim layer.
     */
    private void updateBottomPanel() {
        bottomPanel.removeAllViews();
        if (gamepadSchemeEditMode) {
            hideBottomPanel();
            updateGamepadDimLayer(false);
            hideFullKeyboardAddButton();
            if (virtualKeyboard != null) {
                virtualKeyboard.hide();
            }
            return;
        }

        updateBottomPanelSizeForCurrentTab();

        // The virtual keyboard lives outside bottomPanel, so it is hidden explicitly when the user
        // leaves the keyboard tab.
        if (currentTab != TabType.KEYBOARD && virtualKeyboard != null) {
            virtualKeyboard.hide();
            hideFullKeyboardAddButton();
        }

        switch (currentTab) {
            case KEYBOARD:
                loadKeyboardPanel();
                break;
            case MOUSE:
                loadMousePanel();
                break;
            case GAMEPAD:
                loadGamepadPanel();
                break;
            case DIRECTION:
                loadDirectionPanel();
                break;
            case PREVIEW:
                hideBottomPanel();
                break;
        }
    }

    /**
     * The gamepad tab gets a translucent panel over a dimmed, blurred content area, sized to a
     * share of the space below the title bar; all other tabs get the opaque default height.
     */
    private void updateBottomPanelSizeForCurrentTab() {
        ViewGroup.LayoutParams params = bottomPanel.getLayoutParams();
        if (currentTab == TabType.GAMEPAD) {
            updateGamepadDimLayer(true);
            bottomPanel.setBackgroundColor(Color.argb(128, 0, 0, 0));

            // Before layout getHeight() is 0, so the display height is used; the title height
            // falls back to 58 dp for the same reason.
            int previewHeight = getHeight();
            if (previewHeight <= 0) {
                previewHeight = getContext().getResources().getDisplayMetrics().heightPixels;
            }
            View titleBar = findViewById(R.id.title_bar);
            int titleHeight = titleBar != null && titleBar.getHeight() > 0 ? titleBar.getHeight() : dp(58f);
            int contentHeight = previewHeight - titleHeight;
            // Example: 1080 px height with a 116 px title gives (1080 − 116) × 0.80 = 771 px; a
            // result of zero or less falls back to the default height.
            int panelHeight = (int) (contentHeight * GAMEPAD_PREVIEW_PANEL_HEIGHT_RATIO);
            params.height = panelHeight <= 0 ? defaultBottomPanelHeight : panelHeight;
        } else {
            updateGamepadDimLayer(false);
            bottomPanel.setBackgroundColor(getContext().getColor(R.color.bg_black));
            params.height = defaultBottomPanelHeight;
        }
        bottomPanel.setLayoutParams(params);
    }

    /**
     * RenderEffect blur exists from API 31 on; older devices get only the dim layer.
     */
    private void updateGamepadDimLayer(boolean visible) {
        if (gamepadDimLayer != null) {
            gamepadDimLayer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentContainer.setRenderEffect(visible
                    ? RenderEffect.createBlurEffect(dp(3f), dp(3f), Shader.TileMode.CLAMP)
                    : null);
        }
    }

    /**
     * The keyboard panel uses the floating VirtualKeyboard rather than bottomPanel, so the panel
     * itself is hidden.
     */
    private void loadKeyboardPanel() {
        bottomPanel.setVisibility(View.GONE);
        // Posted so that getWidth/getHeight are laid out when the keyboard is first sized; the tab
        // and mode are re-checked because the user may switch before the runnable runs.
        post(() -> {
            if (gamepadSchemeEditMode || currentTab != TabType.KEYBOARD) {
                return;
            }
            // The keyboard is built once and reused; later visits only show it again with its
            // entry button.
            if (virtualKeyboard != null) {
                virtualKeyboard.show();
                showFullKeyboardAddButton();
                return;
            }
            int width = getWidth();
            int height = getHeight();
            virtualKeyboard = new VirtualKeyboard(this, getContext(), null);
            // 自定义方案编辑器的键盘只承担"添加按钮"，不显示调节控件
            virtualKeyboard.setAdjustmentControlsEnabled(false);
            virtualKeyboard.initKeyboard(width, height);
            virtualKeyboard.setOpacity(80);
            virtualKeyboard.setOnCollapseListener(() -> {
                hideFullKeyboardAddButton();
            });
            virtualKeyboard.setOnKeyClickListener((keyCode, keyLabel) -> {
                addKeyButtonToCenter(keyCode, keyLabel);
            });
            virtualKeyboard.setOnComboKeyConfirmListener((keyCodes, labels) -> {
                addComboKeyButtonToCenter(keyCodes, labels);
            });
            virtualKeyboard.show();
            showFullKeyboardAddButton();
        });
    }

    /**
     * 显示"全键盘"入口按钮，点击后在编辑区添加一个键盘切换按钮。
     */
    private void showFullKeyboardAddButton() {
        // The button is created and added once, but its layout params are recomputed on every show
        // because they depend on the current view size; bringToFront keeps it above the keyboard.
        if (btnFullKeyboard == null) {
            btnFullKeyboard = new Button(getContext());
            btnFullKeyboard.setText("全键盘");
            btnFullKeyboard.setTextColor(Color.WHITE);
            btnFullKeyboard.setTextSize(10f);
            btnFullKeyboard.setAllCaps(false);
            btnFullKeyboard.setMinWidth(0);
            btnFullKeyboard.setMinHeight(0);
            btnFullKeyboard.setPadding(0, 0, 0, 0);
            btnFullKeyboard.setBackground(createKeyboardEntryButtonBackground());
            btnFullKeyboard.setOnClickListener(v -> addKeyboardToggleButtonToCenter());
            addView(btnFullKeyboard);
        }
        btnFullKeyboard.setLayoutParams(createFullKeyboardButtonLayoutParams());
        btnFullKeyboard.setVisibility(View.VISIBLE);
        btnFullKeyboard.bringToFront();
    }

    private void hideFullKeyboardAddButton() {
        if (btnFullKeyboard != null) {
            btnFullKeyboard.setVisibility(View.GONE);
        }
    }

    /**
     * Works out where the keyboard's rows sit, assuming six rows filling 46% of the height, and
     * puts the button one row above the first keyboard row, two button widths in from the right
     * edge.
     */
    private FrameLayout.LayoutParams createFullKeyboardButtonLayoutParams() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        float density = getContext().getResources().getDisplayMetrics().density;
        int margin = dp(10f);
        int horizontalPadding = dp(20f);
        int buttonSpacing = dp(10f);
        int gap = Math.max(dp(4f), 4);
        // Example at density 2 and height 1080: gap 8, keyboard 496, key (496 − 40) / 6 = 76; if
        // keys would be under 22 dp, the key height is raised and the keyboard height recomputed.
        int keyboardHeight = (int) (screenHeight * 0.46f);
        int keyHeight = (keyboardHeight - gap * 5) / 6;
        int minKeyHeight = dp(22f);
        if (keyHeight < minKeyHeight) {
            keyHeight = minKeyHeight;
            keyboardHeight = keyHeight * 6 + gap * 5;
        }
        // 键盘上方剩余空间，用于定位键盘首行的位置
        int freeSpace = Math.max(0,
                screenHeight - (margin + keyHeight + gap + keyboardHeight + margin) - buttonSpacing);
        // Continuing the example: freeSpace = 1080 − 620 − 20 = 440, so keyboardTop = 440 + 20 +
        // 76 + 8 = 544 and topMargin = 544 − 76 − 8 = 460.
        int keyboardTop = freeSpace + margin + keyHeight + gap;
        // One eighteenth of the padded width, at least 42 dp; e.g. width 2340 gives (2340 − 80) /
        // 18 ≈ 126 px and leftMargin 2340 − 126 − 40 − 126 − 12 = 2036.
        int fullKeyboardWidth = Math.max(dp(42f), Math.round((screenWidth - horizontalPadding * 2) / 18f));
        int fullKeyboardHeight = keyHeight;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fullKeyboardWidth, fullKeyboardHeight);
        layoutParams.leftMargin = Math.max(0, screenWidth - fullKeyboardWidth - horizontalPadding - fullKeyboardWidth - (int) (6f * density));
        layoutParams.topMargin = Math.max(0, keyboardTop - keyHeight - gap);
        return layoutParams;
    }

    /**
     * Pressed state comes first because StateListDrawable takes the first matching entry and the
     * empty state set matches everything.
     */
    private StateListDrawable createKeyboardEntryButtonBackground() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createKeyboardEntryButtonShape(Color.argb(240, 68, 68, 68)));
        drawable.addState(new int[]{}, createKeyboardEntryButtonShape(Color.argb(204, 46, 46, 46)));
        return drawable;
    }

    private GradientDrawable createKeyboardEntryButtonShape(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(4f));
        drawable.setStroke(dp(1f), Color.argb(180, 68, 68, 68));
        return drawable;
    }

    /**
     * Rounds dp to the nearest pixel, e.g. 42 dp at density 2.625 gives 110.25 + 0.5, truncated to
     * 110.
     */
    private int dp(float value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Every add follows the same steps: compute the drop point, create the control through the
     * manager, then, only on success, apply the editor opacity, attach the edit listeners, refresh
     * Clear All and vibrate.
     */
    private void addKeyboardToggleButtonToCenter() {
        if (inputControlManager == null) {
            return;
        }
        int[] targetPosition = calculateAddPosition(CUSTOM_BUTTON_SIZE_DP, CUSTOM_BUTTON_SIZE_DP);
        ButtonElementWrapper button = inputControlManager.addKeyboardToggleButtonAtPosition(targetPosition[0], targetPosition[1], CUSTOM_BUTTON_SIZE_DP);
        if (button != null) {
            applyEditorControlOpacity(button);
            attachEditableElementListener(button);
            updateClearAllButtonState();
            performAddHapticFeedback();
        }
    }

    private void addKeyButtonToCenter(int keyCode, String keyLabel) {
        if (inputControlManager == null) {
            return;
        }
        int[] pos = calculateAddPosition(CUSTOM_BUTTON_SIZE_DP, CUSTOM_BUTTON_SIZE_DP);
        int centerX = pos[0];
        int centerY = pos[1];

        ButtonElementWrapper button = inputControlManager.addButtonAtPosition(centerX, centerY,
                CUSTOM_BUTTON_SIZE_DP, keyCode, null, 0, keyLabel);
        if (button != null) {
            applyEditorControlOpacity(button);
            attachEditableElementListener(button);
            updateClearAllButtonState();
            performAddHapticFeedback();
        }
    }

    private void addComboKeyButtonToCenter(List<Integer> keyCodes, List<String> keyLabels) {
        if (inputControlManager == null) {
            return;
        }
        int[] pos = calculateAddPosition(CUSTOM_BUTTON_SIZE_DP, CUSTOM_BUTTON_SIZE_DP);
        int centerX = pos[0];
        int centerY = pos[1];
        // A combo key shows its labels joined with "+", e.g. ["Ctrl","C"] gives "Ctrl+C".
        String displayText = String.join("+", keyLabels);

        ButtonElementWrapper button = inputControlManager.addComboKeyButtonAtPosition(centerX, centerY,
                CUSTOM_BUTTON_SIZE_DP, keyCodes, displayText);
        if (button != null) {
            applyEditorControlOpacity(button);
            attachEditableElementListener(button);
            updateClearAllButtonState();
            performAddHapticFeedback();
        }
    }

    private void loadMousePanel() {
        LayoutInflater.from(getContext()).inflate(R.layout.panel_mouse_buttons, bottomPanel, true);
        bottomPanel.setVisibility(View.VISIBLE);
        setupMouseButtonListeners();
    }

    private void setupMouseButtonListeners() {
        findViewById(R.id.btn_mouse_left)
                .setOnClickListener(v -> addMouseButtonToCenter("left", R.drawable.ic_mouse_left));

        findViewById(R.id.btn_mouse_right)
                .setOnClickListener(v -> addMouseButtonToCenter("right", R.drawable.ic_mouse_right));

        findViewById(R.id.btn_mouse_middle)
                .setOnClickListener(v -> addMouseButtonToCenter("middle", R.drawable.ic_mouse_middle));

        findViewById(R.id.btn_scroll_up)
                .setOnClickListener(v -> addMouseButtonToCenter("scroll_up", R.drawable.ic_mouse_scroll_up));

        findViewById(R.id.btn_scroll_down)
                .setOnClickListener(v -> addMouseButtonToCenter("scroll_down", R.drawable.ic_mouse_scroll_down));
    }

    /**
     * Mouse buttons are added with key code 0, the mouse button name and an icon, and an empty
     * label; showEditDialog later treats them as icon buttons when a center icon is present.
     */
    private void addMouseButtonToCenter(String mouseButtonName, int iconResId) {
        if (inputControlManager == null) {
            return;
        }
        int[] pos = calculateAddPosition(CUSTOM_BUTTON_SIZE_DP, CUSTOM_BUTTON_SIZE_DP);
        int centerX = pos[0];
        int centerY = pos[1];

        ButtonElementWrapper button = inputControlManager.addButtonAtPosition(centerX, centerY,
                CUSTOM_BUTTON_SIZE_DP, 0, mouseButtonName, iconResId, "");
        if (button != null) {
            applyEditorControlOpacity(button);
            attachEditableElementListener(button);
            updateClearAllButtonState();
            performAddHapticFeedback();
        }
    }

    private void loadGamepadPanel() {
        LayoutInflater.from(getContext()).inflate(R.layout.panel_gamepad_add, bottomPanel, true);
        bottomPanel.setVisibility(View.VISIBLE);
        setupGamepadPanelViews();
        setupGamepadButtonListeners();
    }

    private void setupGamepadPanelViews() {
        GamepadJoystickView leftStick = findViewById(R.id.btn_gamepad_left_stick);
        if (leftStick != null) {
            leftStick.setPreviewOnly(true);
            leftStick.setStickSide("left");
        }

        GamepadJoystickView rightStick = findViewById(R.id.btn_gamepad_right_stick);
        if (rightStick != null) {
            rightStick.setPreviewOnly(true);
            rightStick.setStickSide("right");
        }
    }

    private void setupGamepadButtonListeners() {
        View addAllButton = findViewById(R.id.btn_gamepad_add_all);
        if (addAllButton != null) {
            addAllButton.setOnClickListener(v -> addFullGamepadAndCollapse());
        }
    }

    /**
     * Adds every item of the preview gamepad layout at its computed center, then collapses the
     * panel so the result can be seen; Clear All and the vibration run once for the whole set.
     */
    private void addFullGamepadAndCollapse() {
        if (inputControlManager == null) {
            return;
        }
        GamepadPanelLayout.Spec layout = GamepadPanelLayout.loadPreview(getContext());
        for (GamepadPanelLayout.Item item : layout.items) {
            addGamepadItemAtLayout(layout, item);
        }
        updateClearAllButtonState();
        performAddHapticFeedback();
        collapseCurrentPanel();
    }

    /**
     * Item kinds without a case leave wrapper null; both following calls ignore null, so such
     * items are skipped.
     */
    private void addGamepadItemAtLayout(GamepadPanelLayout.Spec layout, GamepadPanelLayout.Item item) {
        int[] pos = GamepadPanelLayout.calculateCenter(getContext(), contentContainer, layout, item);
        InputElementWrapper wrapper = null;
        switch (item.kind) {
            case GamepadPanelLayout.KIND_BUTTON: // 按钮
                wrapper = inputControlManager.addGamepadButtonAtPosition(pos[0], pos[1],
                        item.widthDp, item.heightDp, item.buttonFlag,
                        item.normalIconResId, item.pressedIconResId);
                break;
            case GamepadPanelLayout.KIND_TRIGGER: // 扳机
                wrapper = inputControlManager.addGamepadTriggerAtPosition(pos[0], pos[1],
                        item.widthDp, item.heightDp, item.triggerSide,
                        item.normalIconResId, item.pressedIconResId);
                break;
            case GamepadPanelLayout.KIND_JOYSTICK: // 摇杆
                wrapper = inputControlManager.addGamepadJoystickAtPosition(pos[0], pos[1],
                        item.widthDp, item.stickSide);
                break;
            case GamepadPanelLayout.KIND_DPAD: // 方向键
                wrapper = inputControlManager.addGamepadDpadAtPosition(pos[0], pos[1], item.widthDp);
                break;
            default:
                break;
        }
        applyEditorControlOpacity(wrapper);
        attachGamepadElementListener(wrapper);
    }

    private void attachGamepadElementListener(InputElementWrapper wrapper) {
        attachEditableElementListener(wrapper);
    }

    private void loadDirectionPanel() {
        LayoutInflater.from(getContext()).inflate(R.layout.panel_direction, bottomPanel, true);
        bottomPanel.setVisibility(View.VISIBLE);
        setupDirectionButtonListeners();
    }

    private void setupDirectionButtonListeners() {
        findViewById(R.id.btn_joystick_plain).setOnClickListener(v -> addJoystickToCenter(false));

        findViewById(R.id.btn_joystick_wasd).setOnClickListener(v -> addJoystickToCenter(true));
    }

    /**
     * A joystick is three button widths across, 126 dp; isWASD selects the WASD variant over the
     * plain one.
     */
    private void addJoystickToCenter(boolean isWASD) {
        if (inputControlManager == null) {
            return;
        }
        int sizeDp = 42 * 3;
        int[] pos = calculateAddPosition(sizeDp, sizeDp);
        int centerX = pos[0];
        int centerY = pos[1];

        JoystickElementWrapper joystick = inputControlManager.addJoystickAtPosition(centerX, centerY, sizeDp, isWASD);
        if (joystick != null) {
            applyEditorControlOpacity(joystick);
            attachEditableElementListener(joystick);
            updateClearAllButtonState();
            performAddHapticFeedback();
        }
    }

    /**
     * Returns a drop point that is horizontally centered and placed just under the title bar,
     * clamped to the container, with sizes falling back to this view and then the display before
     * layout.
     */
    private int[] calculateAddPosition(int widthDp, int heightDp) {
        int widthPx = dp(widthDp);
        int heightPx = dp(heightDp);
        int containerWidth = contentContainer.getWidth() > 0 ? contentContainer.getWidth() : getWidth();
        if (containerWidth <= 0) {
            containerWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        int containerHeight = contentContainer.getHeight() > 0 ? contentContainer.getHeight() : getHeight();
        if (containerHeight <= 0) {
            containerHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        }
        int titleBarHeight = resolveTitleBarHeight();
        int maxX = Math.max(0, containerWidth - widthPx);
        int maxY = Math.max(0, containerHeight - heightPx);
        // Example: density 2, 42 dp gives 84 px; width 1080 gives maxX 996 and x = 498 + 42 = 540;
        // title 116 px plus 20 gives y = 136 + 42 = 178.
        return new int[]{
                Math.max(0, Math.min(maxX / 2, maxX)) + widthPx / 2,
                Math.max(0, Math.min(titleBarHeight + dp(10f), maxY)) + heightPx / 2
        };
    }

    /**
     * Uses a 35 ms one-shot vibration (the long form before API 26); without a vibrator it falls
     * back to the view's virtual-key haptic.
     */
    private void performAddHapticFeedback() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            View feedbackView = contentContainer != null ? contentContainer : this;
            feedbackView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(35);
        }
    }

    private int getTitleBarHeight() {
        View titleBar = findViewById(R.id.title_bar);
        if (titleBar != null && titleBar.getHeight() > 0) {
            return titleBar.getHeight();
        }
        return dp(58f);
    }

    private void hideBottomPanel() {
        bottomPanel.setVisibility(View.GONE);
    }

    /**
     * Each non-null bridge creates a new manager bound to contentContainer; a null bridge keeps
     * any existing manager.
     */
    public void setInputBridge(GamePadInputBridge bridge) {
        this.inputBridge = bridge;
        if (bridge != null) {
            this.inputControlManager = new InputControlManager(getContext(), contentContainer, this.inputBridge);
        }
    }

    /**
     * Switches to editing a gamepad scheme: hides tabs and Close, shows the editable title and
     * Cancel, renames Complete to Save, and closes every add panel. It should run before setScheme
     * so the gamepad opacity preference is the one read.
     */
    public void enableGamepadSchemeEditMode(String schemeName) {
        gamepadSchemeEditMode = true;
        currentTab = TabType.PREVIEW;
        isPanelCollapsed = true;
        titleBarCollapsedByUser = false;
        titleBarAutoCollapsed = false;
        enableFullScreenContentForEditor();
        if (btnClose != null) {
            btnClose.setVisibility(View.GONE);
        }
        if (tabContainer != null) {
            tabContainer.setVisibility(View.GONE);
        }
        if (schemeEditorTitleContainer != null) {
            schemeEditorTitleContainer.setVisibility(View.VISIBLE);
        }
        expandSchemeTitleEditTouchArea();
        setSchemeTitleText(schemeName);
        exitSchemeTitleEdit(false);
        setTitleBarHeight(dp(40f));
        if (btnCollapsePanel != null) {
            btnCollapsePanel.setVisibility(View.GONE);
        }
        if (btnClearAll != null) {
            btnClearAll.setVisibility(View.GONE);
        }
        if (btnCancel != null) {
            btnCancel.setVisibility(View.VISIBLE);
        }
        if (btnComplete != null) {
            btnComplete.setText("保存");
        }
        if (btnTitleBarToggle != null) {
            btnTitleBarToggle.setVisibility(View.VISIBLE);
        }
        if (titleBarDivider != null) {
            titleBarDivider.setVisibility(View.VISIBLE);
        }
        hideBottomPanel();
        updateGamepadDimLayer(false);
        hideFullKeyboardAddButton();
        if (virtualKeyboard != null) {
            virtualKeyboard.hide();
        }
        bringEditorChromeToFront();
        // Posted so the title bar is reset to fully expanded, without animation, after the new 40
        // dp height has been laid out.
        post(() -> setEditorTitleBarCollapsed(false, false));
    }

    /**
     * Pins the content top to the parent instead of below the title bar, so controls use the full
     * screen and the title bar floats above them.
     */
    private void enableFullScreenContentForEditor() {
        if (contentContainer == null) {
            return;
        }
        ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
        if (params instanceof androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
            androidx.constraintlayout.widget.ConstraintLayout.LayoutParams layoutParams =
                    (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) params;
            layoutParams.topToTop = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToBottom = androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.UNSET;
            contentContainer.setLayoutParams(layoutParams);
        }
    }

    private void showEditorTitleBarToggle() {
        if (btnTitleBarToggle != null) {
            btnTitleBarToggle.setVisibility(View.VISIBLE);
        }
        if (titleBarDivider != null) {
            titleBarDivider.setVisibility(View.VISIBLE);
        }
        bringEditorChromeToFront();
    }

    /**
     * Records a user choice, which also cancels any pending drag auto-expand.
     */
    private void toggleEditorTitleBar() {
        titleBarCollapsedByUser = !isTitleBarCollapsed;
        titleBarAutoCollapsed = false;
        setEditorTitleBarCollapsed(titleBarCollapsedByUser, true);
    }

    /**
     * Collapses only an expanded bar the user has not collapsed; returning true tells the drag
     * listener it owns the later re-expand.
     */
    private boolean collapseEditorTitleBarForDrag() {
        if (titleBarCollapsedByUser || isTitleBarCollapsed) {
            return false;
        }
        titleBarAutoCollapsed = true;
        setEditorTitleBarCollapsed(true, true);
        return true;
    }

    /**
     * Expands only a bar that a drag collapsed, so a user's collapse stays in place.
     */
    private void expandEditorTitleBarAfterDrag() {
        if (titleBarCollapsedByUser || !titleBarAutoCollapsed) {
            return;
        }
        titleBarAutoCollapsed = false;
        setEditorTitleBarCollapsed(false, true);
    }

    private void resetEditorTitleBarDragState() {
        editorTitleBarDragListener.reset();
    }

    /**
     * Slides the title bar and divider up by the bar's height and fades them out. The toggle
     * button moves the same distance but keeps its alpha, so it remains tappable to expand again.
     */
    private void setEditorTitleBarCollapsed(boolean collapsed, boolean animated) {
        if (titleBar == null || btnTitleBarToggle == null) {
            return;
        }
        isTitleBarCollapsed = collapsed;
        btnTitleBarToggle.setVisibility(View.VISIBLE);
        if (titleBarDivider != null) {
            titleBarDivider.setVisibility(View.VISIBLE);
        }
        btnTitleBarToggle.setImageResource(collapsed
                ? R.drawable.custom_editor_title_expand
                : R.drawable.custom_editor_title_collapse);

        float targetTranslation = collapsed ? -resolveTitleBarHeight() : 0f;
        float targetAlpha = collapsed ? 0f : 1f;
        titleBar.setVisibility(View.VISIBLE);
        bringEditorChromeToFront();
        // Running animations are cancelled first so a half-finished opposite animation cannot
        // overwrite the new target.
        titleBar.animate().cancel();
        if (titleBarDivider != null) {
            titleBarDivider.animate().cancel();
        }
        btnTitleBarToggle.animate().cancel();

        if (animated) {
            titleBar.animate()
                    .translationY(targetTranslation)
                    .alpha(targetAlpha)
                    .setDuration(TITLE_BAR_ANIM_DURATION_MS)
                    .start();
            if (titleBarDivider != null) {
                titleBarDivider.animate()
                        .translationY(targetTranslation)
                        .alpha(targetAlpha)
                        .setDuration(TITLE_BAR_ANIM_DURATION_MS)
                        .start();
            }
            btnTitleBarToggle.animate()
                    .translationY(targetTranslation)
                    .setDuration(TITLE_BAR_ANIM_DURATION_MS)
                    .start();
            return;
        }
        titleBar.setTranslationY(targetTranslation);
        titleBar.setAlpha(targetAlpha);
        if (titleBarDivider != null) {
            titleBarDivider.setTranslationY(targetTranslation);
            titleBarDivider.setAlpha(targetAlpha);
        }
        btnTitleBarToggle.setTranslationY(targetTranslation);
    }

    /**
     * Uses the measured height when available; before layout it uses 40 dp in gamepad scheme mode
     * and 58 dp otherwise.
     */
    private int resolveTitleBarHeight() {
        if (titleBar != null && titleBar.getHeight() > 0) {
            return titleBar.getHeight();
        }
        return dp(gamepadSchemeEditMode ? 40f : 58f);
    }

    private void setTitleBarHeight(int heightPx) {
        if (titleBar == null) {
            return;
        }
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        if (params != null && params.height != heightPx) {
            params.height = heightPx;
            titleBar.setLayoutParams(params);
        }
    }

    /**
     * Null becomes an empty title, and the cursor is moved to the end of the text.
     */
    private void setSchemeTitleText(String schemeName) {
        if (etSchemeEditorTitle == null) {
            return;
        }
        etSchemeEditorTitle.setText(schemeName == null ? "" : schemeName);
        etSchemeEditorTitle.setSelection(etSchemeEditorTitle.getText().length());
    }

    /**
     * Enables the field, records whether the keyboard is already open, starts the IME poll,
     * focuses the field, simulates a tap after 60 ms and then asks for the keyboard several times.
     */
    private void startSchemeTitleEdit() {
        if (etSchemeEditorTitle == null) {
            return;
        }
        setSchemeTitleEditingEnabled(true);
        schemeTitleKeyboardVisible = isSoftKeyboardVisible();
        scheduleSchemeTitleImeCheck();
        etSchemeEditorTitle.requestFocusFromTouch();
        etSchemeEditorTitle.requestFocus();
        etSchemeEditorTitle.setSelection(etSchemeEditorTitle.getText().length());
        etSchemeEditorTitle.postDelayed(this::performSchemeTitleInputTap, 60);
        showSchemeTitleKeyboardWithRetry();
    }

    /**
     * When disabled the field cannot take focus, clicks or long presses and shows no cursor, so it
     * acts as a plain label.
     */
    private void setSchemeTitleEditingEnabled(boolean enabled) {
        if (etSchemeEditorTitle == null) {
            return;
        }
        etSchemeEditorTitle.setFocusable(enabled);
        etSchemeEditorTitle.setFocusableInTouchMode(enabled);
        etSchemeEditorTitle.setClickable(enabled);
        etSchemeEditorTitle.setLongClickable(enabled);
        etSchemeEditorTitle.setCursorVisible(enabled);
        if (!enabled) {
            etSchemeEditorTitle.clearFocus();
        }
    }

    /**
     * Three soft requests at 80, 220 and 420 ms, then one forced request at 650 ms that runs only
     * if the keyboard is still closed.
     */
    private void showSchemeTitleKeyboardWithRetry() {
        if (etSchemeEditorTitle == null) {
            return;
        }
        etSchemeEditorTitle.postDelayed(this::showSchemeTitleKeyboardOnce, 80);
        etSchemeEditorTitle.postDelayed(this::showSchemeTitleKeyboardOnce, 220);
        etSchemeEditorTitle.postDelayed(this::showSchemeTitleKeyboardOnce, 420);
        etSchemeEditorTitle.postDelayed(this::showSchemeTitleKeyboardForcedOnce, 650);
    }

    /**
     * Each attempt does nothing once focus is lost; it restarts the input connection and asks both
     * the insets controller (API 30+) and the InputMethodManager.
     */
    private void showSchemeTitleKeyboardOnce() {
        if (etSchemeEditorTitle == null || !etSchemeEditorTitle.hasFocus()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.restartInput(etSchemeEditorTitle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && etSchemeEditorTitle.getWindowInsetsController() != null) {
            etSchemeEditorTitle.getWindowInsetsController().show(WindowInsets.Type.ime());
        }
        imm.showSoftInput(etSchemeEditorTitle, InputMethodManager.SHOW_IMPLICIT);
    }

    private void showSchemeTitleKeyboardForcedOnce() {
        if (etSchemeEditorTitle == null || !etSchemeEditorTitle.hasFocus() || isSoftKeyboardVisible()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.restartInput(etSchemeEditorTitle);
        imm.showSoftInput(etSchemeEditorTitle, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Sends a synthetic down/up pair near the right edge, half-way down the field; the events come
     * from MotionEvent's pool and are recycled afterwards.
     */
    private void performSchemeTitleInputTap() {
        if (etSchemeEditorTitle == null || !etSchemeEditorTitle.hasFocus()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        float x = Math.max(1f, etSchemeEditorTitle.getWidth() - 1f);
        float y = Math.max(1f, etSchemeEditorTitle.getHeight() / 2f);
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0);
        etSchemeEditorTitle.dispatchTouchEvent(down);
        etSchemeEditorTitle.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Registered once; it checks keyboard visibility on every layout pass and is removed in
     * onDetachedFromWindow.
     */
    private void setupSchemeTitleKeyboardWatcher() {
        if (schemeTitleKeyboardLayoutListener != null) {
            return;
        }
        schemeTitleKeyboardLayoutListener = () -> handleSchemeTitleKeyboardVisibility(isSoftKeyboardVisible());
        getViewTreeObserver().addOnGlobalLayoutListener(schemeTitleKeyboardLayoutListener);
    }

    /**
     * Uses IME insets on API 30+; otherwise, or if those report hidden, treats a covered band
     * larger than 15% of the root height as the keyboard.
     */
    private boolean isSoftKeyboardVisible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                return true;
            }
        }
        Rect displayFrame = new Rect();
        getWindowVisibleDisplayFrame(displayFrame);
        View rootView = getRootView();
        int rootViewHeight = rootView != null ? rootView.getHeight() : getHeight();
        if (rootViewHeight <= 0) {
            return false;
        }
        // Example: root 1080 with a visible bottom of 700 gives 380 px, above 162 px, so the
        // keyboard counts as visible.
        int keyboardHeight = rootViewHeight - displayFrame.bottom;
        return keyboardHeight > rootViewHeight * 0.15f;
    }

    /**
     * Editing ends only when the keyboard goes from seen-open to closed while the field still has
     * focus, so the pause before the keyboard first appears does not end it.
     */
    private void handleSchemeTitleKeyboardVisibility(boolean keyboardVisible) {
        if (keyboardVisible) {
            schemeTitleKeyboardVisible = true;
            return;
        }
        if (schemeTitleKeyboardVisible
                && etSchemeEditorTitle != null
                && etSchemeEditorTitle.hasFocus()) {
            exitSchemeTitleEdit(false);
        }
        schemeTitleKeyboardVisible = false;
    }

    private void scheduleSchemeTitleImeCheck() {
        if (schemeTitleImeCheckScheduled) {
            return;
        }
        schemeTitleImeCheckScheduled = true;
        postDelayed(schemeTitleImeCheckRunnable, SCHEME_TITLE_IME_CHECK_INTERVAL_MS);
    }

    private void expandSchemeTitleEditTouchArea() {
        if (schemeEditorTitleContainer == null || ivSchemeEditorTitleEdit == null) {
            return;
        }
        // Posted so the icon's hit rectangle is measured after layout; it is grown by 24 dp on
        // each side and handed to the container as a TouchDelegate.
        schemeEditorTitleContainer.post(() -> {
            Rect editRect = new Rect();
            ivSchemeEditorTitleEdit.getHitRect(editRect);
            int extra = -dp(24f);
            editRect.inset(extra, extra);
            schemeEditorTitleContainer.setTouchDelegate(new TouchDelegate(editRect, ivSchemeEditorTitleEdit));
        });
    }

    /**
     * Trims the text; an empty result keeps the scheme's previous name, or "" when it had none.
     * Nothing happens without a scheme.
     */
    private void commitSchemeTitleEdit(boolean hideKeyboard) {
        if (etSchemeEditorTitle == null || currentScheme == null) {
            return;
        }
        String title = etSchemeEditorTitle.getText().toString().trim();
        if (title.isEmpty()) {
            title = currentScheme.getSchemeName() != null ? currentScheme.getSchemeName() : "";
        }
        currentScheme.setSchemeName(title);
        setSchemeTitleText(title);
        exitSchemeTitleEdit(hideKeyboard);
    }

    /**
     * Stops the IME poll and resets the seen-keyboard flag before making the field read-only
     * again; the keyboard is hidden only on request.
     */
    private void exitSchemeTitleEdit(boolean hideKeyboard) {
        if (etSchemeEditorTitle == null) {
            return;
        }
        removeCallbacks(schemeTitleImeCheckRunnable);
        schemeTitleImeCheckScheduled = false;
        schemeTitleKeyboardVisible = false;
        setSchemeTitleEditingEnabled(false);
        if (hideKeyboard) {
            hideSchemeTitleKeyboard();
        }
    }

    private void hideSchemeTitleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindowInsetsController() != null) {
            getWindowInsetsController().hide(WindowInsets.Type.ime());
        }
    }

    /**
     * Called after layout changes so the title bar, divider and toggle stay drawn above the
     * full-screen content.
     */
    private void bringEditorChromeToFront() {
        if (titleBar != null) {
            titleBar.bringToFront();
        }
        if (titleBarDivider != null) {
            titleBarDivider.bringToFront();
        }
        if (btnTitleBarToggle != null) {
            btnTitleBarToggle.bringToFront();
        }
    }

    /**
     * The title is set at once, but the elements are loaded in a post on contentContainer so the
     * manager places them after layout; with no manager or scheme only the Clear All state is
     * refreshed.
     */
    public void setScheme(CustomScheme scheme) {
        currentScheme = scheme;
        if (currentScheme != null) {
            setSchemeTitleText(currentScheme.getSchemeName());
        }
        // Read here from preferences: the gamepad value in gamepad scheme mode, the mouse value
        // otherwise.
        editorControlOpacityPercent = resolveEditorControlOpacityPercent();
        dpadGroupDragListeners.clear();
        contentContainer.post(() -> {
            if (inputControlManager != null && currentScheme != null) {
                inputControlManager.loadSchemeForEditing(currentScheme);
                inputControlManager.applyEditingControlOpacityPercent(editorControlOpacityPercent);
                setupElementClickListeners();
            }
            updateClearAllButtonState();
        });
    }

    private int resolveEditorControlOpacityPercent() {
        AppPreferences appPreferences = new AppPreferences(getContext());
        return gamepadSchemeEditMode
                ? appPreferences.getGamepadButtonOpacityPercent()
                : appPreferences.getMouseButtonOpacityPercent();
    }

    /**
     * Maps the percent to 0–1, e.g. 50 gives 0.5; null wrappers are ignored.
     */
    private void applyEditorControlOpacity(InputElementWrapper wrapper) {
        if (wrapper != null) {
            wrapper.setAlpha(editorControlOpacityPercent / 100f);
        }
    }

    /**
     * Walks every element in the InputModeManager singleton, which includes those just loaded by
     * loadSchemeForEditing.
     */
    private void setupElementClickListeners() {
        for (InputElementWrapper element : InputModeManager.getInstance().getElements()) {
            attachEditableElementListener(element);
        }
    }

    /**
     * Used by every add path and by loading, so each control gets the same click and drag
     * behavior.
     */
    private void attachEditableElementListener(InputElementWrapper element) {
        if (element == null) {
            return;
        }
        // 点击弹出编辑对话框；拖动时自动收起标题栏，方向键按钮额外支持整组拖动
        element.setOnElementClickListener(this::showEditDialog);
        element.addDragTouchListener(editorTitleBarDragListener);
        attachDpadGroupDragListenerIfNeeded(element);
    }

    /**
     * Only d-pad direction buttons get a group listener, and the identity map keeps it from being
     * added twice to the same wrapper.
     */
    private void attachDpadGroupDragListenerIfNeeded(InputElementWrapper element) {
        if (!isDpadButtonWrapper(element) || dpadGroupDragListeners.containsKey(element)) {
            return;
        }
        DpadGroupDragListener listener = new DpadGroupDragListener(element);
        dpadGroupDragListeners.put(element, listener);
        element.addDragTouchListener(listener);
    }

    /**
     * Removes the group listener before a wrapper is deleted so the map does not keep the deleted
     * wrapper.
     */
    private void detachDpadGroupDragListener(InputElementWrapper element) {
        DragTouchListener listener = dpadGroupDragListeners.remove(element);
        if (listener != null) {
            element.removeDragTouchListener(listener);
        }
    }

    /**
     * A wrapper counts as a d-pad button only when it is a gamepad button control whose flag is
     * up, down, left or right.
     */
    private boolean isDpadButtonWrapper(InputElementWrapper element) {
        if (!(element instanceof GamepadButtonElementWrapper)) {
            return false;
        }
        GamepadButtonElementWrapper buttonWrapper = (GamepadButtonElementWrapper) element;
        return buttonWrapper.isButtonControl() && isDpadButtonFlag(buttonWrapper.getButtonFlag());
    }

    /**
     * Candidates must share the source's parent view; from them the nearest button of each other
     * direction is chosen.
     */
    private List<InputElementWrapper> collectDpadButtonWrappers(InputElementWrapper sourceElement) {
        List<InputElementWrapper> wrappers = new ArrayList<>();
        for (InputElementWrapper element : InputModeManager.getInstance().getElements()) {
            if (isDpadButtonWrapper(element) && isSameElementParent(sourceElement, element)) {
                wrappers.add(element);
            }
        }
        return collectNearestCompleteDpadGroup(sourceElement, wrappers);
    }

    private boolean isSameElementParent(InputElementWrapper first, InputElementWrapper second) {
        return first != null
                && second != null
                && first.getView() != null
                && second.getView() != null
                && first.getView().getParent() == second.getView().getParent();
    }

    /**
     * Returns the source plus at most one nearest button for each of the other three directions; a
     * non-d-pad source gives an empty list.
     */
    private List<InputElementWrapper> collectNearestCompleteDpadGroup(InputElementWrapper sourceElement,
                                                                     List<InputElementWrapper> wrappers) {
        List<InputElementWrapper> group = new ArrayList<>();
        if (!isDpadButtonWrapper(sourceElement)) {
            return group;
        }
        group.add(sourceElement);
        short sourceFlag = ((GamepadButtonElementWrapper) sourceElement).getButtonFlag();
        // These flags are the ones hasCompleteDpadGroup reads as up, down, left and right.
        short[] directionFlags = new short[]{GamepadInputConstants.BUTTON_UP, GamepadInputConstants.BUTTON_DOWN,
                GamepadInputConstants.BUTTON_LEFT, GamepadInputConstants.BUTTON_RIGHT};
        for (short flag : directionFlags) {
            if (flag == sourceFlag) {
                continue;
            }
            InputElementWrapper nearest = findNearestDpadButton(sourceElement, wrappers, flag);
            if (nearest != null) {
                group.add(nearest);
            }
        }
        return group;
    }

    /**
     * Linear search by squared center distance; if two are equally near, the first in list order
     * wins. Returns null when no button has that flag.
     */
    private InputElementWrapper findNearestDpadButton(InputElementWrapper sourceElement,
                                                      List<InputElementWrapper> wrappers,
                                                      short direction) {
        InputElementWrapper nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (InputElementWrapper wrapper : wrappers) {
            if (!(wrapper instanceof GamepadButtonElementWrapper)
                    || ((GamepadButtonElementWrapper) wrapper).getButtonFlag() != direction) {
                continue;
            }
            long distance = squaredCenterDistance(sourceElement, wrapper);
            if (distance < nearestDistance) {
                nearest = wrapper;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Computed in long so that squaring large pixel differences cannot overflow int; the square
     * root is never needed, since only the order matters.
     */
    private long squaredCenterDistance(InputElementWrapper first, InputElementWrapper second) {
        long firstCenterX = first.getLeftMargin() + first.getElementWidth() / 2L;
        long firstCenterY = first.getTopMargin() + first.getElementHeight() / 2L;
        long secondCenterX = second.getLeftMargin() + second.getElementWidth() / 2L;
        long secondCenterY = second.getTopMargin() + second.getElementHeight() / 2L;
        long dx = firstCenterX - secondCenterX;
        long dy = firstCenterY - secondCenterY;
        return dx * dx + dy * dy;
    }

    /**
     * True only when all four directions appear in the group; extra duplicates do not matter.
     */
    private boolean hasCompleteDpadGroup(List<InputElementWrapper> group) {
        boolean hasUp = false;
        boolean hasRight = false;
        boolean hasDown = false;
        boolean hasLeft = false;
        for (InputElementWrapper wrapper : group) {
            short flag = ((GamepadButtonElementWrapper) wrapper).getButtonFlag();
            hasUp |= flag == GamepadInputConstants.BUTTON_UP;
            hasRight |= flag == GamepadInputConstants.BUTTON_RIGHT;
            hasDown |= flag == GamepadInputConstants.BUTTON_DOWN;
            hasLeft |= flag == GamepadInputConstants.BUTTON_LEFT;
        }
        return hasUp && hasRight && hasDown && hasLeft;
    }

    /**
     * Chooses the dialog type from the wrapper class; a ButtonElementWrapper is an icon button
     * only when its button has a center icon, otherwise a label button with its center text.
     */
    private void showEditDialog(InputElementWrapper wrapper) {
        // Zeroes the shared drag counter and collapse flag before the dialog opens, so the next
        // drag starts from a clean count.
        resetEditorTitleBarDragState();

        ButtonEditDialog.ButtonType type;
        String label = "";
        int iconResId = 0;

        if (wrapper instanceof JoystickElementWrapper || wrapper instanceof GamepadJoystickElementWrapper) {
            type = ButtonEditDialog.ButtonType.JOYSTICK;
        } else if (wrapper instanceof GamepadDpadElementWrapper) {
            type = ButtonEditDialog.ButtonType.DPAD;
            iconResId = ((GamepadDpadElementWrapper) wrapper).getNormalIconResId();
        } else if (wrapper instanceof GamepadButtonElementWrapper) {
            type = ButtonEditDialog.ButtonType.ICON_BUTTON;
            iconResId = ((GamepadButtonElementWrapper) wrapper).getNormalIconResId();
        } else if (wrapper instanceof ButtonElementWrapper) {
            ButtonElementWrapper buttonWrapper = (ButtonElementWrapper) wrapper;
            com.telvatra.virtualtouch.input.ConcentricCircleButton button = buttonWrapper.getButton();
            if (button != null && button.getCenterIcon() != null) {
                type = ButtonEditDialog.ButtonType.ICON_BUTTON;
                iconResId = getIconResId(wrapper);
            } else {
                type = ButtonEditDialog.ButtonType.LABEL_BUTTON;
                label = getLabel(wrapper);
            }
        } else {
            type = ButtonEditDialog.ButtonType.LABEL_BUTTON;
        }

        // The current width in dp and alpha are turned into the dialog's percentages;
        // originallyCustomized records whether the config already carried an alpha override.
        InputConfiguration configuration = wrapper.getConfiguration();
        int currentSizeDp = configuration.getWidth();
        float currentAlpha = wrapper.getAlpha();
        int currentSizePercent = ButtonEditDialog.calculateSizePercent(type, currentSizeDp);
        int currentAlphaPercent = ButtonEditDialog.calculateAlphaPercent(currentAlpha);
        boolean originallyCustomized = InputControlManager.isAlphaCustomized(configuration);

        ButtonEditDialog dialog = new ButtonEditDialog(getContext(), type, label, iconResId, currentSizePercent, currentAlphaPercent);
        ButtonEditDialog.ButtonType editType = type;
        dialog.setOnButtonEditListener(new ButtonEditDialog.OnButtonEditListener() {
            @Override
            public void onDelete() {
                detachDpadGroupDragListener(wrapper);
                InputModeManager.getInstance().deleteElement(wrapper);
                if (inputControlManager != null) {
                    inputControlManager.removeElement(wrapper);
                }
                updateClearAllButtonState();
            }

            @Override
            public void onConfirm(int sizePercent, int alphaPercent) {
                // A per-control alpha counts as customized if it already was or the user changed
                // it, e.g. opening at 50 and confirming 50 on an uncustomized control leaves the
                // flag unset.
                boolean alphaCustomized = originallyCustomized || alphaPercent != currentAlphaPercent;
                applySettingsToElement(wrapper, editType, sizePercent, alphaPercent, alphaCustomized);
            }

            // Applies to every control of the same kind; gamepad-wide opacity is also reported to
            // the host in gamepad scheme mode.
            @Override
            public void onApplyGlobal(ButtonEditDialog.ButtonType buttonType, int sizePercent, int alphaPercent) {
                applySettingsToAllOfType(wrapper, buttonType, sizePercent, alphaPercent);
                if (gamepadSchemeEditMode && isGamepadWrapper(wrapper)) {
                    notifyGlobalOpacityApplied(true, alphaPercent);
                }
            }
        });
        dialog.show();
    }

    /**
     * Writes a square size and the alpha into the configuration, then applies the same values to
     * the live view so it updates without reloading.
     */
    private void applySettingsToElement(InputElementWrapper wrapper, ButtonEditDialog.ButtonType type,
                                        int sizePercent, int alphaPercent, boolean alphaCustomized) {
        int targetSizeDp = ButtonEditDialog.calculateSizeDp(type, sizePercent);
        float targetAlpha = ButtonEditDialog.calculateAlpha(alphaPercent);

        InputConfiguration configuration = wrapper.getConfiguration();
        configuration.setWidth(targetSizeDp);
        configuration.setHeight(targetSizeDp);
        configuration.setProperty("alpha", targetAlpha);
        if (alphaCustomized) {
            configuration.setProperty("alphaCustomized", true);
        }

        // E.g. 60 dp at density 2.75 rounds to 165 px on each side.
        int targetSizePx = Math.round(targetSizeDp * getContext().getResources().getDisplayMetrics().density);
        View view = wrapper.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = targetSizePx;
        params.height = targetSizePx;
        view.setLayoutParams(params);

        wrapper.setAlpha(targetAlpha);
    }

    /**
     * A gamepad target applies only alpha, to every gamepad control, and sizes stay unchanged;
     * other targets apply size and alpha to controls that isSameGlobalEditTarget matches.
     */
    private void applySettingsToAllOfType(InputElementWrapper targetElement, ButtonEditDialog.ButtonType type,
                                          int sizePercent, int alphaPercent) {
        List<InputElementWrapper> elements = InputModeManager.getInstance().getElements();
        boolean gamepadWrapper = isGamepadWrapper(targetElement);
        for (InputElementWrapper element : elements) {
            if (gamepadWrapper) {
                if (isGamepadWrapper(element)) {
                    applyAlphaToElement(element, alphaPercent, true);
                }
                continue;
            }

            if (isSameGlobalEditTarget(targetElement, element, type)) {
                applySettingsToElement(element, type, sizePercent, alphaPercent, true);
            }
        }
    }

    /**
     * Alpha-only variant of applySettingsToElement, used for gamepad-wide opacity.
     */
    private void applyAlphaToElement(InputElementWrapper element, int alphaPercent, boolean alphaCustomized) {
        float targetAlpha = ButtonEditDialog.calculateAlpha(alphaPercent);
        InputConfiguration configuration = element.getConfiguration();
        configuration.setProperty("alpha", targetAlpha);
        if (alphaCustomized) {
            configuration.setProperty("alphaCustomized", true);
        }
        element.setAlpha(targetAlpha);
    }

    /**
     * Clamps to 0–100 and keeps the value so controls added later use the new opacity.
     */
    private void notifyGlobalOpacityApplied(boolean gamepadMode, int opacityPercent) {
        editorControlOpacityPercent = Math.max(0, Math.min(opacityPercent, 100));
        if (actionListener != null) {
            actionListener.onGlobalOpacityApplied(gamepadMode, editorControlOpacityPercent);
        }
    }

    /**
     * Gamepad targets match controls of their own wrapper class; other targets match non-gamepad
     * controls that map to the same dialog type.
     */
    private boolean isSameGlobalEditTarget(InputElementWrapper targetElement, InputElementWrapper element,
                                           ButtonEditDialog.ButtonType type) {
        if (targetElement instanceof GamepadButtonElementWrapper) {
            return element instanceof GamepadButtonElementWrapper;
        }
        if (targetElement instanceof GamepadJoystickElementWrapper) {
            return element instanceof GamepadJoystickElementWrapper;
        }
        if (targetElement instanceof GamepadDpadElementWrapper) {
            return element instanceof GamepadDpadElementWrapper;
        }
        return !isGamepadWrapper(element) && getButtonType(element) == type;
    }

    private boolean isGamepadWrapper(InputElementWrapper element) {
        return element instanceof GamepadButtonElementWrapper
                || element instanceof GamepadJoystickElementWrapper
                || element instanceof GamepadDpadElementWrapper;
    }

    /**
     * Same type rules as showEditDialog, so global apply groups controls the way the dialog
     * classifies them.
     */
    private ButtonEditDialog.ButtonType getButtonType(InputElementWrapper wrapper) {
        if (wrapper instanceof JoystickElementWrapper || wrapper instanceof GamepadJoystickElementWrapper) {
            return ButtonEditDialog.ButtonType.JOYSTICK;
        }
        if (wrapper instanceof GamepadDpadElementWrapper) {
            return ButtonEditDialog.ButtonType.DPAD;
        }
        if (wrapper instanceof GamepadButtonElementWrapper) {
            return ButtonEditDialog.ButtonType.ICON_BUTTON;
        }
        if (wrapper instanceof ButtonElementWrapper) {
            ButtonElementWrapper buttonWrapper = (ButtonElementWrapper) wrapper;
            com.telvatra.virtualtouch.input.ConcentricCircleButton button = buttonWrapper.getButton();
            if (button != null && button.getCenterIcon() != null) {
                return ButtonEditDialog.ButtonType.ICON_BUTTON;
            }
        }
        return ButtonEditDialog.ButtonType.LABEL_BUTTON;
    }

    private String getLabel(InputElementWrapper wrapper) {
        if (wrapper instanceof ButtonElementWrapper) {
            ButtonElementWrapper buttonWrapper = (ButtonElementWrapper) wrapper;
            com.telvatra.virtualtouch.input.ConcentricCircleButton button = buttonWrapper.getButton();
            if (button != null) {
                return button.getCenterText();
            }
        }
        return "";
    }

    /**
     * Resolves the configuration's "icon" name to a drawable id; a missing name or a non-string
     * value gives 0, as does an unknown name through getIdentifier.
     */
    private int getIconResId(InputElementWrapper wrapper) {
        Object icon = wrapper.getConfiguration().getProperty("icon");
        if (icon instanceof String) {
            String iconName = (String) icon;
            return getContext().getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
        }
        return 0;
    }

    /**
     * Commits the title and replaces the scheme's elements with the manager's current
     * configuration; without a manager or scheme it returns currentScheme unchanged, which may be
     * null.
     */
    public CustomScheme getEditedScheme() {
        if (inputControlManager != null && currentScheme != null) {
            commitSchemeTitleEdit(false);
            currentScheme.setElements(inputControlManager.getCurrentConfiguration());
        }
        return currentScheme;
    }

    public void setOnEditorActionListener(OnEditorActionListener listener) {
        this.actionListener = listener;
    }

    private boolean isDpadButtonFlag(short flag) {
        return flag == GamepadInputConstants.BUTTON_UP || flag == GamepadInputConstants.BUTTON_DOWN
                || flag == GamepadInputConstants.BUTTON_LEFT || flag == GamepadInputConstants.BUTTON_RIGHT;
    }

    /**
     * Moves a full d-pad, source plus its nearest other three directions, as one block while the
     * source button is dragged, keeping each button's offset from the others.
     */
    private final class DpadGroupDragListener implements DragTouchListener {
        private final InputElementWrapper sourceWrapper;
        private final Map<InputElementWrapper, int[]> startBounds = new IdentityHashMap<>();
        private List<InputElementWrapper> activeGroup = new ArrayList<>();
        private boolean active = false;

        DpadGroupDragListener(InputElementWrapper sourceWrapper) {
            this.sourceWrapper = sourceWrapper;
        }

        @Override
        public void onDragStart(float x, float y) {
            activeGroup = collectDpadButtonWrappers(sourceWrapper);
            // Group dragging is active only for a complete four-direction group; otherwise the
            // source moves on its own.
            active = activeGroup.contains(sourceWrapper) && hasCompleteDpadGroup(activeGroup);
            startBounds.clear();
            if (!active) {
                return;
            }
            for (InputElementWrapper wrapper : activeGroup) {
                wrapper.bringToFrontInContainer();
                startBounds.put(wrapper, new int[]{
                        wrapper.getLeftMargin(),
                        wrapper.getTopMargin(),
                        wrapper.getElementWidth(),
                        wrapper.getElementHeight()
                });
            }
        }

        /**
         * Positions come from the start snapshot plus the total delta rather than step by step, so
         * rounding does not build up during a long drag.
         */
        @Override
        public void onDragMove(float totalDx, float totalDy) {
            if (!active) {
                return;
            }
            // Example: starting at x = 100 with a 400 px drag in a 1000 px container whose
            // rightmost member sits at 220 with width 60 is clamped to 1000 − 220 − 60 = 720, so
            // 400 stays.
            int deltaX = clampGroupDelta(Math.round(totalDx), true);
            int deltaY = clampGroupDelta(Math.round(totalDy), false);
            for (InputElementWrapper wrapper : activeGroup) {
                int[] start = startBounds.get(wrapper);
                if (start == null) {
                    continue;
                }
                wrapper.moveTo(start[0] + deltaX, start[1] + deltaY);
            }
        }

        /**
         * Positions are saved only on a normal end; a cancel just drops the snapshot.
         */
        @Override
        public void onDragEnd() {
            if (!active) {
                return;
            }
            for (InputElementWrapper wrapper : activeGroup) {
                wrapper.saveCurrentPosition();
            }
            clear();
        }

        @Override
        public void onDragCancel() {
            clear();
        }

        /**
         * Returns the largest shift that keeps every member inside the container, e.g. left edges
         * 100, 160, 220 limit a leftward drag to −100; with no known container size it is not
         * clamped.
         */
        private int clampGroupDelta(int requestedDelta, boolean horizontal) {
            int containerSize = resolveGroupContainerSize(horizontal);
            if (containerSize <= 0) {
                return requestedDelta;
            }

            int minDelta = Integer.MIN_VALUE;
            int maxDelta = Integer.MAX_VALUE;
            for (int[] bounds : startBounds.values()) {
                int start = horizontal ? bounds[0] : bounds[1];
                int size = horizontal ? bounds[2] : bounds[3];
                minDelta = Math.max(minDelta, -start);
                maxDelta = Math.min(maxDelta, containerSize - start - size);
            }
            return Math.max(minDelta, Math.min(requestedDelta, maxDelta));
        }

        /**
         * Uses the source wrapper's container size and falls back to the content container.
         */
        private int resolveGroupContainerSize(boolean horizontal) {
            int size = horizontal ? sourceWrapper.getContainerWidth() : sourceWrapper.getContainerHeight();
            if (size > 0) {
                return size;
            }
            return horizontal ? contentContainer.getWidth() : contentContainer.getHeight();
        }

        private void clear() {
            active = false;
            activeGroup = new ArrayList<>();
            startBounds.clear();
        }

        @Override
        public void onResize(int deltaWidth, int deltaHeight) {
        }
    }

    /**
     * Collapses the title bar once any drag passes 10 dp, and expands it again only when the last
     * simultaneous drag ends.
     */
    private final class EditorTitleBarDragListener implements DragTouchListener {
        private int activeDragCount = 0;
        private boolean collapsedByActiveDrag = false;

        @Override
        public void onDragStart(float x, float y) {
            activeDragCount++;
        }

        /**
         * Once this drag has collapsed the bar, further moves are ignored so the collapse is
         * requested only once.
         */
        @Override
        public void onDragMove(float totalDx, float totalDy) {
            if (collapsedByActiveDrag) {
                return;
            }
            float thresholdPx = TITLE_BAR_DRAG_COLLAPSE_THRESHOLD_DP
                    * getContext().getResources().getDisplayMetrics().density;
            if (Math.hypot(totalDx, totalDy) < thresholdPx) {
                return;
            }
            collapsedByActiveDrag = collapseEditorTitleBarForDrag();
        }

        @Override
        public void onDragEnd() {
            finishDrag();
        }

        @Override
        public void onDragCancel() {
            finishDrag();
        }

        @Override
        public void onResize(int deltaWidth, int deltaHeight) {
        }

        /**
         * The counter never goes below zero; expansion waits until no drag is active and only if a
         * drag did the collapsing.
         */
        private void finishDrag() {
            activeDragCount = Math.max(0, activeDragCount - 1);
            if (activeDragCount != 0 || !collapsedByActiveDrag) {
                return;
            }
            expandEditorTitleBarAfterDrag();
            collapsedByActiveDrag = false;
        }

        /**
         * Called before the edit dialog opens, so a press that became a click cannot leave a stale
         * count behind.
         */
        private void reset() {
            activeDragCount = 0;
            collapsedByActiveDrag = false;
        }
    }
}
