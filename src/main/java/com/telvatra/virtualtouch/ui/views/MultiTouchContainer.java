/*
 * Routes raw touches to child views by hand and turns pinches and drags over the background into a
 * shared zoom and pan state that is reported to listeners. onInterceptTouchEvent claims every
 * non-mouse touch, so onTouchEvent receives the whole stream. It either feeds the gesture
 * detectors or rewrites each pointer into a single-pointer event for the child that pointer first
 * landed on, kept in pointerTargets by pointer id. A pinch starts only when every pointer resolves
 * to the fallback view; it cancels all routed children and then drives currentScale and the
 * translation, which are clamped together. While the scale is above the zoom threshold, nothing
 * reaches children and one finger pans, and a double tap or a pinch ending near scale 1 resets the
 * state.
 */
package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.telvatra.virtualtouch.input.listener.ScaleGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 多点触控容器
 * <p>
 * 核心策略：
 * 1. 维护 pointerId → targetView 的映射
 * 2. 多指落在多个子 View 上：按不同 pointerId 分发给各自目标 View
 * 3. 同时支持统一双指捏合缩放 + 拖动
 */
public class MultiTouchContainer extends FrameLayout {

    // 每个 pointerId 对应的目标 View，用于将事件正确路由到对应子 View
    private final SparseArray<View> pointerTargets = new SparseArray<>();

    // 缩放手势检测器
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Used only to catch a double tap while zoomed; onTouchEvent feeds it every touch before any
     * other handling.
     */
    private android.view.GestureDetector gestureDetector;

    // 缩放手势监听器列表
    private final List<ScaleGestureListener> scaleGestureListeners = new ArrayList<>();

    // 是否正在进行缩放手势
    private boolean isScaling = false;
    /**
     * Recomputed on every touch event in onTouchEvent before the scale detector sees it;
     * onScaleBegin refuses to start a pinch while it is false.
     */
    private boolean allowScaleGesture = false;

    // 当前缩放比例
    private float currentScale = 1.0f;
    // 最小和最大缩放比例
    private static final float MIN_SCALE = 1.0f;
    /**
     * Together with MIN_SCALE this bounds currentScale in onScale; at 1 no pan is allowed.
     */
    private static final float MAX_SCALE = 3.0f;

    // 平移偏移量
    private float translateX = 0f;
    /**
     * Offsets in container pixels, kept within the limits set by applyTranslateBounds and sent to
     * listeners together with the scale.
     */
    private float translateY = 0f;

    // 未命中其他子 View 时的兜底目标
    private View fallbackView;

    // 平移拖动判定阈值
    private static final int PAN_THRESHOLD = 20;
    /**
     * Set only after a single finger has moved more than PAN_THRESHOLD from the pan start while
     * zoomed; until then moves change nothing.
     */
    private boolean isPanning = false;
    /**
     * Finger position and translation captured on DOWN or when another finger lifts; every pan
     * move is measured from these four values.
     */
    private float panStartX = 0f;
    private float panStartY = 0f;
    private float panStartTranslateX = 0f;
    private float panStartTranslateY = 0f;

    public MultiTouchContainer(Context context) {
        super(context);
        init();
    }

