/*
 * Maps an on-screen gamepad button or trigger to controller state sent through inputBridge, and
 * keeps its normal and pressed icons in step. A touch down marks the element pressed, switches the
 * view image and sends either a button flag or the pressed trigger value. Up, cancel and cleanup
 * share releaseIfNeeded to send the released state. Icons are saved by drawable name and resolved
 * back to resource ids on load, with per-button default drawables when a name does not resolve.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.GamepadButtonView;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.gamepad.GamepadInputConstants;

public class GamepadButtonElementWrapper extends InputElementWrapper {
    private static final String TAG = "GamepadButtonWrapper";

    private GamepadButtonView buttonView;
    /**
     * Only "trigger" selects trigger output; any other value, including an unknown one read from a
     * configuration, is handled as a button.
     */
    private String controlType = "button";
    private short buttonFlag = 0;
    private String triggerSide = "left";
    private int normalIconResId = 0;
    private int pressedIconResId = 0;
    private String normalIconName = "";
    private String pressedIconName = "";
    private boolean isPressed = false;

    @Override
    protected View createView(Context context) {
        buttonView = new GamepadButtonView(context);
        return buttonView;
    }

    @Override
    protected boolean handleGameInput(MotionEvent event) {
        if (inputBridge == null || buttonView == null) {
            return false;
        }

        // getActionMasked strips the pointer index before matching DOWN, UP and CANCEL; other
        // actions are not consumed.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A second DOWN while pressed is consumed without resending the pressed state.
                if (!isPressed) {
                    isPressed = true;
                    buttonView.setPressedVisual(true);
                    sendPressedState(true);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseIfNeeded();
                return true;

            default:
                return false;
        }
    }

    public void configureButton(short buttonFlag, int normalIconResId, int pressedIconResId,
                                String normalIconName, String pressedIconName) {
        controlType = "button";
        this.buttonFlag = buttonFlag;
        setIconResources(normalIconResId, pressedIconResId, normalIconName, pressedIconName);
    }

    public void configureTrigger(String triggerSide, int normalIconResId, int pressedIconResId,
                                 String normalIconName, String pressedIconName) {
        controlType = "trigger";
        // Any side other than exactly "right" becomes "left": "RIGHT" or null both give the left
        // trigger.
        this.triggerSide = "right".equals(triggerSide)
                ? "right"
                : "left";
        setIconResources(normalIconResId, pressedIconResId, normalIconName, pressedIconName);
    }

    private void setIconResources(int normalIconResId, int pressedIconResId,
                                  String normalIconName, String pressedIconName) {
        this.normalIconResId = normalIconResId;
        // A pressed icon of 0 reuses the normal one, so pressing shows the normal image rather
        // than none.
        this.pressedIconResId = pressedIconResId != 0 ? pressedIconResId : normalIconResId;
        this.normalIconName = normalIconName == null ? "" : normalIconName;
        // A null pressed name copies the normal name, so both names are saved as non-null strings.
        this.pressedIconName = pressedIconName == null ? this.normalIconName : pressedIconName;

        // Ids set before the view exists are kept only in the fields.
        if (buttonView != null) {
            buttonView.setImageResources(this.normalIconResId, this.pressedIconResId);
        }
    }

    private void sendPressedState(boolean pressed) {
        if ("trigger".equals(controlType)) {
            // 扳机按下为全程值，松开为 0
            byte value = pressed ? GamepadInputConstants.TRIGGER_PRESSED : GamepadInputConstants.TRIGGER_RELEASED;
            if ("right".equals(triggerSide)) {
                inputBridge.setRightTrigger(value);
            } else {
                inputBridge.setLeftTrigger(value);
            }
            return;
        }

        // Flag 0 means no button is assigned, so nothing is sent and only a warning is logged.
        if (buttonFlag != 0) {
            inputBridge.setControllerButton(buttonFlag, pressed);
        } else {
            Log.w(TAG, "sendPressedState: buttonFlag is empty");
        }
    }

    private void releaseIfNeeded() {
        // Returns early when not pressed, so cleanup after a normal release sends no second
        // release.
        if (!isPressed) {
            return;
        }

        isPressed = false;
        buttonView.setPressedVisual(false);
        sendPressedState(false);
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {
        // Every field is saved whatever the control type, so a trigger keeps its buttonFlag and a
        // button keeps its triggerSide.
        config.setProperty("gamepadControlType", controlType);
        config.setProperty("buttonFlag", (int) buttonFlag);
        config.setProperty("triggerSide", triggerSide);
        config.setProperty("normalIcon", normalIconName);
        config.setProperty("pressedIcon", pressedIconName);
    }

    @Override
    protected void loadCustomProperties(InputConfiguration config) {
        Object controlTypeObj = config.getProperty("gamepadControlType");
        if (controlTypeObj instanceof String) {
            controlType = (String) controlTypeObj;
        }

        Object buttonFlagObj = config.getProperty("buttonFlag");
        if (buttonFlagObj instanceof Number) {
            buttonFlag = ((Number) buttonFlagObj).shortValue();
        }

        Object triggerSideObj = config.getProperty("triggerSide");
        if (triggerSideObj instanceof String) {
            // The side is stored as read, without the right/left step of configureTrigger;
            // sendPressedState treats any value other than "right" as left.
            triggerSide = (String) triggerSideObj;
        }

        normalIconName = stringProperty(config, "normalIcon");
        pressedIconName = stringProperty(config, "pressedIcon");
        // Empty names, or names that match no drawable, resolve to 0, which ensureIconResources
        // then tries to replace with defaults.
        normalIconResId = drawableId(normalIconName);
        pressedIconResId = drawableId(pressedIconName);
        ensureIconResources();

        // When pressed is still 0, it takes the normal id, which is itself 0 if no name resolved
        // and no default matched.
        if (pressedIconResId == 0) {
            pressedIconResId = normalIconResId;
        }

        if (buttonView != null) {
            buttonView.setImageResources(normalIconResId, pressedIconResId);
        }
    }

    private void ensureIconResources() {
        // A resolved normal icon wins and no default is applied, even if the pressed name did not
        // resolve.
        if (normalIconResId != 0) {
            if (pressedIconResId == 0) {
                pressedIconResId = normalIconResId;
            }
            return;
        }

        // Defaults replace both icons, including a pressed icon that did resolve by name.
        if ("trigger".equals(controlType)) {
            if ("right".equals(triggerSide)) {
                setFallbackIcons(R.drawable.gamepad_trigger_rt, R.drawable.gamepad_trigger_rt_pressed);
            } else {
                setFallbackIcons(R.drawable.gamepad_trigger_lt, R.drawable.gamepad_trigger_lt_pressed);
            }
            return;
        }

        // 按按钮标志位选择默认图标
        if (buttonFlag == GamepadInputConstants.BUTTON_LB) {
            setFallbackIcons(R.drawable.gamepad_btn_lb, R.drawable.gamepad_btn_lb_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_RB) {
            setFallbackIcons(R.drawable.gamepad_btn_rb, R.drawable.gamepad_btn_rb_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_LS) {
            setFallbackIcons(R.drawable.gamepad_btn_ls, R.drawable.gamepad_btn_ls_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_RS) {
            setFallbackIcons(R.drawable.gamepad_btn_rs, R.drawable.gamepad_btn_rs_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_SELECT) {
            setFallbackIcons(R.drawable.gamepad_btn_select, R.drawable.gamepad_btn_select_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_START) {
            setFallbackIcons(R.drawable.gamepad_btn_start, R.drawable.gamepad_btn_start_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_A) {
            setFallbackIcons(R.drawable.gamepad_btn_a, R.drawable.gamepad_btn_a_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_B) {
            setFallbackIcons(R.drawable.gamepad_btn_b, R.drawable.gamepad_btn_b_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_X) {
            setFallbackIcons(R.drawable.gamepad_btn_x, R.drawable.gamepad_btn_x_pressed);
        } else if (buttonFlag == GamepadInputConstants.BUTTON_Y) {
            // A flag with no listed default leaves the icons unresolved.
            setFallbackIcons(R.drawable.gamepad_btn_y, R.drawable.gamepad_btn_y_pressed);
        }
    }

    private void setFallbackIcons(int normalResId, int pressedResId) {
        normalIconResId = normalResId;
        pressedIconResId = pressedResId != 0 ? pressedResId : normalResId;
        // Names are recomputed from the default ids, so a later save stores real drawable names
        // instead of the ones that failed to resolve.
        normalIconName = resourceName(normalResId);
        pressedIconName = resourceName(pressedIconResId);
    }

    private String stringProperty(InputConfiguration config, String key) {
        Object value = config.getProperty(key);
        return value instanceof String ? (String) value : "";
    }

    private int drawableId(String iconName) {
        if (iconName == null || iconName.isEmpty() || context == null) {
            return 0;
        }

        // Looks up the name in the app's package first, then in the package of the R class;
        // getIdentifier returns 0 when neither has it.
        int resId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (resId == 0) {
            resId = context.getResources().getIdentifier(iconName, "drawable", R.class.getPackage().getName());
        }
        return resId;
    }

    private String resourceName(int resId) {
        if (resId == 0 || context == null) {
            return "";
        }

        // getResourceEntryName throws for an unknown id, and any exception yields an empty name,
        // which loads back as 0.
        try {
            return context.getResources().getResourceEntryName(resId);
        } catch (Exception ignored) {
            return "";
        }
    }

    public int getNormalIconResId() {
        return normalIconResId;
    }

    public short getButtonFlag() {
        return buttonFlag;
    }

    /**
     * Unknown control types read from a configuration give false here, yet sendPressedState still
     * sends button flags for them.
     */
    public boolean isButtonControl() {
        return "button".equals(controlType);
    }

    @Override
    public void cleanup() {
        // Sends the release before super.cleanup runs, so a held button or trigger is not left
        // reported as pressed.
        releaseIfNeeded();
        super.cleanup();
    }

    @Override
    public String getElementType() {
        return "gamepad_button";
    }
}
