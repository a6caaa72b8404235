package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.KeyboardTranslator;
import com.telvatra.virtualtouch.input.VirtualKeyboard;

public class InputModeControlView extends ConstraintLayout {

    /**
     * currentMode starts at 0 (MODE_TOUCH). That is why the initial selectMode(MODE_MOUSE) is not
     * skipped by the same-mode check.
     */
    public static final int MODE_KEYBOARD = 2;
    public static final int MODE_MOUSE = 1;
    public static final int MODE_TOUCH = 0;

    private Button btnMouseMode;
    private Button btnKeyboardMode;
    private Button btnClose;
    private FrameLayout contentContainer;

    private int currentMode = MODE_TOUCH; // Default mode 0

    private int selectedColor;
    private int selectedTextColor;
    private int unselectedColor;
    private int unselectedTextColor;

    private VirtualKeyboard virtualKeyboard; // Virtual keyboard instance
    private FrameLayout keyboardContainer; // Keyboard container View
    private KeyboardTranslator keyboardTranslator; // Keyboard event translator
    private View keyboardModeView; // Keyboard mode root View (layout_keyboard_mode)

    private View mouseContentView, touchContentView;
    private OnModeChangeListener onModeChangeListener;
    private OnCloseClickListener onCloseClickListener;

    public InputModeControlView(Context context) {
        this(context, null);
    }

