/*
 * Draws a circular badge with a latency number above an "ms" unit, sized from its measured square,
 * and lets the user drag it inside its parent. Touch handling follows one pointer in parent
 * coordinates. A down event records the start point and schedules a long-press flag. Moving past
 * the touch slop starts a drag that shifts the translation, with Y clamped to the parent. Lifting
 * the tracked pointer either animates the view to the nearer left or right edge, hanging 40% of
 * its size past it, or fires a click for a short tap; finishTouch then resets the shared gesture
 * fields.
 */
package com.telvatra.virtualtouch.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

/**
 * 可拖拽的悬浮性能显示按钮。
 * 拖动超过触摸阈值后跟随手指移动，松手后吸附到最近的左右边缘。
 */
public class PerformanceFloatingButton extends View {
    /**
     * Converted to pixels with the screen density in onMeasure; at density 3 this gives 126 px.
     */
    private static final int DEFAULT_SIZE_DP = 42;
    /**
     * Marks that no gesture is being tracked, so UP and CANCEL arriving after the gesture has
     * already finished are ignored.
     */
    private static final int INVALID_POINTER_ID = -1;

    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint unitPaint;
    private float circleRadius;
    /**
     * Side of the square view, taken as the smaller measured dimension; it stays 0 until the first
     * measure, which clampTranslationY treats as "no clamping".
     */
    private int viewSize;

    private final Rect textBounds = new Rect();
    private final Rect unitBounds = new Rect();

    /**
     * Shown until updatePerformance replaces it.
     */
    private String latencyValue = "2.0";
    private final String latencyUnit = "ms";

    private boolean isDragging = false;
    /**
     * Set by longPressRunnable once the long-press timeout passes; a set flag blocks the click on
     * release.
     */
    private boolean isLongPress = false;
    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Parent-space position at ACTION_DOWN, used only for the touch-slop test.
     */
    private float downX;
    private float downY;
    /**
     * Parent-space position of the previous move event, so each move applies only its own delta.
     */
    private float lastX;
    private float lastY;
    private long downTime;
    private int touchSlop;

    /**
     * Posted on ACTION_DOWN and removed when a drag starts or the touch finishes, so it only fires
     * for a finger held still past the timeout.
     */
    private final Runnable longPressRunnable = () -> {
        isLongPress = true;
        setPressed(false);
    };

    public PerformanceFloatingButton(Context context) {
        super(context);
        init(context);
    }

