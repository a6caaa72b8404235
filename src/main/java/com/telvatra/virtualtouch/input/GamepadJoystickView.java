/*
 * Draws a virtual analog stick from layered drawables and turns touches into a direction vector. A
 * touch is measured from the view center against an active radius of 34% of the side. Inside a
 * small dead zone the vector is zero; beyond it the vector points at the finger, with its length
 * capped at 1. updateDirection and resetDirection write the shared state (touched, vector and
 * direction code), notify the listener and redraw, and onDraw reads that state to pick the
 * highlighted base, the pressed arrow and the knob position. Preview mode leaves touches to View.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.R;

public class GamepadJoystickView extends View {
    /**
     * The dead zone is 16% of the active radius, not of the view: 16.32px in a 300px view whose
     * active radius is 102px.
     */
    private static final float DEADZONE_RATIO = 0.16f;
    private static final float ACTIVE_RADIUS_RATIO = 0.34f;
    /**
     * Knob travel and radius are fractions of the side. In a 300px frame, full deflection moves
     * the knob center 45px, and the knob radius is 51px.
     */
    private static final float KNOB_MOVE_RATIO = 0.15f;
    private static final float KNOB_RADIUS_RATIO = 0.17f;

    public interface OnDirectionChangeListener {
        void onDirectionChange(float x, float y);
    }

    /**
     * Loaded once in the constructor; drawDrawable skips any that is null.
     */
    private final Drawable baseDrawable;
    private final Drawable highlightUpDrawable;
    private final Drawable highlightDownDrawable;
    private final Drawable highlightLeftDrawable;
    private final Drawable highlightRightDrawable;
    private final Drawable centerLeftDrawable;
    private final Drawable centerLeftPressedDrawable;
    private final Drawable centerRightDrawable;
    private final Drawable centerRightPressedDrawable;
    private final Drawable arrowUpDrawable;
    private final Drawable arrowDownDrawable;
    private final Drawable arrowLeftDrawable;
    private final Drawable arrowRightDrawable;
    private final Drawable arrowUpPressedDrawable;
    private final Drawable arrowDownPressedDrawable;
    private final Drawable arrowLeftPressedDrawable;
    private final Drawable arrowRightPressedDrawable;

    /**
     * Only "left" or "right"; selects which knob drawable pair is drawn.
     */
    private String stickSide = "left";
    private boolean touched;
    /**
     * Stick vector with each axis in -1..1 and a length of at most 1. y grows downward, so up is
     * negative.
     */
    private float normalizedX;
    private float normalizedY;
    /**
     * 0 none, 1 up, 2 right, 3 down, 4 left. Selects the highlighted base and the pressed arrow.
     */
    private int activeDirection;
    private OnDirectionChangeListener directionChangeListener;
    /**
     * When true, touches go to View and the stick neither moves nor reports.
     */
    private boolean previewOnly;

    public GamepadJoystickView(Context context) {
        this(context, null);
    }

    public GamepadJoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamepadJoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseDrawable = load(R.drawable.gamepad_stick_base);
        highlightUpDrawable = load(R.drawable.gamepad_stick_highlight_up);
        highlightDownDrawable = load(R.drawable.gamepad_stick_highlight_down);
        highlightLeftDrawable = load(R.drawable.gamepad_stick_highlight_left);
        highlightRightDrawable = load(R.drawable.gamepad_stick_highlight_right);
        centerLeftDrawable = load(R.drawable.gamepad_stick_center_left);
        centerLeftPressedDrawable = load(R.drawable.gamepad_stick_center_left_pressed);
        centerRightDrawable = load(R.drawable.gamepad_stick_center_right);
        centerRightPressedDrawable = load(R.drawable.gamepad_stick_center_right_pressed);
        arrowUpDrawable = load(R.drawable.gamepad_stick_arrow_up);
        arrowDownDrawable = load(R.drawable.gamepad_stick_arrow_down);
        arrowLeftDrawable = load(R.drawable.gamepad_stick_arrow_left);
        arrowRightDrawable = load(R.drawable.gamepad_stick_arrow_right);
        arrowUpPressedDrawable = load(R.drawable.gamepad_stick_arrow_up_pressed);
        arrowDownPressedDrawable = load(R.drawable.gamepad_stick_arrow_down_pressed);
        arrowLeftPressedDrawable = load(R.drawable.gamepad_stick_arrow_left_pressed);
        arrowRightPressedDrawable = load(R.drawable.gamepad_stick_arrow_right_pressed);
        // Clears View's will-not-draw flag so onDraw is called.
        setWillNotDraw(false);
    }

    private Drawable load(int resId) {
        return getResources().getDrawable(resId);
    }

    public void setStickSide(String side) {
        // Any other value, including null, falls back to left.
        this.stickSide = "right".equals(side) ? "right" : "left";
        invalidate();
    }

    public void setPreviewOnly(boolean previewOnly) {
        this.previewOnly = previewOnly;
    }

    public void setOnDirectionChangeListener(OnDirectionChangeListener listener) {
        directionChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored and the smaller size is used. A result of 0 falls back to
        // 126dp.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        if (size == 0) {
            size = dp(126);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A square frame centered in the view keeps the drawables at 1:1 even in a non-square
        // layout.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        RectF frame = new RectF(left, top, left + size, top + size);

        drawDrawable(canvas, currentBaseDrawable(), frame);
        drawArrows(canvas, frame);
        drawCenter(canvas, frame);
    }

    private Drawable currentBaseDrawable() {
        // When untouched, or touched inside the dead zone (code 0), the plain base is shown.
        if (!touched) {
            return baseDrawable;
        }
        switch (activeDirection) {
            case 1:
                return highlightUpDrawable;
            case 2:
                return highlightRightDrawable;
            case 3:
                return highlightDownDrawable;
            case 4:
                return highlightLeftDrawable;
            default:
                return baseDrawable;
        }
    }

    private void drawArrows(Canvas canvas, RectF frame) {
        float width = frame.width();
        // Up and down arrows are 11.8% wide by 6.8% high, centered 24.5% and 75.5% down the frame.
        // Left and right arrows use the same box with width and height swapped. A 300px frame
        // gives a 35.4x20.4 box, with the up arrow centered 73.5px from the top.
        float horizontalWidth = width * 0.118f;
        float horizontalHeight = width * 0.068f;
        Drawable upArrow = activeDirection == 1 ? arrowUpPressedDrawable : arrowUpDrawable;
        drawDrawable(canvas, upArrow, centeredRect(frame.centerX(), frame.top + width * 0.245f, horizontalWidth, horizontalHeight));

        Drawable downArrow = activeDirection == 3 ? arrowDownPressedDrawable : arrowDownDrawable;
        drawDrawable(canvas, downArrow, centeredRect(frame.centerX(), frame.top + width * 0.755f, horizontalWidth, horizontalHeight));

        Drawable leftArrow = activeDirection == 4 ? arrowLeftPressedDrawable : arrowLeftDrawable;
        drawDrawable(canvas, leftArrow, centeredRect(frame.left + width * 0.245f, frame.centerY(), horizontalHeight, horizontalWidth));

        Drawable rightArrow = activeDirection == 2 ? arrowRightPressedDrawable : arrowRightDrawable;
        drawDrawable(canvas, rightArrow, centeredRect(frame.left + width * 0.755f, frame.centerY(), horizontalHeight, horizontalWidth));
    }

    private void drawCenter(Canvas canvas, RectF frame) {
        float width = frame.width();
        float knobSize = width * KNOB_RADIUS_RATIO * 2f;
        float moveDistance = width * KNOB_MOVE_RATIO;
        // The knob offset is the vector times the travel: x of 0.5 in a 300px frame moves it
        // 22.5px right.
        float centerX = frame.centerX() + normalizedX * moveDistance;
        float centerY = frame.centerY() + normalizedY * moveDistance;
        Drawable knob;
        if ("right".equals(stickSide)) {
            // The pressed knob shows for any touch, even inside the dead zone.
            knob = touched ? centerRightPressedDrawable : centerRightDrawable;
        } else {
            knob = touched ? centerLeftPressedDrawable : centerLeftDrawable;
        }
        drawDrawable(canvas, knob, centeredRect(centerX, centerY, knobSize, knobSize));
    }

    private RectF centeredRect(float centerX, float centerY, float width, float height) {
        return new RectF(centerX - width / 2f, centerY - height / 2f, centerX + width / 2f, centerY + height / 2f);
    }

    private void drawDrawable(Canvas canvas, Drawable drawable, RectF frame) {
        if (drawable == null) {
            return;
        }
        // Bounds are rounded because Drawable.setBounds takes whole pixels.
        drawable.setBounds(
                Math.round(frame.left),
                Math.round(frame.top),
                Math.round(frame.right),
                Math.round(frame.bottom)
        );
        drawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (previewOnly) {
            return super.onTouchEvent(event);
        }
        // The masked action keeps pointer index bits from hiding the type. Extra-pointer actions
        // fall to the default branch.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                updateDirection(event.getX(), event.getY());
                // Consuming DOWN keeps the gesture's later MOVE and UP events coming here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetDirection();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateDirection(float touchX, float touchY) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float dx = touchX - centerX;
        float dy = touchY - centerY;
        // Example for a 300px view: active radius 102px, dead zone 16.32px. A touch 51px right of
        // center gives (0.5, 0) and direction 2; a touch 150px right is clamped to 102 and gives
        // (1, 0).
        float maxRadius = Math.min(getWidth(), getHeight()) * ACTIVE_RADIUS_RATIO;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // touched is set even in the dead zone, so the pressed knob shows while the vector stays
        // zero.
        touched = true;
        if (distance <= maxRadius * DEADZONE_RATIO) {
            normalizedX = 0f;
            normalizedY = 0f;
            activeDirection = 0;
        } else {
            float clampedDistance = Math.min(distance, maxRadius);
            // Unit direction times clamped distance over the radius. Distance here is above the
            // dead zone, so it is never zero in the division.
            normalizedX = (dx / distance) * clampedDistance / maxRadius;
            normalizedY = (dy / distance) * clampedDistance / maxRadius;
            activeDirection = dominantDirection(normalizedX, normalizedY);
        }
        // The listener hears every DOWN and MOVE, even when the values repeat.
        if (directionChangeListener != null) {
            directionChangeListener.onDirectionChange(normalizedX, normalizedY);
        }
        invalidate();
    }

    private int dominantDirection(float x, float y) {
        // Ties go to the vertical axis: (0.5, -0.5) gives 1 (up).
        if (Math.abs(x) > Math.abs(y)) {
            return x > 0f ? 2 : 4;
        }
        return y > 0f ? 3 : 1;
    }

    private void resetDirection() {
        touched = false;
        normalizedX = 0f;
        normalizedY = 0f;
        activeDirection = 0;
        // A release always reports (0, 0), so the listener sees the stick return to center.
        if (directionChangeListener != null) {
            directionChangeListener.onDirectionChange(0f, 0f);
        }
        invalidate();
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 126dp at density 2.0 gives 252.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