    public MultiTouchContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiTouchContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor ends here, so both detectors exist before any touch arrives.
     */
    private void init() {
        // 设置为可点击，确保能接收触摸事件
        setClickable(true);
        setFocusable(true);

        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // onTouchEvent sets allowScaleGesture just before feeding the detector, so a pinch
                // begins only when all pointers fall on the fallback view.
                if (!allowScaleGesture) {
                    return false;
                }
                // From here on, onTouchEvent keeps feeding the detector and consumes every event,
                // whatever the pointers hit.
                isScaling = true;
                // 缩放开始时取消当前所有触摸事件
                cancelActiveTargets();
                notifyScaleBegin(detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float previousScale = currentScale;
                // Example: scale 2.8 with factor 1.2 gives 3.36, clamped to 3.0, so listeners get
                // the effective factor 3.0 / 2.8 ≈ 1.07 rather than 1.2. The zero check only
                // avoids a division, since the clamp keeps currentScale at least MIN_SCALE.
                currentScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                float effectiveScale = previousScale == 0f ? 1f : currentScale / previousScale;
                // A smaller scale allows less pan (none at scale 1), so the translation is clamped
                // again and listeners get it after the scale factor.
                applyTranslateBounds();

                notifyScale(effectiveScale, detector.getFocusX(), detector.getFocusY());
                notifyTransformUpdate();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isScaling = false;
                notifyScaleEnd();
                // A pinch ending at 1.05 or below, for example 1.03, snaps back to exactly 1 with
                // zero offset and sends a reset notification.
                if (!isZoomed()) {
                    resetTransform();
                }
            }
        });
        gestureDetector = new android.view.GestureDetector(getContext(), new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Only a zoomed view is reset; at normal scale the double tap does nothing here,
                // and the taps still go through the normal routing in onTouchEvent.
                if (isZoomed()) {
                    resetTransform();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 设置兜底视图，触摸点未命中其他子 View 时使用
     */
    public void setFallbackView(View view) {
        // Also the only target that lets a pinch start; if never set, onLayout picks the first
        // child.
        this.fallbackView = view;
    }

    /**
     * Matches by source bits or by the first pointer's tool type, so a mouse reported either way
     * is declined by every handler below.
     */
    private boolean isMouseEvent(MotionEvent event) {
        int source = event.getSource();
        return ((source & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
                || ((source & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE)
                || (event.getPointerCount() > 0
                && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isMouseEvent(ev)) {
            // Returning false reports the event as not handled, and no child of this container
            // receives it.
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isMouseEvent(ev)) {
            return false;
        }

        // Returning true for every touch means children never receive touches through normal
        // dispatch; onTouchEvent handles them and forwards copies itself.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isMouseEvent(event)) {
            return false;
        }

        // Taken before the double tap detector runs, so that a reset done by that detector can be
        // seen just below.
        boolean wasZoomed = isZoomed();
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // 双击刚重置过缩放时，后续 UP 事件只用于结束手势，不再继续下发给子视图。
        if (wasZoomed && !isZoomed()) {
            return true;
        }

        // isScaling keeps the detector fed for the rest of a pinch even if pointers move onto
        // other children. Example: two fingers on the fallback view give true; if one is on
        // another child, false, and each finger is routed to its own target.
        allowScaleGesture = isScaling || shouldHandleScaleGesture(event);

        if (scaleGestureDetector != null && allowScaleGesture) {
            scaleGestureDetector.onTouchEvent(event);
        }

        if (isScaling) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                isScaling = false;
                isPanning = false;
                // 结束缩放后等待下一轮多指按下重新建立路由。
                pointerTargets.clear();
            }
            // Every event during a pinch is consumed here, so none reaches the pointer routing
            // below.
            return true;
        }

        // Checked after the pinch branch, so a finger left on screen after a pinch that stayed
        // zoomed pans instead of being routed.
        if (isZoomed()) {
            return handleZoomedTouchEvent(event);
        }

        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();

        // Outside zoom and pinch, each finger is handled on its own: DOWN and POINTER_DOWN bind
        // the acting pointer to a target, and UP and POINTER_UP release only that pointer.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDown(event, actionIndex);
                break;

            case MotionEvent.ACTION_MOVE:
                handlePointerMove(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event, actionIndex);
                break;

            case MotionEvent.ACTION_CANCEL:
                handleCancel(event);
                isPanning = false;
                isScaling = false;
                break;
        }

        return true;
    }

    /**
     * Generic and hover events decline mouse input just like touches; everything else goes through
     * the normal FrameLayout path, which does not use pointerTargets.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (isMouseEvent(event)) {
            return false;
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (isMouseEvent(event)) {
            return false;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        if (isMouseEvent(event)) {
            return false;
        }

        return super.dispatchHoverEvent(event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (isMouseEvent(event)) {
            return false;
        }

        return super.onHoverEvent(event);
    }

    /**
     * 添加缩放手势监听器
     */
    public void addScaleGestureListener(ScaleGestureListener listener) {
        // Null and duplicates are ignored, so each listener is notified once per event, in the
        // order added.
        if (listener != null && !scaleGestureListeners.contains(listener)) {
            scaleGestureListeners.add(listener);
        }
    }

    /**
     * 移除缩放手势监听器
     */
    public void removeScaleGestureListener(ScaleGestureListener listener) {
        scaleGestureListeners.remove(listener);
    }

    /**
     * Same state as resetTransform, except that listeners are not told and isScaling is left as
     * is; routed children are dropped without a cancel event.
     */
    public void resetTransformStateSilently() {
        currentScale = 1f;
        translateX = 0f;
        translateY = 0f;
        isPanning = false;
        pointerTargets.clear();
    }

    /**
     * While zoomed, touches are never routed to children. Only a single finger pans, and
     * second-finger events are consumed without effect, except that a lifted finger restarts the
     * pan at the finger that stays.
     */
    private boolean handleZoomedTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays, such as the one left after a pinch, pans from where it
                // is now, as after a DOWN (no pointer is routed while zoomed).
                actionIndex = actionIndex == 0 ? 1 : 0;
            case MotionEvent.ACTION_DOWN:
                // Drops any routes left from before the zoom and sends them a cancel, so no child
                // keeps a half-finished touch.
                cancelActiveTargets();

                panStartX = event.getX(actionIndex);
                panStartY = event.getY(actionIndex);
                panStartTranslateX = translateX;
                panStartTranslateY = translateY;
                isPanning = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Moves with two or more fingers are ignored, so a second finger pauses the pan
                // rather than moving the content.
                if (event.getPointerCount() != 1) {
                    return true;
                }

                float dx = event.getX(0) - panStartX;
                float dy = event.getY(0) - panStartY;
                double distance = Math.sqrt(dx * dx + dy * dy);

                // Example: offsets of 12 and 16 pixels give distance 20, which is not above
                // PAN_THRESHOLD, so nothing moves. At 15 and 20, distance 25 starts the pan and
                // the translation jumps by the full 15 and 20.
                if (!isPanning && distance > PAN_THRESHOLD) {
                    isPanning = true;
                }

                if (isPanning) {
                    // Offsets are measured from the DOWN point (or where the finger stood when
                    // another lifted), including the first PAN_THRESHOLD pixels. Content therefore
                    // catches up to the finger when panning starts.
                    translateX = panStartTranslateX + dx;
                    translateY = panStartTranslateY + dy;
                    // Because each move recomputes from panStart and then clamps, a finger that
                    // overshoots an edge must come back by the overshoot before the content moves
                    // the other way.
                    applyTranslateBounds();
                    notifyTransformUpdate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isPanning = false;
                return true;
        }
        return true;
    }

    private boolean shouldHandleScaleGesture(MotionEvent event) {
        // A pinch needs a fallback view and at least two pointers, and every pointer must resolve
        // to that view, either through its existing route or by a hit test where it stands now.
        if (fallbackView == null || event.getPointerCount() < 2) {
            return false;
        }

        for (int i = 0; i < event.getPointerCount(); i++) {
            if (resolvePointerTargetForScale(event, i) != fallbackView) {
                return false;
            }
        }
        return true;
    }

    private View resolvePointerTargetForScale(MotionEvent event, int index) {
        int pointerId = event.getPointerId(index);
        // Pointers already routed keep their original target, even if they have since moved over
        // another child.
        View targetView = pointerTargets.get(pointerId);
        if (targetView != null) {
            return targetView;
        }

        return findTargetView(event.getX(index), event.getY(index));
    }

    private void cancelActiveTargets() {
        // Each routed child gets a freshly made CANCEL at position 0,0 with the current uptime. A
        // child bound to two pointers receives one per pointer.
        for (int i = 0; i < pointerTargets.size(); i++) {
            View view = pointerTargets.valueAt(i);
            if (view != null) {
                long now = android.os.SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(
                        now,
                        now,
                        MotionEvent.ACTION_CANCEL,
                        0, 0, 0
                );
                view.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }
        pointerTargets.clear();
    }

    /**
     * 通知缩放开始
     */
    private void notifyScaleBegin(float focusX, float focusY) {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onScaleBegin(focusX, focusY);
        }
    }

    /**
     * 通知缩放更新
     */
    private void notifyScale(float scaleFactor, float focusX, float focusY) {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onScale(scaleFactor, focusX, focusY);
        }
    }

    /**
     * 通知缩放结束
     */
    private void notifyScaleEnd() {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onScaleEnd();
        }
    }

    /**
     * Sends absolute values, not deltas: a scale from 1 to 3 and offsets that the pinch and pan
     * paths have already clamped.
     */
    private void notifyTransformUpdate() {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onTransformUpdate(currentScale, translateX, translateY);
        }
    }

    private void notifyTransformReset() {
        for (ScaleGestureListener listener : scaleGestureListeners) {
            listener.onTransformReset();
        }
    }

    private void applyTranslateBounds() {
        // At scale 1 the content exactly fills the container, so any offset is cleared.
        if (currentScale <= MIN_SCALE) {
            translateX = 0f;
            translateY = 0f;
            return;
        }

        float scaledWidth = getWidth() * currentScale;
        float scaledHeight = getHeight() * currentScale;
        // The limit is half the overflow on each side. Example: width 1000 at scale 2 gives 2000,
        // so translateX stays within -500 to 500; at scale 1.5 the limit is 250. Before layout the
        // width is 0, which gives a limit of 0.
        float maxTranslateX = (scaledWidth - getWidth()) / 2f;
        float maxTranslateY = (scaledHeight - getHeight()) / 2f;
        translateX = Math.max(-maxTranslateX, Math.min(translateX, maxTranslateX));
        translateY = Math.max(-maxTranslateY, Math.min(translateY, maxTranslateY));
    }

    private void resetTransform() {
        currentScale = MIN_SCALE;
        translateX = 0f;
        translateY = 0f;
        isPanning = false;
        isScaling = false;
        pointerTargets.clear();
        notifyTransformReset();
    }

    private boolean isZoomed() {
        // Because the threshold sits above 1, scales from 1 to 1.05 count as normal: children get
        // touches again, and onScaleEnd snaps the scale back to 1.
        return currentScale > 1.05f;
    }

    /**
     * 处理新按下的手指
     * 通过坐标命中判断落在哪个子视图上
     */
    private void handlePointerDown(MotionEvent event, int index) {
        int pointerId = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);

        // A point over no visible child goes to fallbackView, which may still be null; then the
        // pointer is not routed, and its later moves and up are dropped.
        View targetView = findTargetView(x, y);

        if (targetView != null) {
            // The route must be stored before createSinglePointerEvent, which looks it up to
            // subtract the child's margins.
            pointerTargets.put(pointerId, targetView);
            MotionEvent targetEvent = createSinglePointerEvent(event, index, MotionEvent.ACTION_DOWN);
            targetView.dispatchTouchEvent(targetEvent);
            targetEvent.recycle();
        }
    }

    /**
     * 处理手指移动
     * 将每个指针的移动事件分发给其对应的目标 View
     */
    private void handlePointerMove(MotionEvent event) {
        // Each pointer gets its own single-pointer MOVE, so a child sees only the finger bound to
        // it, even when several fingers share one event.
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            View targetView = pointerTargets.get(pointerId);
            if (targetView != null) {
                // 为该指针创建单独的事件，仅包含该指针的数据
                MotionEvent targetEvent = createSinglePointerEvent(event, i, MotionEvent.ACTION_MOVE);
                targetView.dispatchTouchEvent(targetEvent);
                targetEvent.recycle();
            }
        }
    }

    /**
     * 处理手指抬起
     */
    private void handlePointerUp(MotionEvent event, int index) {
        int pointerId = event.getPointerId(index);
        View targetView = pointerTargets.get(pointerId);
        if (targetView != null) {
            MotionEvent targetEvent = createSinglePointerEvent(event, index, MotionEvent.ACTION_UP);
            targetView.dispatchTouchEvent(targetEvent);
            targetEvent.recycle();
            // Removed only after the UP is built, since createSinglePointerEvent needs the route
            // for its offset.
            pointerTargets.remove(pointerId);
        }
    }

    /**
     * 处理取消事件，分发到所有目标 View
     */
    private void handleCancel(MotionEvent event) {
        for (int i = 0; i < pointerTargets.size(); i++) {
            View targetView = pointerTargets.valueAt(i);
            if (targetView != null) {
                // Unlike cancelActiveTargets, each CANCEL is copied from the incoming event, so
                // children receive all of its pointers in container coordinates, not shifted by
                // their margins.
                MotionEvent cancelEvent = MotionEvent.obtain(event);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                targetView.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }
        pointerTargets.clear();
    }

    /**
     * 根据坐标查找触摸点落在哪个子 View 上
     *
     * @param x 触摸点 X 坐标（相对于容器）
     * @param y 触摸点 Y 坐标（相对于容器）
     * @return 命中的子 View，未命中任何子 View 时返回 fallbackView
     */
    private View findTargetView(float x, float y) {
        // 逆序遍历：后添加的子 View 在 Z 轴上层
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // 跳过 fallbackView 本身
            if (child == fallbackView) {
                continue;
            }
            // 跳过不可见的子 View
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            // 命中判断
            if (isPointInsideView(child, x, y)) {
                return child;
            }
        }

        // 未命中任何子 View，使用 fallbackView
        return fallbackView;
    }

    /**
     * 判断点是否在子 View 的区域内
     */
    private boolean isPointInsideView(View view, float x, float y) {
        if (view == null) return false;

        // 获取子 View 在容器内的位置（通过 LayoutParams + getWidth/getHeight）
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        // The box is the margin origin plus the laid-out size, and the cast needs
        // FrameLayout.LayoutParams. Example: leftMargin 100 and width 200 cover x from 100 up to,
        // but not including, 300.
        int left = params.leftMargin;
        int top = params.topMargin;
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        return x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * 创建仅包含单个指针数据的 MotionEvent，坐标换算为目标 View 的本地坐标
     *
     * @param source 源事件
     * @param index  指针索引
     * @param action 操作类型（ACTION_DOWN/MOVE/UP）
     * @return 仅包含单个指针的 MotionEvent
     */
    private MotionEvent createSinglePointerEvent(MotionEvent source, int index, int action) {
        float x = source.getX(index);
        float y = source.getY(index);

        // 减去目标 View 在容器内的偏移
        View targetView = pointerTargets.get(source.getPointerId(index));
        if (targetView != null) {
            LayoutParams params = (LayoutParams) targetView.getLayoutParams();
            // Example: a touch at container x 350 on a child with leftMargin 100 reaches the child
            // as x 250.
            x -= params.leftMargin;
            y -= params.topMargin;
        }

        // Only one pointer is carried, with the source's down time, event time and meta state. The
        // action comes from the caller, so a POINTER_DOWN reaches the child as a plain DOWN.
        return MotionEvent.obtain(source.getDownTime(), source.getEventTime(), action, x, y, source.getMetaState());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 兜底：如果 fallbackView 未设置，默认取第一个子 View
        if (fallbackView == null && getChildCount() > 0) {
            // Checked on every layout but assigned only while unset, so a view given to
            // setFallbackView is not replaced.
            fallbackView = getChildAt(0);
        }
    }

    @Override
    public boolean performClick() {
        // Delegates unchanged to the parent. onTouchEvent never calls super, so touches do not
        // reach this through the usual View click handling.
        return super.performClick();
    }
}
