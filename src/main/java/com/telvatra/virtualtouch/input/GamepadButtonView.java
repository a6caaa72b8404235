/*
 * Image view that shows one of two drawable resources depending on a pressed flag set by the
 * caller; it does no touch handling of its own.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GamepadButtonView extends ImageView {
    private int normalResId;
    private int pressedResId;
    private boolean pressedVisual;

    public GamepadButtonView(Context context) {
        this(context, null);
    }

    public GamepadButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamepadButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A transparent background, no padding and FIT_CENTER let the image fill the bounds while
        // keeping its aspect ratio.
        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(false);
        setPadding(0, 0, 0, 0);
    }

    public void setImageResources(int normalResId, int pressedResId) {
        this.normalResId = normalResId;
        // A pressed id of 0 reuses the normal image. The current pressed state is then reapplied
        // so the new images show at once.
        this.pressedResId = pressedResId != 0 ? pressedResId : normalResId;
        setPressedVisual(pressedVisual);
    }

    public void setPressedVisual(boolean pressedVisual) {
        this.pressedVisual = pressedVisual;
        int resId = pressedVisual ? pressedResId : normalResId;
        // 0 means no resource has been set yet, and the current image is left as is.
        if (resId != 0) {
            setImageResource(resId);
        }
    }
}
