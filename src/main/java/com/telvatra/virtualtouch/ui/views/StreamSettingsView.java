/*
 * Builds the in-stream settings panel and relays what the user does to the host through one
 * optional listener field per action. Construction inflates the layout, binds every child view,
 * wires the tabs, spinners, switches, stepper rows and buttons, and then shows the basic tab and
 * the controls for currentMode. currentMode decides which rows are visible and which of the two
 * stored opacity values the opacity stepper shows and edits. The two scheme spinners read and
 * write the current index held by the SchemeManager and GamepadSchemeManager singletons. The host
 * pushes state back in through public setters and update methods: quality, display mode,
 * sensitivity, opacity, mode, desktop mode, scheme lists, connection info and stats.
 */
package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.manager.GamepadSchemeManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏串流设置视图
 */
public class StreamSettingsView extends ConstraintLayout {

    // UI 组件
    private Button btnExitSettings;
    private TextView tvPerformanceStats;
    private Spinner spinnerQuality;
    private Spinner spinnerDisplayMode;
    private Switch switchKeyboardDisplay;
    private Switch switchSound; // 声音开关
    private View layoutMouseSensitivity;
    private View btnMouseSensitivityDecrease;
    private View btnMouseSensitivityIncrease;
    private TextView tvMouseSensitivity;

    private LinearLayout navBasicSettings;
    private LinearLayout navOperationMode;
    private ImageView ivNavBasicIcon;
    private ImageView ivNavOperationIcon;
    private TextView tvNavBasicText;
    private TextView tvNavOperationText;
    private View layoutBasicSettingsContent;
    private View layoutOperationModeContent;

    // 操作模式按钮
    private Button btnMouseMode;
    private Button btnTouchMode;
    private Button btnGamepadMode;
    private Button btnCustomMode;

    // 鼠标按键显示区域
    private View layoutMouseButtonDisplay;
    private View dividerMouseButtonDisplay;
    private Switch switchMouseButtonDisplay;

    // 按键透明度区域，鼠标模式和手柄模式都可以使用
    private View layoutButtonOpacity;
    private View dividerButtonOpacity;
    private View btnOpacityDecrease;
    private View btnOpacityIncrease;
    private TextView tvButtonOpacity;

    // 按键方案区域，仅自定义模式显示
    private View layoutAccessScheme;
    private View dividerAccessScheme;
    private Spinner spinnerAccessScheme;
    private TextView tvAccessCurrentScheme;

    private View btnModeGuide;
    private TextView tvModeGuideTitle;
    private TextView tvModeGuideCurrentScheme;
    private View dividerModeGuide;

    private Button btnNewScheme;
    private View dividerNewScheme;

    // 手柄按钮方案区域，仅手柄模式显示
    private View layoutGamepadScheme;
    private View dividerGamepadScheme;
    private Spinner spinnerGamepadScheme; // 手柄方案下拉：仅用于选择
    private TextView tvGamepadCurrentScheme; // 当前手柄方案状态文本
    private View layoutEditGamepadScheme; // 编辑当前手柄方案入口
    private TextView tvEditGamepadSchemeSub; // 编辑当前手柄方案副文案
    private View dividerEditGamepadScheme;
    private View layoutNewGamepadScheme; // 新增手柄方案入口
    private View dividerNewGamepadScheme;

    private View layoutConnectionInfo;
    private View layoutServerRegion;
    private LinearLayout layoutActionButtons;
    private LinearLayout layoutReturnButtons;

    private TextView tvServerRegion;
    private TextView tvConnectionTime;
    private TextView tvRemainingTime;

    private ImageButton btnRecharge;
    private Button btnReturnDesktop;
    private Button btnReturnLocal;
    private Button btnHangUp;
    private Button btnEndSession;

    private HangUpDialog hangUpDialog;

    private OnExitSettingsListener onExitSettingsListener;
    private OnModeGuideClickListener onModeGuideClickListener;
    private OnEndSessionListener onEndSessionListener;
    private OnModeChangeListener onModeChangeListener;
    private OnOpenCustomModeSettingsListener onOpenCustomModeSettingsListener;
    private OnNewSchemeRequestListener onNewSchemeRequestListener;
    private OnEditCustomSchemeListener onEditCustomSchemeListener;
    private OnCustomSchemeChangeListener onCustomSchemeChangeListener;
    private OnTopUpListener onTopUpListener;
    private OnReturnToLocalListener onReturnToLocalListener;
    private OnQualityChangeListener onQualityChangeListener;
    private OnDisplayModeChangeListener onDisplayModeChangeListener;
    private OnSoundChangeListener onSoundChangeListener; // 声音监听器
    private OnMouseSensitivityChangeListener onMouseSensitivityChangeListener;
    private OnDoubleFingerScaleChangeListener onDoubleFingerScaleChangeListener;
    private OnKeyboardDisplayChangeListener onKeyboardDisplayChangeListener;
    private OnMouseButtonDisplayChangeListener onMouseButtonDisplayChangeListener;
    private OnButtonOpacityChangeListener onButtonOpacityChangeListener;
    private OnEditGamepadSchemeListener onEditGamepadSchemeListener;
    private OnNewGamepadSchemeListener onNewGamepadSchemeListener;
    private OnGamepadSchemeChangeListener onGamepadSchemeChangeListener;
    private OnReturnToDesktopListener onReturnToDesktopListener;
    private OnHangUpListener onHangUpListener;

    /**
     * Remaining minutes kept in step with remainingTimeText. It picks the text color (red below
     * 20) and seeds each new hang-up dialog. The default of 10 makes the label red from the start.
     */
    private long remainingTimeMinutes = 10L;
    /**
     * Label text shown before the host sends connection info. updateConnectionInfo replaces it as
     * given, and updateRemainingTimeMinutes replaces it with formatted text.
     */
    private String remainingTimeText = "10分钟";
    private boolean isDesktopMode = true;
    /**
     * Clamped to 10..500 by normalizeMouseSensitivityPercent. Each step changes it by 10.
     */
    private int mouseSensitivityPercent = 100;
    /**
     * The opacity stepper holds two values, clamped to 0..100. GAMEPAD mode edits
     * gamepadButtonOpacityPercent, and every other mode edits this one.
     */
    private int mouseButtonOpacityPercent = 50;
    private int gamepadButtonOpacityPercent = 50;
    /**
     * Mirrors the quality spinner position. Both spinner listeners compare against their mirror,
     * so a selection event for the position already stored fires no callback.
     */
    private int selectedQualityLevel = 1; // 默认标清
    private int selectedDisplayMode = 0; // 默认16:9
    /**
     * The button that an ACTION_DOWN landed on in the opacity row, kept until UP or CANCEL. It is
     * null while no gesture is tracked.
     */
    private View pressedOpacityButton = null;
    private View pressedMouseSensitivityButton = null;
    // 代码设置选中项时屏蔽下拉选择回调
    private boolean suppressAccessSchemeSelection = false;
    /**
     * Raised while code swaps the adapter or selection of the gamepad scheme spinner, so its
     * listener returns before touching GamepadSchemeManager.
     */
    private boolean suppressGamepadSchemeSelection = false;

    /**
     * Input modes offered by the four mode buttons. The selected mode decides which rows
     * applyControlModeSelection shows and which opacity value is used.
     */
    public enum ControlMode {
        MOUSE,   // 鼠标模式
        TOUCH,   // 触屏模式
        GAMEPAD, // 手柄模式
        CUSTOM   // 自定义模式
    }

    /**
     * CUSTOM is the mode shown at start. init applies it without calling onModeChangeListener.
     */
    private ControlMode currentMode = ControlMode.CUSTOM;

    /**
     * All three constructors pass their arguments to the matching super constructor and then run
     * the same init.
     */
    public StreamSettingsView(Context context) {
        super(context);
        init(context);
    }

    public StreamSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StreamSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 初始化视图
     */
    private void init(Context context) {
        // Inflates with attachToRoot true, so the layout's views become children of this view.
        // Every findViewById in initViews depends on this step running first.
        LayoutInflater.from(context).inflate(R.layout.view_stream_settings, this, true);

        // Order matters: views are bound first, because each later setup step dereferences the
        // bound fields, and the mode is applied last, after the button listeners exist.
        initViews();
        setupPerformanceStats();
        setupSpinners();
        setupSettingsTabs();
        setupControlModeButtons();
        setupOtherButtons();
        setSettingsSection(true);
        applyControlModeSelection(currentMode);
    }