    public PerformanceFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PerformanceFloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFF323437);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitPaint.setColor(0xFFFFFF99);
        unitPaint.setTextAlign(Paint.Align.CENTER);

        setElevation(6f * density);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize honours the parent's spec, and the smaller side wins so the view stays
        // square: a 126 px default with EXACTLY 100 for height gives viewSize 100.
        int defaultSize = (int) (DEFAULT_SIZE_DP * getContext().getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        viewSize = Math.min(width, height);
        circleRadius = viewSize / 2f;

        // Text scales with the view; at 126 px the value is about 44 px and the unit about 25 px.
        textPaint.setTextSize(viewSize * 0.35f);
        unitPaint.setTextSize(viewSize * 0.20f);

        setMeasuredDimension(viewSize, viewSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = viewSize / 2f;
        float centerY = viewSize / 2f;

        canvas.drawCircle(centerX, centerY, circleRadius, backgroundPaint);

        textPaint.getTextBounds(latencyValue, 0, latencyValue.length(), textBounds);
        unitPaint.getTextBounds(latencyUnit, 0, latencyUnit.length(), unitBounds);

        // Stacks the two text heights and centres the pair: with centre 63, value height 32 and
        // unit height 18, the value baseline is 63 - 25 + 32 = 70.
        float totalHeight = textBounds.height() + unitBounds.height();
        float startY = centerY - totalHeight / 2f + textBounds.height();

        canvas.drawText(latencyValue, centerX, startY, textPaint);

        float spacing = 4f * getContext().getResources().getDisplayMetrics().density;
        // The unit baseline sits one unit height plus a 4 dp gap below the value baseline.
        canvas.drawText(latencyUnit, centerX, startY + unitBounds.height() + spacing, unitPaint);
    }

    public void updatePerformance(String latency) {
        this.latencyValue = latency;
        invalidate();
    }

    /**
     * Rounds to a whole number, so 2.6 shows as "3"; Locale.US keeps ASCII digits on any device
     * locale.
     */
    public void updatePerformance(float latencyMs) {
        this.latencyValue = String.format(Locale.US, "%.0f", latencyMs);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer of the gesture is tracked; later fingers are ignored.
                activePointerId = event.getPointerId(0);
                isDragging = false;
                isLongPress = false;
                // Parent coordinates stay stable while the translation changes; view-local
                // coordinates would shift along with the view.
                float[] downPoint = getParentPoint(event, 0);
                downX = downPoint[0];
                downY = downPoint[1];
                lastX = downX;
                lastY = downY;
                downTime = event.getEventTime();
                // Stops a running edge-snap so the drag starts from the current translation.
                animate().cancel();
                bringToFront();
                setPressed(true);
                // Removing before posting keeps at most one long-press callback pending.
                removeCallbacks(longPressRunnable);
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;

            case MotionEvent.ACTION_MOVE:
                return handleMove(event);

            case MotionEvent.ACTION_UP:
                // After POINTER_UP has finished the gesture, activePointerId is already invalid,
                // so the final UP does nothing.
                if (activePointerId != INVALID_POINTER_ID) {
                    finishTouch(true, true, event);
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the tracked finger while others stay down can still snap to an edge but
                // never clicks.
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    finishTouch(false, true, event);
                }
                return true;

            // A cancel neither clicks nor snaps, so the view stays where the drag left it.
            case MotionEvent.ACTION_CANCEL:
                if (activePointerId != INVALID_POINTER_ID) {
                    finishTouch(false, false, event);
                }
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private boolean handleMove(MotionEvent event) {
        // Returns -1 when the tracked pointer is not part of this event; such moves are ignored.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            return true;
        }
        float[] point = getParentPoint(event, pointerIndex);
        float x = point[0];
        float y = point[1];
        float deltaX = x - lastX;
        float deltaY = y - lastY;

        // The slop is measured from the down point, but lastX/lastY advance on every move, so the
        // distance covered inside the slop is never added to the translation.
        if (!isDragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
            isDragging = true;
            // Keeps the parent from intercepting the rest of the gesture once dragging starts.
            requestParentDisallowIntercept(true);
            removeCallbacks(longPressRunnable);
        }
        if (isDragging) {
            setTranslationX(getTranslationX() + deltaX);
            // X is left free during the drag; the edge snap on release brings it back.
            setTranslationY(clampTranslationY(getTranslationY() + deltaY));
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * allowClick is true only for ACTION_UP and allowEdgeSnap is false only for ACTION_CANCEL. A
     * click also needs no drag, no long-press flag and a press shorter than the long-press
     * timeout.
     */
    private void finishTouch(boolean allowClick, boolean allowEdgeSnap, MotionEvent event) {
        removeCallbacks(longPressRunnable);
        setPressed(false);
        if (isDragging && allowEdgeSnap) {
            animateToEdge();
        } else if (allowClick && !isLongPress &&
                event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
            performClick();
        }
        requestParentDisallowIntercept(false);
        resetTouchState();
    }

    private void resetTouchState() {
        isDragging = false;
        isLongPress = false;
        activePointerId = INVALID_POINTER_ID;
    }

    /**
     * Left/top plus translation give the view's drawn position in the parent, to which the local
     * touch point is added.
     */
    private float[] getParentPoint(MotionEvent event, int pointerIndex) {
        return new float[]{
                getLeft() + getTranslationX() + event.getX(pointerIndex),
                getTop() + getTranslationY() + event.getY(pointerIndex)
        };
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Keeps the whole view vertically inside the parent: with top 100, parent height 1000 and size
     * 126, translation is held in [-100, 774].
     */
    private float clampTranslationY(float translationY) {
        if (!(getParent() instanceof ViewGroup)) {
            return translationY;
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent.getHeight() <= 0 || viewSize <= 0) {
            return translationY;
        }
        float minTranslationY = -getTop();
        float maxTranslationY = parent.getHeight() - getTop() - viewSize;
        return Math.max(minTranslationY, Math.min(translationY, maxTranslationY));
    }

    private void animateToEdge() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) return;

        int parentWidth = parent.getWidth();
        float currentX = getLeft() + getTranslationX();
        // Part of the view left past the edge: 0.4 × 126 ≈ 50 px.
        float edgeMargin = viewSize * 0.4f;
        float targetClampedY = clampTranslationY(getTranslationY());
        float targetTranslationX;

        // Compares the view's centre with the parent's midline: in a 1080 px parent, a centre at
        // 463 is below 540, so the view goes left to translation -left - 50.
        if (currentX + viewSize / 2f < parentWidth / 2f) {
            // 靠近左边
            targetTranslationX = -getLeft() - edgeMargin;
        } else {
            // 靠近右边
            targetTranslationX = parentWidth - getLeft() - viewSize + edgeMargin;
        }

        // The 300 ms decelerating animation is cancelled by the next ACTION_DOWN.
        animate()
                .translationX(targetTranslationX)
                .translationY(targetClampedY)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
}
