/*
 * Splits multi-finger input among the children. Each finger goes to the topmost visible child
 * under the point where it touched down, and from then on that child receives that finger's events
 * as separate one-pointer events in the child's own coordinates. pointerTargets maps pointer id to
 * child: ACTION_DOWN clears it, each down adds an entry, each up removes one and a cancel empties
 * it. Down, move, up and cancel never pass through onInterceptTouchEvent or this layout's own
 * onTouchEvent; only other actions reach super.
 */
package com.telvatra.virtualtouch.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MultiTouchFrameLayout extends FrameLayout {

    private static final String TAG = "MultiTouchFrameLayout";

    /**
     * Keyed by pointer id, which stays fixed for a finger during a gesture while its index in the
     * event may change. Several ids may map to the same child.
     */
    private final SparseArray<View> pointerTargets = new SparseArray<>();

    public MultiTouchFrameLayout(Context context) {
        super(context);
    }

    public MultiTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiTouchFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int pointerIndex = ev.getActionIndex();
        // For MOVE the action index is 0 and carries no meaning; handleMove walks every pointer
        // instead.
        int pointerId = ev.getPointerId(pointerIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 全新触摸，清空旧状态
                pointerTargets.clear();
                // If no child is under the first finger this returns false, and the parent then
                // stops delivering the rest of that gesture to this layout.
                return handlePointerDown(ev, pointerId, pointerIndex);

            case MotionEvent.ACTION_POINTER_DOWN:
                return handlePointerDown(ev, pointerId, pointerIndex);

            case MotionEvent.ACTION_MOVE:
                return handleMove(ev);

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // The last finger (UP) and any other finger (POINTER_UP) are treated alike: the
                // target gets its own UP.
                return handlePointerUp(ev, pointerId, pointerIndex);

            case MotionEvent.ACTION_CANCEL:
                return handleCancel(ev);

            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    private boolean handlePointerDown(MotionEvent ev, int pointerId, int pointerIndex) {
        float x = ev.getX(pointerIndex);
        float y = ev.getY(pointerIndex);

        View target = findTargetView(x, y);
        if (target == null) {
            // A finger over no child is not recorded, so its later moves and its up are ignored.
            return false;
        }

        pointerTargets.put(pointerId, target);
        // The child always gets ACTION_DOWN, even for a secondary pointer, with the position made
        // relative to the child by subtracting its x and y (translation included). Two fingers on
        // one child give it two separate DOWNs.
        MotionEvent copy = MotionEvent.obtain(
                ev.getDownTime(),
                ev.getEventTime(),
                MotionEvent.ACTION_DOWN,
                ev.getX(pointerIndex) - target.getX(),
                ev.getY(pointerIndex) - target.getY(),
                ev.getMetaState());

        boolean handled = target.dispatchTouchEvent(copy);
        // Recycled right after dispatch, so a child must not hold on to the event.
        copy.recycle();
        return handled;
    }

    private boolean handleMove(MotionEvent ev) {
        boolean handledAny = false;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            int pointerId = ev.getPointerId(i);
            View target = pointerTargets.get(pointerId);
            // Fingers that landed on no child have no entry and are skipped.
            if (target == null) {
                continue;
            }

            // Carries only the current position, dropping any batched historical samples. Each
            // copy keeps the gesture's first down time.
            MotionEvent copy = MotionEvent.obtain(
                    ev.getDownTime(),
                    ev.getEventTime(),
                    MotionEvent.ACTION_MOVE,
                    ev.getX(i) - target.getX(),
                    ev.getY(i) - target.getY(),
                    ev.getMetaState());

            boolean handled = target.dispatchTouchEvent(copy);
            copy.recycle();
            handledAny = handledAny || handled;
        }
        // True if at least one child consumed its move.
        return handledAny;
    }

    private boolean handlePointerUp(MotionEvent ev, int pointerId, int pointerIndex) {
        View target = pointerTargets.get(pointerId);
        if (target == null) {
            // An up for a finger that was never recorded is reported as unhandled.
            return false;
        }

        MotionEvent copy = MotionEvent.obtain(
                ev.getDownTime(),
                ev.getEventTime(),
                MotionEvent.ACTION_UP,
                ev.getX(pointerIndex) - target.getX(),
                ev.getY(pointerIndex) - target.getY(),
                ev.getMetaState());

        boolean handled = target.dispatchTouchEvent(copy);
        copy.recycle();
        // Removed after dispatch, so a later finger reusing this id starts with no target.
        pointerTargets.remove(pointerId);
        return handled;
    }

    private boolean handleCancel(MotionEvent ev) {
        boolean handled = false;
        // Each recorded finger gets its own CANCEL, sent at 0,0, so a child holding two fingers
        // receives two cancels.
        for (int i = 0; i < pointerTargets.size(); i++) {
            View target = pointerTargets.valueAt(i);
            if (target == null) {
                continue;
            }
            MotionEvent copy = MotionEvent.obtain(
                    ev.getDownTime(),
                    ev.getEventTime(),
                    MotionEvent.ACTION_CANCEL,
                    0,
                    0,
                    ev.getMetaState());
            boolean result = target.dispatchTouchEvent(copy);
            copy.recycle();
            handled = handled || result;
        }
        // Emptied so nothing from the cancelled gesture carries over.
        pointerTargets.clear();
        return handled;
    }

    /**
     * Searches from the last child, which draws on top, back to the first, so overlapping children
     * give the finger to the upper one. Bounds are half-open and use getX/getY, which include
     * translation: a child at x 100 and 50 wide takes x from 100 up to but not including 150.
     * INVISIBLE and GONE children are skipped; clickability is not checked.
     */
    private View findTargetView(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (x >= child.getX() && x < child.getX() + child.getWidth()
                    && y >= child.getY() && y < child.getY() + child.getHeight()) {
                return child;
            }
        }
        return null;
    }
}
