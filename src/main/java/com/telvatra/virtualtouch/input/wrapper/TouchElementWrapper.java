/*
 * Wraps a VirtualTouchView as an input element. createView builds the view and registers this
 * wrapper as its listener, and handleGameInput feeds it raw motion events. Each mouse, scroll or
 * touch callback from the view is passed on unchanged to the inputBridge field. The view's touch
 * mode is saved under the "touchMode" key as the enum constant's name and restored by that name.
 * The view field stays null until createView runs, so input handling, saving and loading do
 * nothing before then.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.input.VirtualTouchView;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.listener.TouchInputListener;
import com.telvatra.virtualtouch.input.touch.TouchMode;

public class TouchElementWrapper extends InputElementWrapper implements TouchInputListener {
    private VirtualTouchView virtualTouchView;

    @Override
    protected View createView(Context context) {
        virtualTouchView = new VirtualTouchView(context);
        // 设置输入监听
        virtualTouchView.setTouchInputListener(this);
        return virtualTouchView;
    }

    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // Returns false while the view has not been created, so the event is reported as unhandled
        // rather than causing a null dereference.
        return virtualTouchView != null && virtualTouchView.onTouchEvent(event);
    }

    // TouchInputListener实现
    @Override
    public void onMouseMoveAbsolute(short x, short y) {
        // This and every relay below drops the event when no bridge is attached; nothing is queued
        // for a bridge set later.
        if (inputBridge != null) {
            inputBridge.sendMouseMoveAbsolute(x, y);
        }
    }

    @Override
    public void onMouseMoveRelative(short deltaX, short deltaY) {
        if (inputBridge != null) {
            inputBridge.sendMouseMove(deltaX, deltaY);
        }
    }

    @Override
    public void onMouseButtonDown(byte button) {
        if (inputBridge != null) {
            inputBridge.sendMouseButtonDown(button);
        }
    }

    @Override
    public void onMouseButtonUp(byte button) {
        if (inputBridge != null) {
            inputBridge.sendMouseButtonUp(button);
        }
    }

    @Override
    public void onMouseScroll(byte scrollAmount) {
        if (inputBridge != null) {
            inputBridge.sendMouseScroll(scrollAmount);
        }
    }

    @Override
    public void onTouchEventAbsolute(int index, byte eventType, short x, short y) {
        if (inputBridge != null) {
            inputBridge.sendTouchEventAbsolute(index, eventType, x, y);
        }
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {
        if (virtualTouchView != null) {
            // The constant's name is stored rather than the enum itself, so loadCustomProperties
            // can rebuild it with valueOf.
            config.setProperty("touchMode", virtualTouchView.getTouchMode().name());
        }
    }

    @Override
    protected void loadCustomProperties(InputConfiguration config) {
        if (virtualTouchView != null) {
            Object touchModeObj = config.getProperty("touchMode");
            // A missing key or a non-String value fails this check, leaving the view's current
            // mode in place.
            if (touchModeObj instanceof String) {
                try {
                    // valueOf matches names exactly, including case, and throws
                    // IllegalArgumentException for an unknown name, which is caught so the current
                    // mode is kept.
                    TouchMode mode = TouchMode.valueOf((String) touchModeObj);
                    virtualTouchView.setTouchMode(mode);
                } catch (IllegalArgumentException e) {
                    // Invalid touch mode, ignore
                }
            }
        }
    }

    public VirtualTouchView getVirtualTouchView() {
        return virtualTouchView;
    }

    @Override
    public void cleanup() {
        if (virtualTouchView != null) {
            // The view is cleaned up before the superclass cleanup runs.
            virtualTouchView.cleanup();
        }
        super.cleanup();
    }

    @Override
    public String getElementType() {
        return "touch";
    }
}