    /**
     * Binds every child view to its field. Later code null-checks only some of these fields, so a
     * missing id in the layout fails wherever an unchecked field is used.
     */
    private void initViews() {
        btnExitSettings = findViewById(R.id.btnExitSettings);
        tvPerformanceStats = findViewById(R.id.tvPerformanceStats);

        spinnerQuality = findViewById(R.id.spinnerQuality);
        spinnerDisplayMode = findViewById(R.id.spinnerDisplayMode);
        switchKeyboardDisplay = findViewById(R.id.switchKeyboardDisplay);
        switchSound = findViewById(R.id.switchSound); // 初始化声音开关
        layoutMouseSensitivity = findViewById(R.id.layoutMouseSensitivity);
        btnMouseSensitivityDecrease = findViewById(R.id.btnMouseSensitivityDecrease);
        btnMouseSensitivityIncrease = findViewById(R.id.btnMouseSensitivityIncrease);
        tvMouseSensitivity = findViewById(R.id.tvMouseSensitivity);

        navBasicSettings = findViewById(R.id.navBasicSettings);
        navOperationMode = findViewById(R.id.navOperationMode);
        ivNavBasicIcon = findViewById(R.id.ivNavBasicIcon);
        ivNavOperationIcon = findViewById(R.id.ivNavOperationIcon);
        tvNavBasicText = findViewById(R.id.tvNavBasicText);
        tvNavOperationText = findViewById(R.id.tvNavOperationText);
        layoutBasicSettingsContent = findViewById(R.id.layoutBasicSettingsContent);
        layoutOperationModeContent = findViewById(R.id.layoutOperationModeContent);

        btnMouseMode = findViewById(R.id.btnMouseMode);
        btnTouchMode = findViewById(R.id.btnTouchMode);
        btnGamepadMode = findViewById(R.id.btnGamepadMode);
        btnCustomMode = findViewById(R.id.btnCustomMode);

        layoutMouseButtonDisplay = findViewById(R.id.layoutMouseButtonDisplay);
        dividerMouseButtonDisplay = findViewById(R.id.dividerMouseButtonDisplay);
        switchMouseButtonDisplay = findViewById(R.id.switchMouseButtonDisplay);
        layoutButtonOpacity = findViewById(R.id.layoutButtonOpacity);
        dividerButtonOpacity = findViewById(R.id.dividerButtonOpacity);
        btnOpacityDecrease = findViewById(R.id.btnOpacityDecrease);
        btnOpacityIncrease = findViewById(R.id.btnOpacityIncrease);
        tvButtonOpacity = findViewById(R.id.tvButtonOpacity);

        // 初始化自定义模式按钮
        layoutAccessScheme = findViewById(R.id.layoutAccessScheme);
        dividerAccessScheme = findViewById(R.id.dividerAccessScheme);
        spinnerAccessScheme = findViewById(R.id.spinnerAccessScheme);
        tvAccessCurrentScheme = findViewById(R.id.tvAccessCurrentScheme);
        btnModeGuide = findViewById(R.id.btnModeGuide);
        tvModeGuideTitle = findViewById(R.id.tvModeGuideTitle);
        tvModeGuideCurrentScheme = findViewById(R.id.tvModeGuideCurrentScheme);
        dividerModeGuide = findViewById(R.id.dividerModeGuide);
        btnNewScheme = findViewById(R.id.btnNewScheme);
        dividerNewScheme = findViewById(R.id.dividerNewScheme);
        layoutGamepadScheme = findViewById(R.id.layoutGamepadScheme);
        dividerGamepadScheme = findViewById(R.id.dividerGamepadScheme);
        spinnerGamepadScheme = findViewById(R.id.spinnerGamepadScheme);
        tvGamepadCurrentScheme = findViewById(R.id.tvGamepadCurrentScheme);
        layoutEditGamepadScheme = findViewById(R.id.layoutEditGamepadScheme);
        tvEditGamepadSchemeSub = findViewById(R.id.tvEditGamepadSchemeSub);
        dividerEditGamepadScheme = findViewById(R.id.dividerEditGamepadScheme);
        layoutNewGamepadScheme = findViewById(R.id.layoutNewGamepadScheme);
        dividerNewGamepadScheme = findViewById(R.id.dividerNewGamepadScheme);

        layoutConnectionInfo = findViewById(R.id.layoutConnectionInfo);
        layoutServerRegion = findViewById(R.id.layoutServerRegion);
        layoutActionButtons = findViewById(R.id.layoutActionButtons);
        layoutReturnButtons = findViewById(R.id.layoutReturnButtons);
        tvServerRegion = findViewById(R.id.tvServerRegion);
        tvConnectionTime = findViewById(R.id.tvConnectionTime);
        tvRemainingTime = findViewById(R.id.tvRemainingTime);

        btnRecharge = findViewById(R.id.btnRecharge);
        btnReturnDesktop = findViewById(R.id.btnReturnDesktop);
        btnReturnLocal = findViewById(R.id.btnReturnLocal);
        btnHangUp = findViewById(R.id.btnHangUp);
        btnEndSession = findViewById(R.id.btnEndSession);

        // 初始化时显示默认剩余时间
        tvRemainingTime.setText(remainingTimeText);
        // Colors the default 10-minute label. Because 10 is below 20, it starts red.
        updateRemainingTimeColor();
    }

