/*
 * Turns touches on an image view into one pressed direction on a virtual controller d-pad.
 * handleGameInput maps each touch point to a direction with resolveButton. updateActiveButton then
 * releases the old direction and presses the new one through inputBridge, so activeButton is the
 * only direction ever reported held. The image is switched to the matching icon. Icons come from
 * configureIcons or from drawable names stored in an InputConfiguration; on load, any that are
 * missing are filled with built-in drawables. createView must run first, because input is ignored
 * while dpadView is null.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.gamepad.GamepadInputConstants;

public class GamepadDpadElementWrapper extends InputElementWrapper {

    private static final short BUTTON_NONE = 0x0000;

    private static final String TYPE = "gamepad_dpad";

    private ImageView dpadView;
    /**
     * The one direction currently reported pressed to the bridge; BUTTON_NONE means nothing is
     * held.
     */
    private short activeButton = BUTTON_NONE;
    /**
     * An id of 0 means "no icon set": getIconForButton falls back to normalIconResId, and
     * setImageForButton leaves the image alone when the result is still 0.
     */
    private int normalIconResId = 0;
    private int upIconResId = 0;
    private int rightIconResId = 0;
    private int downIconResId = 0;
    private int leftIconResId = 0;
    /**
     * Names are kept beside the ids because saveCustomProperties persists names, not ids.
     */
    private String normalIconName = "";
    private String upIconName = "";
    private String rightIconName = "";
    private String downIconName = "";
    private String leftIconName = "";

    @Override
    protected View createView(Context context) {
        dpadView = new ImageView(context);
        dpadView.setBackgroundColor(Color.TRANSPARENT);
        dpadView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dpadView.setAdjustViewBounds(false);
        dpadView.setPadding(0, 0, 0, 0);
        return dpadView;
    }

    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // Without a bridge or a view the event is not consumed.
        if (inputBridge == null || dpadView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the view resolves to BUTTON_NONE, which releases anything still
                // held.
                updateActiveButton(resolveButton(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the bounds are skipped, so sliding off the pad keeps the last
                // direction pressed until up or cancel.
                if (isPointInside(event.getX(), event.getY())) {
                    updateActiveButton(resolveButton(event.getX(), event.getY()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseActiveButton();
                return true;
            default:
                return false;
        }
    }

    public void configureIcons(int normalResId, int upResId, int rightResId, int downResId, int leftResId,
            String normalName, String upName, String rightName, String downName, String leftName) {
        this.normalIconResId = normalResId;
        this.upIconResId = upResId;
        this.rightIconResId = rightResId;
        this.downIconResId = downResId;
        this.leftIconResId = leftResId;
        this.normalIconName = safeName(normalName);
        this.upIconName = safeName(upName);
        this.rightIconName = safeName(rightName);
        this.downIconName = safeName(downName);
        this.leftIconName = safeName(leftName);
        // Refreshes the image at once for the current activeButton, so new icons show even
        // mid-press.
        setImageForButton(activeButton);
    }

    // Picks the button (up 1, down 2, left 4, right 8) by the dominant axis from the centre
    private short resolveButton(float x, float y) {
        int width = dpadView != null ? dpadView.getWidth() : 0;
        int height = dpadView != null ? dpadView.getHeight() : 0;

        // Before layout the size is 0, so nothing is pressed.
        if (width <= 0 || height <= 0 || !isPointInside(x, y)) {
            return BUTTON_NONE;
        }

        float centerX = width / 2.0f;
        float centerY = height / 2.0f;
        float deltaX = x - centerX;
        float deltaY = y - centerY;

        // The strict comparison sends ties to the vertical axis. In a 100x100 view, a touch at
        // (80,20) gives deltaX 30 and deltaY -30, so it resolves to UP. The exact centre (50,50)
        // gives DOWN because deltaY >= 0.
        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            return deltaX >= 0 ? GamepadInputConstants.BUTTON_RIGHT : GamepadInputConstants.BUTTON_LEFT;
        }
        return deltaY >= 0 ? GamepadInputConstants.BUTTON_DOWN : GamepadInputConstants.BUTTON_UP;
    }

    private boolean isPointInside(float x, float y) {
        int width = dpadView != null ? dpadView.getWidth() : 0;
        int height = dpadView != null ? dpadView.getHeight() : 0;
        // The bounds are inclusive, so x == width still counts as inside.
        return width > 0 && height > 0 && x >= 0 && y >= 0 && x <= width && y <= height;
    }

    private void updateActiveButton(short nextButton) {
        // Repeated moves within one direction make no bridge calls, so a press is never re-sent.
        if (nextButton == activeButton) {
            return;
        }

        // The old direction is released before the new one is pressed, so the bridge never sees
        // two directions at once.
        if (activeButton != BUTTON_NONE) {
            inputBridge.setControllerButton(activeButton, false);
        }

        activeButton = nextButton;

        if (activeButton != BUTTON_NONE) {
            inputBridge.setControllerButton(activeButton, true);
        }

        setImageForButton(activeButton);
    }

    private void releaseActiveButton() {
        // Even with nothing held, the image is reset to the normal icon.
        if (activeButton == BUTTON_NONE) {
            setImageForButton(BUTTON_NONE);
            return;
        }

        inputBridge.setControllerButton(activeButton, false);
        activeButton = BUTTON_NONE;
        setImageForButton(activeButton);
    }

    private void setImageForButton(short button) {
        if (dpadView == null) {
            return;
        }

        int resId = getIconForButton(button);
        if (resId != 0) {
            dpadView.setImageResource(resId);
        }
    }

    private int getIconForButton(short button) {
        if (button == GamepadInputConstants.BUTTON_UP) {
            return upIconResId != 0 ? upIconResId : normalIconResId;
        }
        if (button == GamepadInputConstants.BUTTON_RIGHT) {
            return rightIconResId != 0 ? rightIconResId : normalIconResId;
        }
        if (button == GamepadInputConstants.BUTTON_DOWN) {
            return downIconResId != 0 ? downIconResId : normalIconResId;
        }
        if (button == GamepadInputConstants.BUTTON_LEFT) {
            return leftIconResId != 0 ? leftIconResId : normalIconResId;
        }
        return normalIconResId;
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {
        // Only names are written; loadCustomProperties turns them back into ids through
        // drawableId.
        config.setProperty("normalIcon", normalIconName);
        config.setProperty("upIcon", upIconName);
        config.setProperty("rightIcon", rightIconName);
        config.setProperty("downIcon", downIconName);
        config.setProperty("leftIcon", leftIconName);
    }

    @Override
    protected void loadCustomProperties(InputConfiguration config) {
        // Missing or non-string values become "". drawableId maps that to 0, and
        // ensureIconResources then substitutes a default.
        normalIconName = stringProperty(config, "normalIcon");
        upIconName = stringProperty(config, "upIcon");
        rightIconName = stringProperty(config, "rightIcon");
        downIconName = stringProperty(config, "downIcon");
        leftIconName = stringProperty(config, "leftIcon");
        normalIconResId = drawableId(normalIconName);
        upIconResId = drawableId(upIconName);
        rightIconResId = drawableId(rightIconName);
        downIconResId = drawableId(downIconName);
        leftIconResId = drawableId(leftIconName);
        ensureIconResources();
        // Shows the normal icon whatever activeButton currently is.
        setImageForButton(BUTTON_NONE);
    }

    /**
     * Fills each unset id with a built-in drawable and records its entry name, so the next save
     * persists the default rather than "".
     */
    private void ensureIconResources() {
        if (normalIconResId == 0) {
            normalIconResId = R.drawable.gamepad_dpad_all;
            normalIconName = resourceName(normalIconResId);
        }
        if (upIconResId == 0) {
            upIconResId = R.drawable.gamepad_dpad_all_up;
            upIconName = resourceName(upIconResId);
        }
        if (rightIconResId == 0) {
            rightIconResId = R.drawable.gamepad_dpad_all_right;
            rightIconName = resourceName(rightIconResId);
        }
        if (downIconResId == 0) {
            downIconResId = R.drawable.gamepad_dpad_all_down;
            downIconName = resourceName(downIconResId);
        }
        if (leftIconResId == 0) {
            leftIconResId = R.drawable.gamepad_dpad_all_left;
            leftIconName = resourceName(leftIconResId);
        }
    }

    private String stringProperty(InputConfiguration config, String key) {
        Object value = config.getProperty(key);
        return value instanceof String ? (String) value : "";
    }

    private int drawableId(String name) {
        if (name == null || name.isEmpty() || context == null) {
            return 0;
        }

        // Looks first in the app's package, then in the package of the R class; the two differ
        // when the application id is not the code's package.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0) {
            resId = context.getResources().getIdentifier(name, "drawable", R.class.getPackage().getName());
        }
        return resId;
    }

    private String resourceName(int resId) {
        if (resId == 0 || context == null) {
            return "";
        }
        try {
            return context.getResources().getResourceEntryName(resId);
        } catch (Exception e) {
            return "";
        }
    }

    public int getNormalIconResId() {
        return normalIconResId;
    }

    @Override
    public void cleanup() {
        // Releases a held direction before the base cleanup, so the controller is not left with it
        // pressed.
        releaseActiveButton();
        super.cleanup();
    }

    private String safeName(String name) {
        return name != null ? name : "";
    }

    @Override
    public String getElementType() {
        return TYPE;
    }
}
