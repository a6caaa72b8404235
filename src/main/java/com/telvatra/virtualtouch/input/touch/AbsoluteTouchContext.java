/*
 * Forwards one finger's down, move, up and cancel to the listener as absolute touch events tagged
 * with the finger's index, with coordinates narrowed to short. It remembers the last position, so
 * a move to the same pixel is dropped and cancel can report where the finger last was. With
 * moveRelativeEnabled, finger index 0 also sends each move's delta as a relative mouse move,
 * before the touch move.
 */
package com.telvatra.virtualtouch.input.touch;

import com.telvatra.virtualtouch.input.VirtualTouchView;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;

/**
 * 绝对触控：按触点位置把按下、移动、抬起、取消作为触屏事件发送。
 * moveRelativeEnabled 时，首个手指的移动同时以相对位移移动远端鼠标，使光标跟随手指。
 */
public class AbsoluteTouchContext extends TouchContext {
    private final boolean moveRelativeEnabled;
    private int lastX;
    private int lastY;

    public AbsoluteTouchContext(int index, VirtualTouchView view, boolean moveRelativeEnabled) {
        super(index, view);
        this.moveRelativeEnabled = moveRelativeEnabled;
    }

    @Override
    protected void onDown(int x, int y, long eventTime) {
        lastX = x;
        lastY = y;
        send(GamePadInputBridge.TOUCH_DOWN, x, y);
    }

    @Override
    protected void onMove(int x, int y, long eventTime) {
        // A repeated position sends neither a mouse delta nor a touch move and leaves lastX/lastY
        // unchanged.
        if (x == lastX && y == lastY) return;
        if (moveRelativeEnabled && index == 0 && listener != null) {
            // The delta is taken from the previous position, for example (100,200) then (130,190)
            // sends (30,-10).
            listener.onMouseMoveRelative((short) (x - lastX), (short) (y - lastY));
        }
        lastX = x;
        lastY = y;
        send(GamePadInputBridge.TOUCH_MOVE, x, y);
    }

    @Override
    protected void onUp(int x, int y, long eventTime) {
        send(GamePadInputBridge.TOUCH_UP, x, y);
    }

    @Override
    protected void onCancel() {
        // Cancel carries no coordinates, so the last recorded down or move position is reported.
        send(GamePadInputBridge.TOUCH_CANCEL, lastX, lastY);
    }

    private void send(byte action, int x, int y) {
        if (listener != null) {
            listener.onTouchEventAbsolute(index, action, (short) x, (short) y);
        }
    }
}
