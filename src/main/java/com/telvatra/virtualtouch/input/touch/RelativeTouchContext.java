/*
 * Treats one finger as a touchpad. Moves send the pixel delta from the previous point as a
 * relative mouse move, but only while at most one pointer is reported. A short press that stays
 * near its starting point becomes a left click on release. Tap detection resets on each down, and
 * cancel sends nothing because no button is held.
 */
package com.telvatra.virtualtouch.input.touch;

import com.telvatra.virtualtouch.input.MouseKeyCode;
import com.telvatra.virtualtouch.input.VirtualTouchView;

/**
 * 相对触控（触控板）：单指移动发送鼠标相对位移，轻点发送左键单击。
 */
public class RelativeTouchContext extends TouchContext {
    /** 轻点：按下到抬起不超过此时长 */
    private static final long TAP_TIME_MS = 250;
    /** 轻点：总位移不超过此距离（dp） */
    private static final float TAP_SLOP_DP = 10;

    private int lastX;
    private int lastY;
    private int downX;
    private int downY;
    private long downTime;
    private boolean moved;

    public RelativeTouchContext(int index, VirtualTouchView view) {
        super(index, view);
    }

    @Override
    protected void onDown(int x, int y, long eventTime) {
        lastX = downX = x;
        lastY = downY = y;
        downTime = eventTime;
        moved = false;
    }

    @Override
    protected void onMove(int x, int y, long eventTime) {
        // The dp slop is scaled by screen density, for example 10 dp at density 3 gives 30 px.
        float slop = TAP_SLOP_DP * view.getResources().getDisplayMetrics().density;
        // Distance is measured from the down point, not the last point. Once moved is set it stays
        // set until the next down, so drifting out and back still rules out a tap.
        if (Math.hypot(x - downX, y - downY) > slop) {
            moved = true;
        }
        // 多指时只由首个手指移动光标
        if (pointerCount <= 1 && (x != lastX || y != lastY) && listener != null) {
            listener.onMouseMoveRelative((short) (x - lastX), (short) (y - lastY));
        }
        lastX = x;
        lastY = y;
    }

    @Override
    protected void onUp(int x, int y, long eventTime) {
        // Both conditions must hold: a release 200 ms after down inside the slop clicks, and one
        // at 300 ms does not. The button down and up are sent back to back.
        if (!moved && eventTime - downTime <= TAP_TIME_MS && listener != null) {
            listener.onMouseButtonDown(MouseKeyCode.LEFT);
            listener.onMouseButtonUp(MouseKeyCode.LEFT);
        }
    }

    @Override
    protected void onCancel() {
        // 相对模式按下时未按任何键，无需释放
    }
}
