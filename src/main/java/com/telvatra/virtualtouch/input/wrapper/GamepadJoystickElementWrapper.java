/*
 * Forwards a joystick view's direction changes to the bridge as left-stick or right-stick values.
 * The view reports x and y, and the listener converts each one to a signed 16-bit axis value,
 * negating y first. It sends them to the stick named by stickSide. The side is persisted through
 * InputConfiguration, and cleanup recentres that stick.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.input.GamepadJoystickView;
import com.telvatra.virtualtouch.input.base.InputConfiguration;

public class GamepadJoystickElementWrapper extends InputElementWrapper {
    private static final String TYPE = "gamepad_joystick";
    private static final String SIDE_LEFT = "left";
    private static final String SIDE_RIGHT = "right";

    private GamepadJoystickView joystickView;
    /**
     * Always "left" or "right"; setStickSide turns anything else into left.
     */
    private String stickSide = SIDE_LEFT;

    @Override
    protected View createView(Context context) {
        joystickView = new GamepadJoystickView(context);
        joystickView.setOnDirectionChangeListener((x, y) -> {
            if (inputBridge == null) {
                return;
            }

            short axisX = toAxisValue(x);
            // Negated before conversion, so a positive y from the view becomes a negative axis
            // value.
            short axisY = toAxisValue(-y);
            if (SIDE_RIGHT.equals(stickSide)) {
                inputBridge.sendRightStick(axisX, axisY);
            } else {
                inputBridge.sendLeftStick(axisX, axisY);
            }
        });
        return joystickView;
    }

    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // Touch handling is delegated entirely to the view, which fires the listener above.
        return joystickView != null && joystickView.onTouchEvent(event);
    }

    public void setStickSide(String side) {
        // The comparison is case-sensitive, so "Right" or null both become left.
        stickSide = SIDE_RIGHT.equals(side) ? SIDE_RIGHT : SIDE_LEFT;
        if (joystickView != null) {
            joystickView.setStickSide(stickSide);
        }
    }

    public GamepadJoystickView getJoystickView() {
        return joystickView;
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {
        config.setProperty("stickSide", stickSide);
    }

    @Override
    protected void loadCustomProperties(InputConfiguration config) {
        Object value = config.getProperty("stickSide");
        // A missing or non-string value keeps the current side.
        if (value instanceof String) {
            setStickSide((String) value);
        }
    }

    @Override
    public void cleanup() {
        // Sends a centred (0,0) to the stick in use, so no deflection remains after removal.
        if (inputBridge != null) {
            if (SIDE_RIGHT.equals(stickSide)) {
                inputBridge.sendRightStick((short) 0, (short) 0);
            } else {
                inputBridge.sendLeftStick((short) 0, (short) 0);
            }
        }
        super.cleanup();
    }

    // Maps [-1, 1] onto the signed 16-bit axis range
    private short toAxisValue(float value) {
        float clampedValue = Math.max(-1.0f, Math.min(1.0f, value));
        // Positive values scale by 32767 and negative by 32768, so both ends fit a short. 1.0
        // gives 32767 and -1.0 gives -32768. 0.5 gives 16383.5, which the int cast truncates
        // toward zero to 16383.
        int axisValue = (int) (clampedValue * (clampedValue > 0 ? 32767.0f : 32768.0f));
        return (short) axisValue;
    }

    @Override
    public String getElementType() {
        return TYPE;
    }
}
