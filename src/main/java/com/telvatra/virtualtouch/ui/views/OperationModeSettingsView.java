/*
 * Switches between three operation modes with a radio group and shows only the content pane of the
 * selected mode. The field currentMode holds the selection. User taps go through the group
 * listener, which updates the panes and reports the old and new mode to OnModeChangeListener,
 * while selectMode sets the mode from code. The experience button reports the current mode to its
 * own listener, and the view starts in MODE_MOUSE.
 */
package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvatra.virtualtouch.R;

/**
 * 操作方式设置视图
 * 提供触屏模式、鼠标模式、自定义方案，以及体验按钮
 */
public class OperationModeSettingsView extends FrameLayout {

    // 模式常量
    public static final int MODE_MOUSE = 0;
    public static final int MODE_TOUCH = 1;
    public static final int MODE_CUSTOM = 2;

    // 模式切换监听器
    public interface OnModeChangeListener {
        void onModeChanged(int oldMode, int newMode);
    }

    // 体验按钮点击监听器
    public interface OnExperienceClickListener {
        void onExperienceClick(int currentMode);
    }
    private RadioButton radioTouchMode;
    private RadioButton radioMouseMode;
    private RadioButton radioCustomMode;
    private View contentCustomMode;
    private Button btnExperience;
    private RadioGroup radioGroupNav;
    private View contentTouchMode;
    private View contentMouseMode;
    /**
     * Starts at -1, which matches no mode, so the selectMode(MODE_MOUSE) call in initView gets
     * past its equality check.
     */
    private int currentMode = -1;
    private OnModeChangeListener onModeChangeListener;
    private OnExperienceClickListener onExperienceClickListener;


    public OperationModeSettingsView(Context context) {
        this(context, null);
    }

    public OperationModeSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperationModeSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_operation_settings, this, false);
        rootView.setBackgroundColor(0x80000000);
        // A clickable root consumes touches on the translucent overlay, so they do not fall
        // through to views underneath.
        rootView.setClickable(true);
        rootView.setFocusable(true);
        addView(rootView);

        btnExperience = findViewById(R.id.btn_experience);
        radioGroupNav = findViewById(R.id.radio_group_nav);
        radioTouchMode = findViewById(R.id.radio_touch_mode);
        radioMouseMode = findViewById(R.id.radio_mouse_mode);
        radioCustomMode = findViewById(R.id.radio_custom_mode);
        contentTouchMode = findViewById(R.id.content_touch_mode);
        contentMouseMode = findViewById(R.id.content_mouse_mode);
        contentCustomMode = findViewById(R.id.content_custom_mode);

        setupClickListeners();
        // Runs during construction, before any listener can be set, so the initial mode is never
        // reported.
        selectMode(MODE_MOUSE);
    }

    private void setupClickListeners() {
        btnExperience.setOnClickListener(v -> {
            if (onExperienceClickListener != null) {
                onExperienceClickListener.onExperienceClick(currentMode);
            }
        });

        radioGroupNav.setOnCheckedChangeListener((group, checkedId) -> {
            int newMode;
            // Unknown ids return early and leave currentMode and the panes unchanged.
            if (checkedId == R.id.radio_touch_mode) {
                newMode = MODE_TOUCH;
            } else if (checkedId == R.id.radio_mouse_mode) {
                newMode = MODE_MOUSE;
            } else if (checkedId == R.id.radio_custom_mode) {
                newMode = MODE_CUSTOM;
            } else {
                return;
            }
            // Checking the mode that is already current reports nothing; oldMode is the previous
            // value, so tapping Touch while in Mouse reports (0, 1).
            if (currentMode != newMode) {
                int oldMode = currentMode;
                currentMode = newMode;
                updateContentVisibility(newMode);
                if (onModeChangeListener != null) {
                    onModeChangeListener.onModeChanged(oldMode, newMode);
                }
            }
        });
    }

    /** 程序化选中模式（用于初始化，不触发 onModeChanged） */
    public void selectMode(int mode) {
        // currentMode is set before the radio button is checked, so when setChecked fires the
        // group listener, that listener finds the mode unchanged and skips onModeChanged.
        if (currentMode == mode) {
            return;
        }
        currentMode = mode;
        // A value outside the three constants still becomes currentMode, but no button is checked
        // and all three panes are hidden.
        switch (mode) {
            case MODE_MOUSE:
                radioMouseMode.setChecked(true);
                break;
            case MODE_TOUCH:
                radioTouchMode.setChecked(true);
                break;
            case MODE_CUSTOM:
                radioCustomMode.setChecked(true);
                break;
        }
        updateContentVisibility(mode);
    }

    private void updateContentVisibility(int mode) {
        // For a known mode exactly one pane is VISIBLE; GONE removes the others from layout.
        contentTouchMode.setVisibility(mode == MODE_TOUCH ? VISIBLE : GONE);
        contentMouseMode.setVisibility(mode == MODE_MOUSE ? VISIBLE : GONE);
        contentCustomMode.setVisibility(mode == MODE_CUSTOM ? VISIBLE : GONE);
    }

    /**
     * Any spec that is not EXACTLY becomes EXACTLY at the offered size, as in the custom settings
     * view, so the overlay fills the space it is given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setOnExperienceClickListener(OnExperienceClickListener listener) {
        this.onExperienceClickListener = listener;
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        this.onModeChangeListener = listener;
    }
}