    /**
     * Fills the stats line with placeholder values and colors each value green. The span offsets
     * are fixed by the lengths of the labels: "延迟: " is 4 characters and each "  xx: " separator
     * is 6. So the spans are 4..10, 16..22 and 28..33 for values of 6, 6 and 5 characters.
     */
    private void setupPerformanceStats() {
        String fullText = "延迟: " + "2.0 ms" + "  帧率: " + "30 fps" + "  码率: " + "10 ms";
        SpannableString spannableString = new SpannableString(fullText);

        int greenColor = ContextCompat.getColor(getContext(), R.color.accent_green);

        // The value starts at 4, right after the 4-character first label.
        int value1Start = 4;
        int value1End = value1Start + "2.0 ms".length();
        spannableString.setSpan(new ForegroundColorSpan(greenColor), value1Start, value1End, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Skips the 6 characters of two spaces, the two-character label, the colon and a space.
        int value2Start = value1End + 6;
        int value2End = value2Start + "30 fps".length();
        spannableString.setSpan(new ForegroundColorSpan(greenColor), value2Start, value2End, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int value3Start = value2End + 6;
        int value3End = value3Start + "10 ms".length();
        spannableString.setSpan(new ForegroundColorSpan(greenColor), value3Start, value3End, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPerformanceStats.setText(spannableString);
    }

    /**
     * Creates the adapters for the quality, display, custom scheme and gamepad scheme spinners. It
     * attaches selection listeners to quality and display here. The gamepad listener is attached
     * through refreshGamepadSchemes. The custom scheme spinner gets its listener only when
     * setOnCustomSchemeChangeListener or refreshAccessSchemes runs.
     */
    private void setupSpinners() {
        Context context = getContext();

        String[] qualityOptions = {"流畅", "标清", "高清", "超清"};
        CheckedArrayAdapter<String> qualityAdapter = new CheckedArrayAdapter<>(context, R.layout.spinner_item_stream, qualityOptions);
        qualityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_stream);
        qualityAdapter.setSelectedPosition(1);
        spinnerQuality.setAdapter(qualityAdapter);
        // Selects position 1 without animation, to match selectedQualityLevel, before the listener
        // is attached. When the spinner later reports this position, the equality check drops it.
        spinnerQuality.setSelection(1, false);
        spinnerQuality.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                ((CheckedArrayAdapter<?>) parent.getAdapter()).setSelectedPosition(position);
                // The adapter's checked row is updated first, so the dropdown highlight follows
                // even when no callback is due.
                if (position == selectedQualityLevel) {
                    return;
                }
                selectedQualityLevel = position;
                if (onQualityChangeListener != null) {
                    onQualityChangeListener.onQualityChange(position);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        String[] displayOptions = {"16:9平铺", "保持原始比例"};
        CheckedArrayAdapter<String> displayAdapter = new CheckedArrayAdapter<>(context, R.layout.spinner_item_stream, displayOptions);
        displayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_stream);
        // Position 0 matches the default selectedDisplayMode of 0, so no explicit setSelection is
        // needed and the first selection event is ignored.
        displayAdapter.setSelectedPosition(0);
        spinnerDisplayMode.setAdapter(displayAdapter);
        spinnerDisplayMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                ((CheckedArrayAdapter<?>) parent.getAdapter()).setSelectedPosition(position);
                if (position==selectedDisplayMode){
                    return;
                }
                selectedDisplayMode = position;
                if (onDisplayModeChangeListener != null) {
                    onDisplayModeChangeListener.onDisplayModeChange(position);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        // 初始化下拉列表：以 SchemeManager 中方案名称为准
        SchemeManager schemeManager = SchemeManager.getInstance(context);
        // Copies the scheme names into an array for the adapter. The positions are taken to match
        // SchemeManager's indices, which the listener later passes to setCurrentSchemeIndex.
        List<String> all = new ArrayList<>(schemeManager.getSchemeNames());
        String[] opts = all.toArray(new String[0]);
        CheckedArrayAdapter<String> accessAdapter = new CheckedArrayAdapter<>(context, R.layout.spinner_item_stream, opts);
        accessAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_stream);
        int current = schemeManager.getCurrentSchemeIndex();
        spinnerAccessScheme.setAdapter(accessAdapter);
        // An index outside the list, for example -1 when no scheme is current, leaves the spinner
        // on its default position and no row checked.
        if (current >= 0 && current < opts.length) {
            accessAdapter.setSelectedPosition(current);
            spinnerAccessScheme.setSelection(current, false);
        }
        // Labels are read from SchemeManager.getCurrentScheme, not from the spinner, so they show
        // the manager's scheme even when the index check above failed.
        updateAccessSchemeLabels();

        setupSpinnerDynamicOffset(spinnerQuality);
        setupSpinnerDynamicOffset(spinnerDisplayMode);
        setupSpinnerDynamicOffset(spinnerAccessScheme);
        // Builds the gamepad adapter and attaches its listener, so gamepad picks update
        // GamepadSchemeManager before any gamepad listener is set.
        refreshGamepadSchemes();
        setupSpinnerDynamicOffset(spinnerGamepadScheme);
    }

    /**
     * At each ACTION_DOWN, chooses where the dropdown opens. If at least an estimated 200dp of
     * screen lies below the spinner, the dropdown is pushed down by the spinner's height.
     * Otherwise the offset is 0. Example: at density 2 the estimate is 400 px. A spinner with top
     * 700 and height 60 on a 1080 px screen leaves 320 px, so the offset is 0.
     */
    private void setupSpinnerDynamicOffset(Spinner spinner) {
        if (spinner == null) {
            return;
        }
        spinner.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                int[] location = new int[2];
                spinner.getLocationOnScreen(location);
                int spinnerTopY = location[1];
                int spinnerHeight = spinner.getHeight();
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int spinnerBottomY = spinnerTopY + spinnerHeight;
                int bottomSpace = screenHeight - spinnerBottomY;
                float dropDownHeightEstimate = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, getResources().getDisplayMetrics());
                if (bottomSpace >= dropDownHeightEstimate) {
                    spinner.setDropDownVerticalOffset(spinnerHeight);
                } else {
                    spinner.setDropDownVerticalOffset(0);
                }
            }
            // Returning false lets the spinner handle the touch as usual and open the dropdown
            // with the offset just set.
            return false;
        });
    }

    private void setupSettingsTabs() {
        navBasicSettings.setOnClickListener(v -> setSettingsSection(true));
        navOperationMode.setOnClickListener(v -> setSettingsSection(false));
    }

    /**
     * true shows the basic tab and false shows the operation-mode tab. Exactly one content block
     * is visible, and the nav icons and colors match it.
     */
    private void setSettingsSection(boolean showBasicSettings) {
        updateSettingsNavItem(navBasicSettings, ivNavBasicIcon, tvNavBasicText, showBasicSettings,
                R.drawable.ic_stream_nav_basic, R.drawable.ic_stream_nav_basic_normal);
        updateSettingsNavItem(navOperationMode, ivNavOperationIcon, tvNavOperationText, !showBasicSettings,
                R.drawable.ic_stream_nav_operation, R.drawable.ic_stream_nav_operation_normal);
        layoutBasicSettingsContent.setVisibility(showBasicSettings ? VISIBLE : GONE);
        layoutOperationModeContent.setVisibility(showBasicSettings ? GONE : VISIBLE);
    }

    /**
     * Sets the selected state, picks the selected or normal icon, and colors the text green or
     * primary. If any of the three views is missing, it does nothing.
     */
    private void updateSettingsNavItem(LinearLayout navItem,
                                      ImageView icon,
                                      TextView text,
                                      boolean selected,
                                      int selectedIcon,
                                      int normalIcon) {
        if (navItem == null || icon == null || text == null) {
            return;
        }
        navItem.setSelected(selected);
        icon.setImageResource(selected ? selectedIcon : normalIcon);
        text.setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.accent_green : R.color.text_primary));
    }

    private void setupControlModeButtons() {
        btnMouseMode.setOnClickListener(v -> selectControlMode(ControlMode.MOUSE, true));
        btnTouchMode.setOnClickListener(v -> selectControlMode(ControlMode.TOUCH, true));
        btnGamepadMode.setOnClickListener(v -> selectControlMode(ControlMode.GAMEPAD, true));
        btnCustomMode.setOnClickListener(v -> selectControlMode(ControlMode.CUSTOM, true));
    }

    /**
     * Stores the mode before applying it, because applyControlModeSelection reads currentMode for
     * the opacity value. Only the mode button clicks pass true here, and setCurrentMode skips the
     * callback.
     */
    private void selectControlMode(ControlMode mode, boolean notifyListener) {
        currentMode = mode;
        applyControlModeSelection(mode);
        if (notifyListener && onModeChangeListener != null) {
            onModeChangeListener.onModeChange(mode);
        }
    }

    private void setupOtherButtons() {
        btnExitSettings.setOnClickListener(v -> {
            if (onExitSettingsListener != null) {
                onExitSettingsListener.onExitSettings();
            }
        });

        // The same button does different things by mode. In CUSTOM it opens the scheme editor,
        // preferring the edit listener and falling back to the open-settings listener. In MOUSE
        // and TOUCH it reports a tutorial request with the mode. In GAMEPAD the button is hidden.
        btnModeGuide.setOnClickListener(v -> {
            if (currentMode == ControlMode.CUSTOM) {
                // 自定义模式：打开方案编辑器
                if (onEditCustomSchemeListener != null) {
                    onEditCustomSchemeListener.onEditCustomScheme();
                } else if (onOpenCustomModeSettingsListener != null) {
                    onOpenCustomModeSettingsListener.onOpenCustomModeSettings();
                }
            } else {
                // 其他模式：显示教程
                if (onModeGuideClickListener != null) {
                    onModeGuideClickListener.onModeGuideClick(currentMode);
                }
            }
        });

        btnNewScheme.setOnClickListener(v -> {
            if (onNewSchemeRequestListener != null) {
                onNewSchemeRequestListener.onNewSchemeRequest();
            }
        });

        // 仅手柄模式显示的点击区域
        if (layoutGamepadScheme != null) {
            // Tapping anywhere in the gamepad scheme row opens the spinner's dropdown.
            layoutGamepadScheme.setOnClickListener(v -> {
                if (spinnerGamepadScheme != null) {
                    spinnerGamepadScheme.performClick();
                }
            });
        }
        if (layoutEditGamepadScheme != null) {
            layoutEditGamepadScheme.setOnClickListener(v -> {
                if (onEditGamepadSchemeListener != null) {
                    onEditGamepadSchemeListener.onEditGamepadScheme();
                }
            });
        }
        if (layoutNewGamepadScheme != null) {
            layoutNewGamepadScheme.setOnClickListener(v -> {
                if (onNewGamepadSchemeListener != null) {
                    onNewGamepadSchemeListener.onNewGamepadScheme();
                }
            });
        }

        btnRecharge.setOnClickListener(v -> {
            if (onTopUpListener != null) {
                onTopUpListener.onTopUp();
            }
        });

        btnReturnDesktop.setOnClickListener(v -> {
            if (onReturnToDesktopListener != null) {
                onReturnToDesktopListener.onReturnToDesktop();
            }
        });

        btnReturnLocal.setOnClickListener(v -> {
            if (onReturnToLocalListener != null) {
                onReturnToLocalListener.onReturnToLocal();
            }
        });

        btnHangUp.setOnClickListener(v -> {
            // Only one hang-up dialog exists at a time. The dismiss listener drops the reference,
            // so the next tap builds a fresh dialog with the remaining minutes at that moment. The
            // dialog receives the hang-up listener set at creation, so a later setOnHangUpListener
            // does not reach a dialog that is already open.
            if (hangUpDialog == null || !hangUpDialog.isShowing()) {
                hangUpDialog = new HangUpDialog(getContext(), onHangUpListener)
                        .setRemainingMinutes(String.valueOf(remainingTimeMinutes));
                hangUpDialog.setOnDismissListener(dialog -> hangUpDialog = null);
                hangUpDialog.show();
            }
        });

        btnEndSession.setOnClickListener(v -> {
            if (onEndSessionListener != null) {
                onEndSessionListener.onEndSession();
            }
        });

        // This listener also fires when setSoundEnabled changes the checked state, so host-driven
        // changes reach onSoundChangeListener too. The same holds for the keyboard and
        // mouse-button switches.
        switchSound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onSoundChangeListener != null) {
                onSoundChangeListener.onSoundChange(isChecked);
            }
        });

        switchKeyboardDisplay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onKeyboardDisplayChangeListener != null) {
                onKeyboardDisplayChangeListener.onKeyboardDisplayChange(isChecked);
            }
        });

        switchMouseButtonDisplay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (onMouseButtonDisplayChangeListener != null) {
                onMouseButtonDisplayChangeListener.onMouseButtonDisplayChange(isChecked);
            }
        });

        // Steps of 10 percent. The touch-area handler added next is what usually delivers these
        // clicks, through performClick.
        btnOpacityDecrease.setOnClickListener(v -> changeButtonOpacity(-10));
        btnOpacityIncrease.setOnClickListener(v -> changeButtonOpacity(10));
        setupOpacityButtonTouchArea();

        // 鼠标灵敏度按钮
        btnMouseSensitivityDecrease.setOnClickListener(v -> changeMouseSensitivity(-10));
        btnMouseSensitivityIncrease.setOnClickListener(v -> changeMouseSensitivity(10));
        setupMouseSensitivityButtonTouchArea();
    }
    /**
     * Turns the whole opacity row into a touch target for its two buttons. DOWN picks the button
     * under the finger, MOVE sets or clears its pressed state as the finger enters or leaves its
     * widened area, UP clicks only if it is still pressed and enabled, and CANCEL drops the
     * gesture.
     */
    private void setupOpacityButtonTouchArea() {
        if (layoutButtonOpacity == null || btnOpacityDecrease == null || btnOpacityIncrease == null) {
            return;
        }

        // A clickable row's own onTouchEvent consumes the touches that the listener below
        // declines.
        layoutButtonOpacity.setClickable(true);
        layoutButtonOpacity.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN: {
                    // A button disabled at a limit (0 or 100) is not tracked. The field is cleared
                    // and the event is passed on.
                    View target = findOpacityButtonByTouch(v, event.getX(), event.getY());
                    pressedOpacityButton = target;
                    if (target != null && target.isEnabled()) {
                        target.setPressed(true);
                        return true;
                    }
                    pressedOpacityButton = null;
                    return false;
                }
                case android.view.MotionEvent.ACTION_MOVE: {
                    // Sliding out of the button's area only unpresses it, and sliding back presses
                    // it again. Nothing is clicked until UP.
                    if (pressedOpacityButton != null) {
                        pressedOpacityButton.setPressed(
                                isTouchInsideOpacityButtonArea(v, pressedOpacityButton, event.getX(), event.getY())
                        );
                        return true;
                    }
                    return false;
                }
                case android.view.MotionEvent.ACTION_UP: {
                    if (pressedOpacityButton != null) {
                        // The enabled state is checked again at UP, because the value may have
                        // changed since DOWN.
                        boolean shouldClick = pressedOpacityButton.isPressed() && pressedOpacityButton.isEnabled();
                        pressedOpacityButton.setPressed(false);

                        View clickedButton = pressedOpacityButton;
                        // The field is cleared before performClick, so the click handler and any
                        // new gesture it leads to start with no tracked button.
                        pressedOpacityButton = null;

                        if (shouldClick) {
                            clickedButton.performClick();
                        }
                        return true;
                    }
                    return false;
                }
                case android.view.MotionEvent.ACTION_CANCEL: {
                    // A cancelled gesture never clicks. It only clears the pressed look.
                    if (pressedOpacityButton != null) {
                        pressedOpacityButton.setPressed(false);
                        pressedOpacityButton = null;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        });
    }

    /**
     * Decrease is tested first, so if both widened areas cover a point, decrease wins.
     */
    private View findOpacityButtonByTouch(View container, float x, float y) {
        if (isTouchInsideOpacityButtonArea(container, btnOpacityDecrease, x, y)) {
            return btnOpacityDecrease;
        }
        if (isTouchInsideOpacityButtonArea(container, btnOpacityIncrease, x, y)) {
            return btnOpacityIncrease;
        }
        return null;
    }

    /**
     * The hit area is the button's horizontal span over the full height of the container. It uses
     * the button's getLeft and getRight, which are in its parent's coordinates, against touch
     * coordinates in the container.
     */
    private boolean isTouchInsideOpacityButtonArea(View container, View button, float x, float y) {
        Rect visualRect = new Rect(
                button.getLeft(),
                0,
                button.getRight(),
                container.getHeight()
        );

        // The extra padding is added only on the outer side of each button, and is clamped to the
        // container. Example: at density 3 it is 48 px, so a decrease button at left 20 gets a hit
        // area from 0.
        int horizontalExtraTouchPadding = dp(16f);

        if (button == btnOpacityDecrease) {
            visualRect.left = Math.max(0, visualRect.left - horizontalExtraTouchPadding);
        } else if (button == btnOpacityIncrease) {
            visualRect.right = Math.min(container.getWidth(), visualRect.right + horizontalExtraTouchPadding);
        }

        // Touch floats are rounded before the test. Rect.contains includes the left and top edges
        // and excludes the right and bottom edges.
        return visualRect.contains(Math.round(x), Math.round(y));
    }

    /**
     * Works exactly like setupOpacityButtonTouchArea, but for the sensitivity row, with its own
     * tracked button field.
     */
    private void setupMouseSensitivityButtonTouchArea() {
        if (layoutMouseSensitivity == null || btnMouseSensitivityDecrease == null || btnMouseSensitivityIncrease == null) {
            return;
        }

        layoutMouseSensitivity.setClickable(true);
        layoutMouseSensitivity.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN: {
                    View target = findMouseSensitivityButtonByTouch(v, event.getX(), event.getY());
                    pressedMouseSensitivityButton = target;
                    if (target != null && target.isEnabled()) {
                        target.setPressed(true);
                        return true;
                    }
                    pressedMouseSensitivityButton = null;
                    return false;
                }
                case android.view.MotionEvent.ACTION_MOVE: {
                    if (pressedMouseSensitivityButton != null) {
                        pressedMouseSensitivityButton.setPressed(
                                isTouchInsideMouseSensitivityButtonArea(v, pressedMouseSensitivityButton, event.getX(), event.getY())
                        );
                        return true;
                    }
                    return false;
                }
                case android.view.MotionEvent.ACTION_UP: {
                    if (pressedMouseSensitivityButton != null) {
                        boolean shouldClick = pressedMouseSensitivityButton.isPressed() && pressedMouseSensitivityButton.isEnabled();
                        pressedMouseSensitivityButton.setPressed(false);

                        View clickedButton = pressedMouseSensitivityButton;
                        pressedMouseSensitivityButton = null;

                        if (shouldClick) {
                            clickedButton.performClick();
                        }
                        return true;
                    }
                    return false;
                }
                case android.view.MotionEvent.ACTION_CANCEL: {
                    if (pressedMouseSensitivityButton != null) {
                        pressedMouseSensitivityButton.setPressed(false);
                        pressedMouseSensitivityButton = null;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        });
    }

    private View findMouseSensitivityButtonByTouch(View container, float x, float y) {
        if (isTouchInsideMouseSensitivityButtonArea(container, btnMouseSensitivityDecrease, x, y)) {
            return btnMouseSensitivityDecrease;
        }
        if (isTouchInsideMouseSensitivityButtonArea(container, btnMouseSensitivityIncrease, x, y)) {
            return btnMouseSensitivityIncrease;
        }
        return null;
    }

    /**
     * Same hit area as the opacity buttons: full container height, with 16dp added outward for
     * decrease on the left and increase on the right.
     */
    private boolean isTouchInsideMouseSensitivityButtonArea(View container, View button, float x, float y) {
        Rect visualRect = new Rect(
                button.getLeft(),
                0,
                button.getRight(),
                container.getHeight()
        );

        int horizontalExtraTouchPadding = dp(16f);

        if (button == btnMouseSensitivityDecrease) {
            visualRect.left = Math.max(0, visualRect.left - horizontalExtraTouchPadding);
        } else if (button == btnMouseSensitivityIncrease) {
            visualRect.right = Math.min(container.getWidth(), visualRect.right + horizontalExtraTouchPadding);
        }

        return visualRect.contains(Math.round(x), Math.round(y));
    }

    /**
     * Adds the step to the value for the current mode, clamps it to 0..100, stores it in the
     * gamepad or mouse field, and refreshes the row. Example: mouse at 90, +10 gives 100, and the
     * increase button then becomes disabled at alpha 0.35. TOUCH and CUSTOM would write the mouse
     * field, but the row is hidden in those modes.
     */
    private void changeButtonOpacity(int deltaPercent) {
        int newValue = normalizePercent(getCurrentButtonOpacityPercent() + deltaPercent);
        if (currentMode == ControlMode.GAMEPAD) {
            gamepadButtonOpacityPercent = newValue;
        } else {
            mouseButtonOpacityPercent = newValue;
        }
        updateButtonOpacityUi();
        // The callback fires even when clamping left the value unchanged, unlike the sensitivity
        // stepper.
        if (onButtonOpacityChangeListener != null) {
            onButtonOpacityChangeListener.onButtonOpacityChange(currentMode, newValue);
        }
    }

    /**
     * Clamps to 10..500 and returns early when nothing changed. Example: at 500, +10 clamps back
     * to 500, so no UI update and no callback happen.
     */
    private void changeMouseSensitivity(int deltaPercent) {
        int newValue = normalizeMouseSensitivityPercent(mouseSensitivityPercent + deltaPercent);
        if (newValue == mouseSensitivityPercent) {
            return;
        }
        mouseSensitivityPercent = newValue;
        updateMouseSensitivityUi();
        if (onMouseSensitivityChangeListener != null) {
            onMouseSensitivityChangeListener.onMouseSensitivityChange(newValue);
        }
    }

    // ==================== Listener Setters ====================

    public void setOnExitSettingsListener(OnExitSettingsListener listener) {
        this.onExitSettingsListener = listener;
    }

    public void setOnModeGuideClickListener(OnModeGuideClickListener listener) {
        this.onModeGuideClickListener = listener;
    }

    public void setOnEndSessionListener(OnEndSessionListener listener) {
        this.onEndSessionListener = listener;
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        this.onModeChangeListener = listener;
    }

    public void setOnOpenCustomModeSettingsListener(OnOpenCustomModeSettingsListener listener) {
        this.onOpenCustomModeSettingsListener = listener;
    }

    public void setOnNewSchemeRequestListener(OnNewSchemeRequestListener listener) {
        this.onNewSchemeRequestListener = listener;
    }

    public void setOnEditCustomSchemeListener(OnEditCustomSchemeListener listener) {
        this.onEditCustomSchemeListener = listener;
    }

    public void setOnTopUpListener(OnTopUpListener listener) {
        this.onTopUpListener = listener;
    }

    public void setOnReturnToLocalListener(OnReturnToLocalListener listener) {
        this.onReturnToLocalListener = listener;
    }

    /**
     * Setting this listener also attaches the spinner's item listener, even when it is null, so
     * scheme picks then update SchemeManager.
     */
    public void setOnCustomSchemeChangeListener(OnCustomSchemeChangeListener listener) {
        this.onCustomSchemeChangeListener = listener;
        setupAccessSchemeSpinnerListener(); // 设置监听器
    }

    /**
     * 设置激活方案下拉监听器
     * 逻辑：用户选中某个方案 -> 立即设为激活 -> 更新UI -> 触发回调
     */
    private void setupAccessSchemeSpinnerListener() {
        // Replaces any earlier listener on the spinner, so calling this again does not stack
        // listeners.
        if (spinnerAccessScheme == null) return;

        spinnerAccessScheme.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // 如果是系统程序设置选中状态，不触发业务逻辑
                if (suppressAccessSchemeSelection) return;

                SchemeManager manager = SchemeManager.getInstance(getContext());

                // 适配 CheckedArrayAdapter 的样式更新
                if (parent.getAdapter() instanceof CheckedArrayAdapter) {
                    ((CheckedArrayAdapter<?>) parent.getAdapter()).setSelectedPosition(position);
                }

                // 防止重复设置同一个
                if (position == manager.getCurrentSchemeIndex()) {
                    // A selection equal to the manager's index, such as the event a programmatic
                    // setSelection produces, only refreshes the labels and fires no callback.
                    updateAccessSchemeLabels();
                    return;
                }

                // 1. 设置管理器状态
                manager.setCurrentSchemeIndex(position);

                // 2. 刷新UI标签
                updateAccessSchemeLabels();

                // 3. 触发回调
                if (onCustomSchemeChangeListener != null) {
                    onCustomSchemeChangeListener.onCustomSchemeChange(position);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    public void setOnQualityChangeListener(OnQualityChangeListener listener) {
        this.onQualityChangeListener = listener;
    }

    public void setOnDisplayModeChangeListener(OnDisplayModeChangeListener listener) {
        this.onDisplayModeChangeListener = listener;
    }

    public void setOnSoundChangeListener(OnSoundChangeListener listener) {
        this.onSoundChangeListener = listener;
    }

    public void setOnMouseSensitivityChangeListener(OnMouseSensitivityChangeListener listener) {
        this.onMouseSensitivityChangeListener = listener;
    }

    public void setOnDoubleFingerScaleChangeListener(OnDoubleFingerScaleChangeListener listener) {
        this.onDoubleFingerScaleChangeListener = listener;
    }

    public void setOnKeyboardDisplayChangeListener(OnKeyboardDisplayChangeListener listener) {
        this.onKeyboardDisplayChangeListener = listener;
    }

    public void setOnMouseButtonDisplayChangeListener(OnMouseButtonDisplayChangeListener listener) {
        this.onMouseButtonDisplayChangeListener = listener;
    }

    public void setOnButtonOpacityChangeListener(OnButtonOpacityChangeListener listener) {
        this.onButtonOpacityChangeListener = listener;
    }

    public void setOnGamepadSchemeChangeListener(OnGamepadSchemeChangeListener listener) {
        this.onGamepadSchemeChangeListener = listener;
        setupGamepadSchemeSpinnerListener();
    }

    public void setOnEditGamepadSchemeListener(OnEditGamepadSchemeListener listener) {
        this.onEditGamepadSchemeListener = listener;
    }

    public void setOnNewGamepadSchemeListener(OnNewGamepadSchemeListener listener) {
        this.onNewGamepadSchemeListener = listener;
    }

    /**
     * The mirror is updated before the selection, so the spinner's resulting event matches it and
     * onQualityChangeListener does not fire. Out-of-range positions still update the mirror but
     * leave the spinner unchanged.
     */
    public void setQualityLevel(int position) {
        this.selectedQualityLevel = position;
        setSpinnerSelection(spinnerQuality, position);
    }

    public void setDisplayMode(int position) {
        this.selectedDisplayMode = position;
        setSpinnerSelection(spinnerDisplayMode, position);
    }

    /**
     * Calls setChecked only when the state differs. When it does, the switch listener fires
     * onSoundChangeListener.
     */
    public void setSoundEnabled(boolean enabled) {
        if (switchSound != null && switchSound.isChecked() != enabled) {
            switchSound.setChecked(enabled);
        }
    }

    /**
     * Stores the clamped value and refreshes the row without calling the sensitivity listener.
     * Example: 5 becomes 10 and disables the decrease button.
     */
    public void setMouseSensitivityPercent(int percent) {
        mouseSensitivityPercent = normalizeMouseSensitivityPercent(percent);
        updateMouseSensitivityUi();
    }

    public void setKeyboardDisplayEnabled(boolean enabled) {
        if (switchKeyboardDisplay != null && switchKeyboardDisplay.isChecked() != enabled) {
            switchKeyboardDisplay.setChecked(enabled);
        }
    }

    /**
     * Like the other switch setters, a real change here reaches onMouseButtonDisplayChangeListener
     * through the switch listener.
     */
    public void setMouseButtonDisplayEnabled(boolean enabled) {
        if (switchMouseButtonDisplay != null && switchMouseButtonDisplay.isChecked() != enabled) {
            switchMouseButtonDisplay.setChecked(enabled);
        }
    }

    /**
     * Always writes the mouse value, so it affects the label only while the mode is MOUSE.
     */
    public void setButtonOpacityPercent(int percent) {
        setModeButtonOpacityPercent(ControlMode.MOUSE, percent);
    }

    /**
     * Only GAMEPAD and MOUSE have stored values, so a TOUCH or CUSTOM mode stores nothing. The
     * label is redrawn only when the given mode is the current one, and no listener fires.
     */
    public void setModeButtonOpacityPercent(ControlMode mode, int percent) {
        int normalizedPercent = normalizePercent(percent);
        if (mode == ControlMode.GAMEPAD) {
            gamepadButtonOpacityPercent = normalizedPercent;
        } else if (mode == ControlMode.MOUSE) {
            mouseButtonOpacityPercent = normalizedPercent;
        }
        if (mode == currentMode) {
            updateButtonOpacityUi();
        }
    }

    /**
     * TOUCH and CUSTOM share the mouse value, which applyControlModeSelection still writes into
     * the hidden row's label.
     */
    private int getCurrentButtonOpacityPercent() {
        return currentMode == ControlMode.GAMEPAD ? gamepadButtonOpacityPercent : mouseButtonOpacityPercent;
    }

    /**
     * Clamps to 0..100. Example: -10 gives 0 and 130 gives 100.
     */
    private int normalizePercent(int percent) {
        return Math.max(0, Math.min(percent, 100));
    }

    /**
     * Clamps to 10..500. Example: 0 gives 10 and 600 gives 500.
     */
    private int normalizeMouseSensitivityPercent(int percent) {
        return Math.max(10, Math.min(percent, 500));
    }

    /**
     * Shows the value as a percentage. Each button is disabled and dimmed to 0.35 alpha at its
     * limit, which also makes the touch-area handler ignore it.
     */
    private void updateMouseSensitivityUi() {
        if (tvMouseSensitivity != null) {
            tvMouseSensitivity.setText(mouseSensitivityPercent + "%");
        }

        if (btnMouseSensitivityDecrease != null) {
            boolean enabledMinus = mouseSensitivityPercent > 10;
            btnMouseSensitivityDecrease.setEnabled(enabledMinus);
            btnMouseSensitivityDecrease.setAlpha(enabledMinus ? 1f : 0.35f);
        }
        if (btnMouseSensitivityIncrease != null) {
            boolean enabledPlus = mouseSensitivityPercent < 500;
            btnMouseSensitivityIncrease.setEnabled(enabledPlus);
            btnMouseSensitivityIncrease.setAlpha(enabledPlus ? 1f : 0.35f);
        }
    }

    /**
     * Shows the value for the current mode, with the same disable and dim rule at 0 and 100.
     */
    private void updateButtonOpacityUi() {
        int currentPercent = getCurrentButtonOpacityPercent();
        if (tvButtonOpacity != null) {
            tvButtonOpacity.setText(currentPercent + "%");
        }
        if (btnOpacityDecrease != null) {
            btnOpacityDecrease.setEnabled(currentPercent > 0);
            btnOpacityDecrease.setAlpha(currentPercent > 0 ? 1f : 0.35f);
        }
        if (btnOpacityIncrease != null) {
            btnOpacityIncrease.setEnabled(currentPercent < 100);
            btnOpacityIncrease.setAlpha(currentPercent < 100 ? 1f : 0.35f);
        }
    }

    /**
     * Rebuilds the gamepad scheme list from GamepadSchemeManager. The listener is removed and the
     * flag is raised while the adapter and selection change, then the listener is re-attached and
     * the labels refreshed.
     */
    public void refreshGamepadSchemes() {
        if (spinnerGamepadScheme == null) return;
        GamepadSchemeManager manager = GamepadSchemeManager.getInstance(getContext());
        List<String> schemeNames = new ArrayList<>(manager.getSchemeNames());
        CheckedArrayAdapter<String> adapter = new CheckedArrayAdapter<>(getContext(),
                R.layout.spinner_item_stream,
                schemeNames.toArray(new String[0]));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_stream);
        int currentIndex = manager.getCurrentSchemeIndex();
        if (currentIndex >= 0 && currentIndex < schemeNames.size()) {
            adapter.setSelectedPosition(currentIndex);
        }
        suppressGamepadSchemeSelection = true;
        // The listener is detached as well as flagged, so swapping the adapter cannot write an
        // index to the manager.
        spinnerGamepadScheme.setOnItemSelectedListener(null);
        spinnerGamepadScheme.setAdapter(adapter);
        if (currentIndex >= 0 && currentIndex < schemeNames.size()) {
            spinnerGamepadScheme.setSelection(currentIndex, false);
        }
        suppressGamepadSchemeSelection = false;
        // Re-attaching is needed because the listener was set to null above. A selection event
        // that arrives later for the manager's own index only refreshes the labels.
        setupGamepadSchemeSpinnerListener();
        updateGamepadSchemeLabels();
    }

    /**
     * Moves the spinner to the manager's index without the flag. The listener sees that position
     * equals the manager's index and only refreshes the labels, so no callback fires.
     */
    public void syncCurrentGamepadSchemeFromManager() {
        GamepadSchemeManager manager = GamepadSchemeManager.getInstance(getContext());
        int currentIndex = manager.getCurrentSchemeIndex();
        setSpinnerSelection(spinnerGamepadScheme, currentIndex);
        updateGamepadSchemeLabels();
    }

    /**
     * A user pick writes the index to GamepadSchemeManager, refreshes the labels and then notifies
     * the host. The manager is updated first because the labels read its current scheme.
     */
    private void setupGamepadSchemeSpinnerListener() {
        if (spinnerGamepadScheme == null) return;
        spinnerGamepadScheme.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (suppressGamepadSchemeSelection) {
                    return;
                }
                if (parent.getAdapter() instanceof CheckedArrayAdapter) {
                    ((CheckedArrayAdapter<?>) parent.getAdapter()).setSelectedPosition(position);
                }
                GamepadSchemeManager manager = GamepadSchemeManager.getInstance(getContext());
                // Repeats of the current index, including programmatic selections, stop here after
                // the label refresh.
                if (position == manager.getCurrentSchemeIndex()) {
                    updateGamepadSchemeLabels();
                    return;
                }
                manager.setCurrentSchemeIndex(position);
                updateGamepadSchemeLabels();
                if (onGamepadSchemeChangeListener != null) {
                    onGamepadSchemeChangeListener.onGamepadSchemeChange(position);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
    }

    /**
     * With no current scheme, both labels show the prefix followed by an empty name.
     */
    private void updateGamepadSchemeLabels() {
        GamepadSchemeManager manager = GamepadSchemeManager.getInstance(getContext());
        com.telvatra.virtualtouch.model.CustomScheme scheme = manager.getCurrentScheme();
        String currentName = scheme != null ? scheme.getSchemeName() : "";
        String prefixed = "当前方案：" + currentName;
        if (tvGamepadCurrentScheme != null) tvGamepadCurrentScheme.setText(prefixed);
        if (tvEditGamepadSchemeSub != null) tvEditGamepadSchemeSub.setText(prefixed);
    }

    /**
     * Silently ignores a missing spinner or adapter and any index outside 0..count-1, including
     * -1. It updates the checked row even when the spinner is already at the index, and calls
     * setSelection only when the position differs.
     */
    private void setSpinnerSelection(Spinner spinner, int index) {
        if (spinner == null || spinner.getAdapter() == null) {
            return;
        }
        if (index < 0 || index >= spinner.getAdapter().getCount()) {
            return;
        }
        if (spinner.getAdapter() instanceof CheckedArrayAdapter) {
            ((CheckedArrayAdapter<?>) spinner.getAdapter()).setSelectedPosition(index);
        }
        if (spinner.getSelectedItemPosition() != index) {
            spinner.setSelection(index, false);
        }
    }

    public void setOnReturnToDesktopListener(OnReturnToDesktopListener listener) {
        this.onReturnToDesktopListener = listener;
    }

    public void setOnHangUpListener(OnHangUpListener listener) {
        this.onHangUpListener = listener;
    }

    /**
     * The flag is stored even when the buttons are missing. In non-desktop mode the server region
     * and return-desktop button are hidden, and the return-local button takes the row's free
     * width. layoutServerRegion is not null-checked.
     */
    public void setDesktopMode(boolean isDesktop) {
        this.isDesktopMode = isDesktop;
        if (btnReturnDesktop == null || btnReturnLocal == null) {
            return;
        }
        layoutServerRegion.setVisibility(isDesktop ? View.VISIBLE : View.GONE);
        btnReturnDesktop.setVisibility(isDesktop ? View.VISIBLE : View.GONE);
        btnReturnLocal.setText("返回本地");
        // The cast requires btnReturnLocal to sit in a LinearLayout. Width 0 with weight 1 lets it
        // share the row by weight.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnReturnLocal.getLayoutParams();
        params.width = 0;
        params.weight = 1f;
        btnReturnLocal.setLayoutParams(params);
        // Re-applies the current mode so the per-mode rows are laid out again after the visibility
        // changes above.
        applyControlModeSelection(currentMode);
    }

    /**
     * 刷新激活方案下拉框
     * 用于底层数据变化后同步UI
     */
    public void refreshAccessSchemes() {
        // Rebuilds the custom scheme spinner from SchemeManager after schemes are added, renamed
        // or removed. This also attaches the spinner listener, even if
        // setOnCustomSchemeChangeListener was never called.
        SchemeManager manager = SchemeManager.getInstance(getContext());
        List<String> schemeNames = new ArrayList<>(manager.getSchemeNames());
        String[] schemeArray = schemeNames.toArray(new String[0]);

        CheckedArrayAdapter<String> adapter = new CheckedArrayAdapter<>(
                getContext(),
                R.layout.spinner_item_stream,
                schemeArray
        );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_stream);

        // 临时禁止触发选择事件，避免设置 Adapter 时引起的误触回调
        suppressAccessSchemeSelection = true;
        // Detaching the listener as well as raising the flag keeps the adapter swap from writing
        // an index to SchemeManager.
        spinnerAccessScheme.setOnItemSelectedListener(null);
        spinnerAccessScheme.setAdapter(adapter);

        // 恢复选中状态
        int currentIndex = manager.getCurrentSchemeIndex();
        Log.e("tag", "refreshAccessSchemes: " + currentIndex);

        // Bounded by the manager's scheme count. The adapter was built from the same names, so the
        // index is valid for the adapter too.
        if (currentIndex >= 0 && currentIndex < manager.getSchemeCount()) {
            adapter.setSelectedPosition(currentIndex);
            spinnerAccessScheme.setSelection(currentIndex, false);
        }

        // If a selection event for currentIndex arrives after this point, the listener finds it
        // equal to the manager's index and only refreshes the labels.
        suppressAccessSchemeSelection = false;
        // 重新挂载监听器
        setupAccessSchemeSpinnerListener();
        updateAccessSchemeLabels();
    }

    /**
     * 从 SchemeManager 同步当前方案显示，不触发下拉选择事件。
     */
    public void syncCurrentSchemeFromManager() {
        // Moves the spinner to the manager's index only when that index fits the current adapter.
        // Otherwise it leaves the spinner alone, but still refreshes the labels from the manager.
        SchemeManager manager = SchemeManager.getInstance(getContext());
        int currentIndex = manager.getCurrentSchemeIndex();
        if (spinnerAccessScheme != null && spinnerAccessScheme.getAdapter() != null &&
                currentIndex >= 0 && currentIndex < spinnerAccessScheme.getAdapter().getCount()) {
            // The flag covers the synchronous part of setSelection. A later event for the same
            // index is absorbed by the listener's equality check.
            suppressAccessSchemeSelection = true;
            // 同步选中色与位置，暂不触发回调
            if (spinnerAccessScheme.getAdapter() instanceof CheckedArrayAdapter) {
                ((CheckedArrayAdapter<?>) spinnerAccessScheme.getAdapter()).setSelectedPosition(currentIndex);
            }
            spinnerAccessScheme.setSelection(currentIndex, false);
            suppressAccessSchemeSelection = false;
        }
        updateAccessSchemeLabels();
    }

    /**
     * 更新自定义方案显示标签
     */
    private void updateAccessSchemeLabels() {
        // Writes one text into both the scheme row label and the guide-button sub-label. A missing
        // current scheme gives an empty name after the prefix.
        SchemeManager manager = SchemeManager.getInstance(getContext());
        com.telvatra.virtualtouch.model.CustomScheme scheme = manager.getCurrentScheme();
        String currentName = scheme != null ? scheme.getSchemeName() : "";
        String prefixed = "当前方案：" + currentName;
        if (tvAccessCurrentScheme != null) tvAccessCurrentScheme.setText(prefixed);
        if (tvModeGuideCurrentScheme != null) tvModeGuideCurrentScheme.setText(prefixed);
    }

    /**
     * Rebuilds the stats line and colors each value green. The spans use the same fixed offsets as
     * setupPerformanceStats (4, then +6 twice), so they stay aligned for values of any length. All
     * three arguments must be non-null.
     */
    public void updatePerformanceStats(String latency, String fps, String bitrate) {
        String fullText = "延迟: " + latency + "  帧率: " + fps + "  码率: " + bitrate;
        SpannableString spannableString = new SpannableString(fullText);
        int greenColor = ContextCompat.getColor(getContext(), R.color.accent_green);

        int value1Start = 4;
        int value1End = value1Start + latency.length();
        spannableString.setSpan(new ForegroundColorSpan(greenColor), value1Start, value1End, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int value2Start = value1End + 6;
        int value2End = value2Start + fps.length();
        spannableString.setSpan(new ForegroundColorSpan(greenColor), value2Start, value2End, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int value3Start = value2End + 6;
        int value3End = value3Start + bitrate.length();
        spannableString.setSpan(new ForegroundColorSpan(greenColor), value3Start, value3End, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvPerformanceStats.setText(spannableString);
    }

    /**
     * Each null argument leaves its field unchanged. A non-null remaining text is shown as given
     * and also parsed into minutes, which drive the color and the next hang-up dialog.
     */
    public void updateConnectionInfo(String serverRegion, String connectionTime, String remainingTimeText) {
        if (serverRegion != null) tvServerRegion.setText(serverRegion);
        if (connectionTime != null) tvConnectionTime.setText(connectionTime);
        if (remainingTimeText != null) {
            this.remainingTimeText = remainingTimeText;
            // If the text holds no digits, the previous minute count is kept, so the color may not
            // match the new text.
            this.remainingTimeMinutes = parseRemainingTimeMinutes(remainingTimeText);
            tvRemainingTime.setText(this.remainingTimeText);
            updateRemainingTimeColor();
        }
    }

    /**
     * 按分钟更新剩余时长。
     */
    public void updateRemainingTimeMinutes(long minutes) {
        // Negative input is stored as 0. The text is always regenerated from the stored minutes.
        remainingTimeMinutes = Math.max(0L, minutes);
        remainingTimeText = formatRemainingTimeText(remainingTimeMinutes);
        if (tvRemainingTime != null) {
            tvRemainingTime.setText(remainingTimeText);
            updateRemainingTimeColor();
        }
        Log.d("StreamSettingsView", "updateRemainingTimeMinutes: " + remainingTimeMinutes + ", text=" + remainingTimeText);
    }

    /**
     * The cutoff is strict: 19 minutes is red and 20 is green.
     */
    private void updateRemainingTimeColor() {
        if (tvRemainingTime == null) {
            return;
        }
        int colorRes = remainingTimeMinutes < 20L ? R.color.accent_red : R.color.accent_green;
        tvRemainingTime.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * Below 60 it gives minutes only. Otherwise it gives hours and adds minutes only when the
     * remainder is not 0. Example: 45 gives minutes only, 120 gives hours 2 only, and 125 gives
     * hours 2 plus minutes 5.
     */
    private String formatRemainingTimeText(long minutes) {
        long safeMinutes = Math.max(0L, minutes);
        if (safeMinutes < 60L) {
            return safeMinutes + "分钟";
        }
        long hours = safeMinutes / 60L;
        long remainMinutes = safeMinutes % 60L;
        if (remainMinutes == 0L) {
            return hours + "小时";
        }
        return hours + "小时" + remainMinutes + "分钟";
    }

    /**
     * Turns display text back into minutes. It reads the first match of each of two unit-suffixed
     * number patterns, scaling the first by 60 and adding the second. If neither matches, it takes
     * the first digit run as minutes. Blank, null or digit-free text returns the current value
     * unchanged. Example: captures 1 and 30 give 90, and "45" alone gives 45.
     */
    private long parseRemainingTimeMinutes(String rawText) {
        if (rawText == null) {
            return remainingTimeMinutes;
        }
        String text = rawText.trim();
        if (text.isEmpty()) {
            return remainingTimeMinutes;
        }

        long totalMinutes = 0L;
        boolean matched = false;

        // Only the first occurrence of each pattern counts. \s* allows spaces between the number
        // and its suffix.
        java.util.regex.Matcher hourMatcher = java.util.regex.Pattern
                .compile("(\\d+)\\s*\\u5c0f\\u65f6")
                .matcher(text);
        if (hourMatcher.find()) {
            // A digit run too long for a long parses as 0 through parseLongSafely, so it adds
            // nothing.
            totalMinutes += parseLongSafely(hourMatcher.group(1)) * 60L;
            matched = true;
        }

        java.util.regex.Matcher minuteMatcher = java.util.regex.Pattern
                .compile("(\\d+)\\s*\\u5206\\u949f")
                .matcher(text);
        if (minuteMatcher.find()) {
            totalMinutes += parseLongSafely(minuteMatcher.group(1));
            matched = true;
        }

        // The unit patterns take priority, so the bare-digit fallback is used only when neither
        // suffix appears.
        if (matched) {
            return Math.max(0L, totalMinutes);
        }

        java.util.regex.Matcher digitMatcher = java.util.regex.Pattern
                .compile("\\d+")
                .matcher(text);
        if (digitMatcher.find()) {
            return Math.max(0L, parseLongSafely(digitMatcher.group()));
        }

        // Text without any digit leaves the minutes as they were.
        return remainingTimeMinutes;
    }

    /**
     * The callers pass only digit runs, so the exception here comes from overflow, and it yields
     * 0.
     */
    private long parseLongSafely(String raw) {
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public ControlMode getCurrentMode() {
        return currentMode;
    }

    /**
     * Marks the matching mode button selected and shows the rows for that mode. MOUSE shows
     * mouse-button display, opacity and guide. TOUCH shows the guide only. GAMEPAD shows opacity
     * and the three gamepad scheme rows. CUSTOM shows the scheme spinner, guide, new-scheme button
     * and scheme label. Callers must set currentMode first, because the opacity refresh reads it.
     */
    private void applyControlModeSelection(ControlMode mode) {
        btnMouseMode.setSelected(mode == ControlMode.MOUSE);
        btnTouchMode.setSelected(mode == ControlMode.TOUCH);
        btnGamepadMode.setSelected(mode == ControlMode.GAMEPAD);
        btnCustomMode.setSelected(mode == ControlMode.CUSTOM);

        boolean isMouse = mode == ControlMode.MOUSE;
        boolean isCustom = mode == ControlMode.CUSTOM;
        boolean isGamepad = mode == ControlMode.GAMEPAD;
        boolean shouldShowModeGuide = shouldShowModeGuide(mode);

        layoutMouseButtonDisplay.setVisibility(isMouse ? VISIBLE : GONE);
        dividerMouseButtonDisplay.setVisibility(isMouse ? VISIBLE : GONE);
        // One opacity row serves MOUSE and GAMEPAD, and each mode keeps its own stored value.
        layoutButtonOpacity.setVisibility((isMouse || isGamepad) ? VISIBLE : GONE);
        dividerButtonOpacity.setVisibility((isMouse || isGamepad) ? VISIBLE : GONE);

        layoutAccessScheme.setVisibility(isCustom ? VISIBLE : GONE);
        dividerAccessScheme.setVisibility(isCustom ? VISIBLE : GONE);
        btnModeGuide.setVisibility(shouldShowModeGuide ? VISIBLE : GONE);
        dividerModeGuide.setVisibility(shouldShowModeGuide ? VISIBLE : GONE);
        btnNewScheme.setVisibility(isCustom ? VISIBLE : GONE);
        dividerNewScheme.setVisibility(isCustom ? VISIBLE : GONE);

        // 手柄模式方案区域显示
        setViewVisibility(layoutGamepadScheme, isGamepad ? VISIBLE : GONE);
        setViewVisibility(dividerGamepadScheme, isGamepad ? VISIBLE : GONE);
        setViewVisibility(layoutEditGamepadScheme, isGamepad ? VISIBLE : GONE);
        setViewVisibility(dividerEditGamepadScheme, isGamepad ? VISIBLE : GONE);
        setViewVisibility(layoutNewGamepadScheme, isGamepad ? VISIBLE : GONE);
        setViewVisibility(dividerNewGamepadScheme, isGamepad ? VISIBLE : GONE);

        // Redraws the opacity label for the mode just applied, so switching between MOUSE and
        // GAMEPAD swaps the displayed value.
        updateButtonOpacityUi();

        if (isGamepad) {
            updateGamepadSchemeLabels();
        } else if (isCustom) {
            updateAccessSchemeLabels();
        }

        // The current-scheme sub-label inside the guide button is shown only in CUSTOM, where the
        // button edits that scheme.
        if (tvModeGuideCurrentScheme != null) {
            tvModeGuideCurrentScheme.setVisibility(isCustom ? VISIBLE : GONE);
        }

        // The GAMEPAD title is set even though the guide button is hidden in that mode.
        switch (mode) {
            case MOUSE:
                setModeGuideTitle("鼠标模式教程");
                break;
            case TOUCH:
                setModeGuideTitle("触屏模式教程");
                break;
            case CUSTOM:
                setModeGuideTitle("编辑当前方案");
                btnNewScheme.setText("新增按键方案");
                break;
            case GAMEPAD:
                setModeGuideTitle("手柄模式教程");
                // 手柄模式不需要引导按钮，但保留标题
                break;
        }
    }

    private void setModeGuideTitle(String title) {
        if (tvModeGuideTitle != null) {
            tvModeGuideTitle.setText(title);
        }
    }

    /**
     * Used for both the guide button and its divider.
     */
    private boolean shouldShowModeGuide(ControlMode mode) {
        // 手柄模式不显示引导按钮，其他模式显示
        return mode != ControlMode.GAMEPAD;
    }

    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Applies the mode without calling onModeChangeListener, for host-driven changes.
     */
    public void setCurrentMode(ControlMode mode) {
        this.currentMode = mode;
        applyControlModeSelection(mode);
    }

    /**
     * This clears the listeners set through these setters. Clearing the custom and gamepad scheme
     * listeners re-attaches the spinner listeners, so a later pick still updates SchemeManager or
     * GamepadSchemeManager but fires no callback.
     */
    public void release() {
        setOnExitSettingsListener(null);
        setOnModeGuideClickListener(null);
        setOnModeChangeListener(null);
        setOnCustomSchemeChangeListener(null);
        setOnOpenCustomModeSettingsListener(null);
        setOnNewSchemeRequestListener(null);
        setOnEditCustomSchemeListener(null);
        setOnGamepadSchemeChangeListener(null);
        setOnEditGamepadSchemeListener(null);
        setOnNewGamepadSchemeListener(null);
        setOnQualityChangeListener(null);
        setOnDisplayModeChangeListener(null);
        setOnSoundChangeListener(null);
        setOnMouseSensitivityChangeListener(null);
        setOnDoubleFingerScaleChangeListener(null);
        setOnKeyboardDisplayChangeListener(null);
        setOnMouseButtonDisplayChangeListener(null);
        setOnButtonOpacityChangeListener(null);
        setOnReturnToDesktopListener(null);
        setOnTopUpListener(null);
        setOnReturnToLocalListener(null);
        setOnEndSessionListener(null);
        setOnHangUpListener(null);
    }

    // ==================== Interfaces ====================

    public interface OnExitSettingsListener { void onExitSettings(); }
    public interface OnModeGuideClickListener { void onModeGuideClick(ControlMode mode); }
    public interface OnEndSessionListener { void onEndSession(); }
    public interface OnModeChangeListener { void onModeChange(ControlMode mode); }
    public interface OnOpenCustomModeSettingsListener { void onOpenCustomModeSettings(); }
    public interface OnNewSchemeRequestListener { void onNewSchemeRequest(); }
    public interface OnEditCustomSchemeListener { void onEditCustomScheme(); }
    public interface OnCustomSchemeChangeListener { void onCustomSchemeChange(int position); }
    public interface OnTopUpListener { void onTopUp(); }
    public interface OnReturnToLocalListener { void onReturnToLocal(); }
    public interface OnQualityChangeListener { void onQualityChange(int qualityLevel); }
    public interface OnDisplayModeChangeListener { void onDisplayModeChange(int displayMode); }
    public interface OnSoundChangeListener { void onSoundChange(boolean enabled); }
    public interface OnMouseSensitivityChangeListener { void onMouseSensitivityChange(int percent); }
    public interface OnDoubleFingerScaleChangeListener { void onDoubleFingerScaleChange(boolean enabled); }
    public interface OnKeyboardDisplayChangeListener { void onKeyboardDisplayChange(boolean enabled); }
    public interface OnMouseButtonDisplayChangeListener { void onMouseButtonDisplayChange(boolean enabled); }
    /**
     * The mode passed is currentMode at the time of the change, which is MOUSE or GAMEPAD while
     * the opacity row is visible.
     */
    public interface OnButtonOpacityChangeListener { void onButtonOpacityChange(ControlMode mode, int percent); }
    public interface OnEditGamepadSchemeListener { void onEditGamepadScheme(); }
    public interface OnNewGamepadSchemeListener { void onNewGamepadScheme(); }
    public interface OnGamepadSchemeChangeListener { void onGamepadSchemeChange(int position); }
    public interface OnReturnToDesktopListener { void onReturnToDesktop(); }
    public interface OnHangUpListener { void onHangUp(); }

    /**
     * 自定义选中、未选中和末位特殊颜色的 ArrayAdapter。
     * 启用 hasNewSchemeItem 时，末位项显示为绿色。
     */
    private static class CheckedArrayAdapter<T> extends ArrayAdapter<T> {
        /**
         * -1 means no row is checked. Callers set it before or after the spinner selection changes
         * so the dropdown highlight follows.
         */
        private int selectedPosition = -1;
        private boolean hasNewSchemeItem = false;

        public CheckedArrayAdapter(Context context, int resource, T[] objects) {
            super(context, resource, objects);
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public void setHasNewSchemeItem(boolean hasNewSchemeItem) {
            this.hasNewSchemeItem = hasNewSchemeItem;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The base view is restyled only when it is a CheckedTextView. The checked row is
            // black, the last row uses a fixed accent color only when hasNewSchemeItem is true,
            // and all others are white.
            View view = super.getDropDownView(position, convertView, parent);
            if (view instanceof CheckedTextView) {
                CheckedTextView textView = (CheckedTextView) view;
                textView.setChecked(position == selectedPosition);
                // Removing the check mark drawable leaves the text color as the only sign of the
                // checked row.
                textView.setCheckMarkDrawable(null);

                // 仅末位命令项允许特殊颜色
                boolean isNewSchemeItem = position == getCount() - 1;
                // The checked row's color wins over the last-row accent.
                if (position == selectedPosition) {
                    textView.setTextColor(Color.BLACK);
                } else if (hasNewSchemeItem && isNewSchemeItem) {
                    textView.setTextColor(Color.parseColor("#89D833"));
                } else {
                    textView.setTextColor(Color.WHITE);
                }
            }
            return view;
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncating.
     * Example: 16dp at density 3 gives 48 px.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