    public InputModeControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputModeControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_input_mode_control, this, true);

        // Load color resource
        selectedColor = context.getResources().getColor(R.color.theme_green, null);
        selectedTextColor = 0xFF000000; // Black
        unselectedColor = 0xFF000000; // Black background
        unselectedTextColor = 0xFFFFFFFF; // White text

        btnMouseMode = findViewById(R.id.btn_mouse_mode);
        btnKeyboardMode = findViewById(R.id.btn_keyboard_mode);
        btnClose = findViewById(R.id.btn_close);
        contentContainer = findViewById(R.id.content_container);

        setupClickListeners();

        // Set default state (Mouse mode selected)
        selectMode(MODE_MOUSE);
    }

    private void setupClickListeners() {
        btnMouseMode.setOnClickListener(v -> {
            if (currentMode != MODE_MOUSE) {
                selectMode(MODE_MOUSE);
            }
        });

        btnKeyboardMode.setOnClickListener(v -> {
            if (currentMode != MODE_KEYBOARD) {
                selectMode(MODE_KEYBOARD);
            }
        });

        btnClose.setOnClickListener(v -> {
            if (onCloseClickListener != null) {
                onCloseClickListener.onCloseClick();
            }
        });
    }

    /**
     * Select mode
     * @param mode Mode constant (MODE_TOUCH, MODE_MOUSE or MODE_KEYBOARD)
     */
    public void selectMode(int mode) {
        // Re-selecting the current mode does nothing and fires no callback.
        if (currentMode == mode) {
            return;
        }

        int oldMode = currentMode;
        // Must be set before updateButtonStates, which reads the field rather than a parameter.
        currentMode = mode;

        // Update tab state
        updateButtonStates();

        // Update content area
        updateContentArea(mode);

        // Callback
        if (onModeChangeListener != null) {
            // The listener is still null during construction, so the initial selection is never
            // reported.
            onModeChangeListener.onModeChanged(oldMode, mode);
        }
    }

    /**
     * Update button state
     */
    private void updateButtonStates() {
        // Touch mode hides both tabs, so it can only be left through a call to selectMode from
        // outside.
        if (currentMode == MODE_TOUCH) {
            btnMouseMode.setVisibility(GONE);
            btnKeyboardMode.setVisibility(GONE);
        } else {
            btnMouseMode.setVisibility(VISIBLE);
            btnKeyboardMode.setVisibility(VISIBLE);
            if (currentMode == MODE_MOUSE) {
                setButtonSelected(btnMouseMode, true);
                setButtonSelected(btnKeyboardMode, false);
            } else {
                setButtonSelected(btnMouseMode, false);
                setButtonSelected(btnKeyboardMode, true);
            }
        }
    }

    /**
     * Set button selected state
     */
    private void setButtonSelected(Button button, boolean selected) {
        if (selected) {
            button.setBackgroundTintList(ColorStateList.valueOf(selectedColor));
            button.setTextColor(selectedTextColor);
        } else {
            button.setBackgroundTintList(ColorStateList.valueOf(unselectedColor));
            button.setTextColor(unselectedTextColor);
        }
    }

    /**
     * Update content area
     */
    private void updateContentArea(int mode) {
        // Clear current content
        contentContainer.removeAllViews();

        // The content views are cached and re-added. removeAllViews above must detach them first,
        // otherwise addView throws because the child already has a parent.
        if (mode == MODE_TOUCH) {
            // No padding, content occupies entire space
            contentContainer.setPadding(0, 0, 0, 0);

            showTouchContent();
        } else if (mode == MODE_MOUSE) {
            // Set content padding
            float density = getContext().getResources().getDisplayMetrics().density;
            // For example, density 2.75 gives 192px. The horizontal padding of 40 is raw pixels,
            // not dp.
            int paddingTop = (int) (70 * density);
            contentContainer.setPadding(40, paddingTop, 40, 0);

            // Switch to layout_mouse_mode layout for mouse mode
            showMouseContent();
        } else {
            // No padding, content occupies entire space
            contentContainer.setPadding(0, 0, 0, 0);

            // Switch to layout_keyboard_mode layout for keyboard mode
            showKeyboardContent();
        }
    }

    /**
     * Show mouse interface
     */
    private void showMouseContent() {
        // Inflated once without attaching, so it picks up the container's LayoutParams. It is then
        // reused on every switch.
        if (mouseContentView == null) {
            mouseContentView = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_mouse_mode, contentContainer, false);
        }
        contentContainer.addView(mouseContentView);

        // The keyboard lives inside the detached keyboard view and is hidden explicitly when
        // switching to mouse mode.
        if(virtualKeyboard!=null){
            virtualKeyboard.hide();
        }

    }

    /**
     * Show keyboard interface
     */
    private void showKeyboardContent() {
        // The keyboard is built only once, after the first layout pass, when the container has a
        // real size.
        if (keyboardModeView == null) {
            // Load keyboard mode layout
            keyboardModeView = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_keyboard_mode, contentContainer, false);

            // Get keyboard container
            keyboardContainer = keyboardModeView.findViewById(R.id.keyboard_container);

            // Wait for layout completion before initializing keyboard (need to get container size)
            keyboardContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so later layout passes don't create another translator
                            // and keyboard.
                            keyboardContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Get container size
                            int containerWidth = keyboardContainer.getWidth();
                            int containerHeight = keyboardContainer.getHeight();

                            // Create keyboard translator
                            keyboardTranslator = new KeyboardTranslator();

                            // Create virtual keyboard
                            virtualKeyboard = new VirtualKeyboard(keyboardContainer, getContext(), keyboardTranslator);

                            // Initialize keyboard (using container size)
                            virtualKeyboard.initKeyboard(containerWidth, containerHeight);

                            // Set opacity
                            virtualKeyboard.setOpacity(80);

                            // Show keyboard
                            virtualKeyboard.show();
                        }
                    });
        }
        contentContainer.addView(keyboardModeView);

        // If keyboard is initialized, show it
        if (virtualKeyboard != null) {
            // On the first visit this is still null, and the keyboard is shown from the layout
            // listener instead.
            virtualKeyboard.show();
        }

    }

    /**
     * Show touch interface
     */
    private void showTouchContent() {
        if (touchContentView == null) {
            touchContentView = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_touch_guide, contentContainer, false);
        }
        contentContainer.addView(touchContentView);


        // Hide the keyboard
        if(virtualKeyboard!=null){
            virtualKeyboard.hide();
        }

    }

    /**
     * Get current mode
     * @return Current mode (MODE_TOUCH, MODE_MOUSE or MODE_KEYBOARD)
     */
    public int getCurrentMode() {
        return currentMode;
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        this.onModeChangeListener = listener;
    }

    public void setOnCloseClickListener(OnCloseClickListener listener) {
        this.onCloseClickListener = listener;
    }

    /**
     * Mode change callback interface
     */
    public interface OnModeChangeListener {
        void onModeChanged(int oldMode, int newMode);
    }

    /**
     * Close button click callback interface
     */
    public interface OnCloseClickListener {
        void onCloseClick();
    }

    /**
     * Set whether mouse and keyboard mode buttons are visible
     * @param visible true to show, false to hide
     */
    public void setModeButtonsVisible(boolean visible) {
        // Overrides the visibility set by updateButtonStates until the next mode change resets it.
        int visibility = visible ? VISIBLE : GONE;
        btnMouseMode.setVisibility(visibility);
        btnKeyboardMode.setVisibility(visibility);
    }

    /**
     * Set whether mouse mode button is visible
     * @param visible true to show, false to hide
     */
    public void setMouseButtonVisible(boolean visible) {
        btnMouseMode.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Set whether keyboard mode button is visible
     * @param visible true to show, false to hide
     */
    public void setKeyboardButtonVisible(boolean visible) {
        btnKeyboardMode.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Get virtual keyboard instance (for operations like hiding keyboard)
     * @return VirtualKeyboard instance, may be null (if keyboard not initialized)
     */
    public VirtualKeyboard getVirtualKeyboard() {
        // Stays null until keyboard mode has been shown and laid out once.
        return virtualKeyboard;
    }
}
