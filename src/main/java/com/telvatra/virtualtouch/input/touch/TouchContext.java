/*
 * Base for per-finger touch handling: it tracks whether the finger is down or cancelled and passes
 * only valid events to the subclass hooks. A move or up is delivered only between a down and a
 * following up or cancel. cancelTouch runs onCancel only for a finger that is still down. The
 * listener and pointer count are set from outside and shared with subclasses.
 */
package com.telvatra.virtualtouch.input.touch;

import com.telvatra.virtualtouch.input.VirtualTouchView;
import com.telvatra.virtualtouch.input.listener.TouchInputListener;

/**
 * 一根手指（指针 id）的触控状态。坐标为 VirtualTouchView 内的像素（已做缩放映射）。
 * 取消后，直到下一次按下之前的移动和抬起都被忽略。
 */
public abstract class TouchContext {
    protected final int index;
    protected final VirtualTouchView view;
    protected TouchInputListener listener;
    /**
     * Set by the caller for each event; RelativeTouchContext reads it to let only a single finger
     * move the cursor.
     */
    protected int pointerCount;
    /** 当前手指是否按下（按下后尚未抬起或取消） */
    protected boolean down;
    private boolean cancelled;

    protected TouchContext(int index, VirtualTouchView view) {
        this.index = index;
        this.view = view;
    }

    public void setTouchInputListener(TouchInputListener listener) {
        this.listener = listener;
    }

    public void setPointerCount(int pointerCount) {
        this.pointerCount = pointerCount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Clears any earlier cancel, so a new press always starts a fresh gesture; it always returns
     * true.
     */
    public boolean touchDownEvent(int x, int y, long eventTime, boolean isNewFinger) {
        cancelled = false;
        down = true;
        onDown(x, y, eventTime);
        return true;
    }

    public void touchMoveEvent(int x, int y, long eventTime) {
        // Moves before any down, after an up, or after a cancel are ignored.
        if (down && !cancelled) onMove(x, y, eventTime);
    }

    public void touchUpEvent(int x, int y, long eventTime) {
        // down is cleared before onUp, so a repeated up for the same press does nothing.
        if (!down || cancelled) return;
        down = false;
        onUp(x, y, eventTime);
    }

    /** 释放本手指已按下的内容 */
    public void cancelTouch() {
        // onCancel runs only for a finger still down, so cancelling twice, or after an up,
        // releases nothing again. cancelled is set either way.
        if (down) {
            down = false;
            onCancel();
        }
        cancelled = true;
    }

    protected abstract void onDown(int x, int y, long eventTime);

    protected abstract void onMove(int x, int y, long eventTime);

    protected abstract void onUp(int x, int y, long eventTime);

    protected abstract void onCancel();
}
