/*
 * Draws a circular on-screen joystick and turns touches on it into direction callbacks. Layout
 * works in a fixed 126-unit design space: onSizeChanged derives a scale factor and the centre,
 * ring and deadzone radii, and onDraw and onTouchEvent both read those fields, so touches are only
 * meaningful after the view has been sized. onTouchEvent updates isTouched and currentAngle,
 * notifies the listeners, then invalidates, and onDraw uses that state to rotate the fan, glow arc
 * and triangle towards the finger. Optional WASD labels and a centre bitmap come from XML
 * attributes or setters.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.R;

/**
 * 虚拟摇杆视图（自定义 {@link View}）。
 * <p>
 * 当用户在摇杆范围内拖动手指时，会根据触点相对中心的位置计算角度与力量（0~1），
 * 并通过监听器回调给上层。
 * <p>
 * 作用：
 * <ul>
 *     <li>绘制摇杆基座、扇形引导、三角标记等视觉反馈</li>
 *     <li>将触点坐标标准化为归一化向量（-1~1）并通过 {@link OnDirectionChangeListener} 输出</li>
 *     <li>提供“死区半径”，避免轻微抖动造成误触</li>
 * </ul>
 */
public class VirtualJoystickView extends View {
    /**
     * Edge length of the design space; every size below is in these units and is multiplied by
     * scaleFactor when drawn, e.g. a 252 px view gives scaleFactor 2.
     */
    private static final float BASE_SIZE = 126f;
    private static final float BASE_CENTER = BASE_SIZE / 2f;
    /**
     * Deadzone radius as a percentage of the outer ring radius; with scaleFactor 2 the outer ring
     * is 95 px and the deadzone is 28.5 px.
     */
    private static final float DEADZONE_RADIUS_PERCENT = 30f;

    /**
     * Ring and icon dimensions in design units; only the strokes and the icon size are read by the
     * drawing code.
     */
    private static final class BackgroundSpec {
        static final float OUTER_RING_SIZE = 106f;
        static final float INNER_RING_SIZE = 100f;
        static final float INNER_RING_STROKE = 14f;
        static final float INNER_RING_LEFT = 18.5f;
        static final float INNER_RING_TOP = 18.5f;
        static final float OUTER_RING_LEFT = 15.5f;
        static final float OUTER_RING_TOP = 15.5f;
        static final float OUTER_RING_STROKE = 1f;
        static final float CENTER_ICON_SIZE = 31f;
        static final float CENTER_ICON_LEFT = 53f;
        static final float CENTER_ICON_TOP = 53f;
    }

    /**
     * Highlight geometry in design units, plus the green colour shared by the triangle, while the
     * fan and glow code repeat the same RGB with their own alpha values.
     */
    private static final class HighlightSpec {
        static final int HIGHLIGHT_COLOR = 0xFF89D833;
        static final float GLOW_RING_SIZE = 116f;
        static final float GLOW_RING_LEFT = 5f;
        static final float GLOW_RING_TOP = -2f;
        static final float TRIANGLE_WIDTH = 20f;
        static final float TRIANGLE_HEIGHT = 8f;
        static final float FAN_MIN_ALPHA = 0.36f;
        static final float GLOW_MIN_ALPHA = 0.28f;
    }

    /**
     * Design-to-pixel multiplier, written only by onSizeChanged; it stays 1 until the view has
     * been laid out.
     */
    private float scaleFactor = 1f;
    private float centerX = 0f;
    private float centerY = 0f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap centerIcon = null;

    /**
     * True between an accepted down or move and the following up or cancel; it gates the highlight
     * drawing and lets drags continue outside the ring.
     */
    private boolean isTouched = false;
    /**
     * Finger angle in radians, clockwise from straight up and kept in [0, 2π), which matches
     * Canvas.rotate's clockwise direction once converted to degrees.
     */
    private float currentAngle = 0f;
    private float touchRadius = 0f;
    private float deadzoneRadius = 0f;

    private float outerRingRadius = 0f;
    /**
     * Distance at which the vector reaches full length; it currently equals outerRingRadius, so
     * pulling further out is clamped to 1.
     */
    private float activeRadius = 0f;

    private OnAngleChangedListener angleChangedListener = null;
    private OnDirectionChangeListener directionChangeListener = null;

    private boolean showDirectionLabels = false;

    /**
     * 摇杆拖动回调接口。
     * <p>
     * 回调参数为“归一化向量”，范围约为 [-1, 1]：
     * <ul>
     *     <li>x：负数表示左，正数表示右</li>
     *     <li>y：正数表示上，负数表示下</li>
     * </ul>
     * 松开时回调 (0, 0)。
     */
    public interface OnDirectionChangeListener {
        void onDirectionChange(float x, float y);
    }

    @Deprecated
    public interface OnAngleChangedListener {
        void onAngleChanged(float angle, String direction, float strength);
        void onRelease();
    }

    public VirtualJoystickView(Context context) {
        this(context, null);
    }

    public VirtualJoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Paints are configured before attributes are read because setCenterIcon invalidates the view,
     * although stroke widths and text size are only set later in onSizeChanged.
     */
    public VirtualJoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
        initAttrs(context, attrs);
    }

    private void initPaints() {
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.TRANSPARENT);

        outerRingPaint.setStyle(Paint.Style.STROKE);
        outerRingPaint.setColor(0xFF5A5A5A);

        innerRingPaint.setStyle(Paint.Style.STROKE);
        innerRingPaint.setColor(0xFF1A1A1A);

        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setColor(HighlightSpec.HIGHLIGHT_COLOR);

        glowPaint.setStyle(Paint.Style.STROKE);

        fanPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Reads the optional centre icon resource and the label flag; without attributes the defaults
     * are no bitmap, so concentric grey circles are drawn, and no labels.
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VirtualJoystickView);

            int iconResId = typedArray.getResourceId(R.styleable.VirtualJoystickView_centerIcon, -1);
            if (iconResId != -1) {
                setCenterIcon(iconResId);
            }
            showDirectionLabels = typedArray.getBoolean(R.styleable.VirtualJoystickView_showDirectionLabels, false);

            typedArray.recycle();
        }
    }

    /**
     * Always measures square at the smaller of the two spec sizes regardless of spec mode, falling
     * back to 252 px when that size is 0, as with an unspecified spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int size = Math.min(width, height);
        if (size == 0) size = 252;

        setMeasuredDimension(size, size);
    }

    /**
     * Recomputes every pixel radius from the new size. For a 252 x 252 view: scaleFactor 2, centre
     * (126, 126), outer ring 95, deadzone 28.5, text size 24, glow stroke 12.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        scaleFactor = Math.min(w, h) / BASE_SIZE;

        centerX = w / 2f;
        centerY = h / 2f;

        outerRingRadius = 47.5f * scaleFactor;
        deadzoneRadius = DEADZONE_RADIUS_PERCENT * outerRingRadius / 100f;
        activeRadius = outerRingRadius;

        outerRingPaint.setStrokeWidth(BackgroundSpec.OUTER_RING_STROKE * scaleFactor);

        innerRingPaint.setStrokeWidth(BackgroundSpec.INNER_RING_STROKE * scaleFactor);

        textPaint.setTextSize(12f * scaleFactor);

        glowPaint.setStrokeWidth(6f * scaleFactor);
    }

    /**
     * Draws in layers: the background, then the rotated fan under the centre icon so the icon
     * covers the fan's apex, then the rotated glow ring and triangle on top, then the labels. Each
     * rotation is wrapped in save/restore so later layers stay unrotated.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawStaticBackground(canvas);

        if (isTouched) {
            canvas.save();
            canvas.rotate((float) Math.toDegrees(currentAngle), centerX, centerY);
            drawFanBeam(canvas);
            canvas.restore();
        }

        drawCenterIcon(canvas);

        if (isTouched) {
            canvas.save();
            canvas.rotate((float) Math.toDegrees(currentAngle), centerX, centerY);
            drawGlowRing(canvas);
            drawTriangle(canvas);
            canvas.restore();
        }

        if (showDirectionLabels) {
            // Labels sit at 37.5 units from the centre, the middle of the 14-unit inner ring band,
            // which spans 30.5 to 44.5 units.
            float innerR = 44.5f * scaleFactor;
            float textR = innerR - BackgroundSpec.INNER_RING_STROKE * scaleFactor / 2f;
            drawDirectionTexts(canvas, textR);
        }
    }

    /**
     * The inner ring is stroked at radius 44.5 − 7 = 37.5 units with a 14-unit stroke, so its
     * outer edge meets 44.5 units, just inside the 47.5-unit outer hairline.
     */
    private void drawStaticBackground(Canvas canvas) {
        float outerRadius = 47.5f * scaleFactor;
        canvas.drawCircle(centerX, centerY, outerRadius, backgroundPaint);
        canvas.drawCircle(centerX, centerY, outerRadius, outerRingPaint);

        float innerRadius = 44.5f * scaleFactor;
        float ringRadius = innerRadius - BackgroundSpec.INNER_RING_STROKE * scaleFactor / 2f;
        canvas.drawCircle(centerX, centerY, ringRadius, innerRingPaint);
    }

    private void drawDirectionTexts(Canvas canvas, float radius) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Shifts the baseline by half the ascent plus descent so each letter is vertically centred
        // on its anchor point rather than sitting on it.
        float textOffset = -(fontMetrics.ascent + fontMetrics.descent) / 2f;

        canvas.drawText("W", centerX, centerY - radius + textOffset, textPaint);
        canvas.drawText("S", centerX, centerY + radius + textOffset, textPaint);
        canvas.drawText("A", centerX - radius, centerY + textOffset, textPaint);
        canvas.drawText("D", centerX + radius, centerY + textOffset, textPaint);
    }

    private void drawCenterIcon(Canvas canvas) {
        if (centerIcon == null) {
            drawDefaultCenterIcon(canvas);
            return;
        }

        float iconSize = BackgroundSpec.CENTER_ICON_SIZE * scaleFactor;
        float left = centerX - iconSize / 2f;
        float top = centerY - iconSize / 2f;
        RectF iconRect = new RectF(left, top, left + iconSize, top + iconSize);
        canvas.drawBitmap(centerIcon, null, iconRect, iconPaint);
    }

    /**
     * Fallback when no bitmap is set: three filled circles at 100%, 60% and 30% of the icon
     * radius, each lighter than the last.
     */
    private void drawDefaultCenterIcon(Canvas canvas) {
        float iconSize = BackgroundSpec.CENTER_ICON_SIZE * scaleFactor;
        float radius = iconSize / 2f;

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0xFF666666);
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        circlePaint.setColor(0xFF888888);
        canvas.drawCircle(centerX, centerY, radius * 0.6f, circlePaint);

        circlePaint.setColor(0xFFAAAAAA);
        canvas.drawCircle(centerX, centerY, radius * 0.3f, circlePaint);
    }

    /**
     * Builds a 60° wedge from the centre, spanning -120° to -60° in Canvas angles (0° is +x,
     * clockwise), so it is centred straight up. onDraw's rotation then turns it towards the
     * finger, and the radial gradient fades it from transparent at the centre to its strongest
     * alpha at the rim.
     */
    private void drawFanBeam(Canvas canvas) {
        float radius = 44.5f * scaleFactor;

        Path fanPath = new Path();
        fanPath.moveTo(centerX, centerY);
        RectF rectF = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        fanPath.arcTo(rectF, -120f, 60f);
        fanPath.close();

        int[] colors = {0x0089D833, 0x2689D833, 0x5C89D833};
        float[] stops = {0f, 0.5f, 1f};
        RadialGradient radialGradient = new RadialGradient(centerX, centerY, radius, colors, stops, Shader.TileMode.CLAMP);
        fanPaint.setShader(radialGradient);
        canvas.drawPath(fanPath, fanPaint);
        // Clears the shader so the shared fanPaint does not keep a gradient tied to this centre
        // and radius.
        fanPaint.setShader(null);
    }

    /**
     * Draws a 70° arc centred straight up as 100 slices of 0.7° whose alpha falls linearly from
     * the middle to zero at both ends. With a 6-unit stroke the radius is 58 − 3 = 55 units, so
     * the arc's outer edge reaches the 58-unit GLOW_RING_SIZE/2.
     */
    private void drawGlowRing(Canvas canvas) {
        float strokeWidth = 6f * scaleFactor;
        float ringRadius = HighlightSpec.GLOW_RING_SIZE / 2f * scaleFactor - strokeWidth / 2f;

        float arcWidth = 70f;
        int numSegments = 100;
        float segmentAngle = arcWidth / numSegments;

        for (int i = 0; i < numSegments; i++) {
            float segmentOffset = -arcWidth / 2f + (i + 0.5f) * segmentAngle;
            float startAngle = 0f - 90f + segmentOffset - segmentAngle / 2f;

            float centerOffset = Math.abs(segmentOffset);
            float fadeRange = arcWidth / 2f;
            // Slice 0 has offset -34.65°, so its factor is 0.01 and its alpha is about 0.003,
            // below the 0.02 cutoff and skipped; slice 49 at -0.35° gets factor 0.99 and alpha
            // about 0.276.
            float alphaFactor = 1f - (centerOffset / fadeRange);
            float alpha = alphaFactor * 0.2784314f;

            if (alpha < 0.02f) continue;

            Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            segmentPaint.setStyle(Paint.Style.STROKE);
            segmentPaint.setStrokeWidth(strokeWidth);
            segmentPaint.setStrokeCap(Paint.Cap.ROUND);

            int colorAlpha = (int) (alpha * 255);
            int r = 0x89;
            int g = 0xD8;
            int b = 0x33;
            int argb = Color.argb(colorAlpha, r, g, b);
            segmentPaint.setColor(argb);

            RectF ringRect = new RectF(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius);
            canvas.drawArc(ringRect, startAngle, segmentAngle, false, segmentPaint);
        }
    }

    /**
     * Places the triangle above the centre with its base 55 units out, on the glow arc's radius,
     * and its tip 8 units further. At scaleFactor 2 in a 252 px view the tip lands at y = 0, the
     * top edge.
     */
    private void drawTriangle(Canvas canvas) {
        float radius = HighlightSpec.GLOW_RING_SIZE / 2f;
        float trianglePosRadius = radius * scaleFactor;
        float baseY = centerY - trianglePosRadius + 3f * scaleFactor;
        float tipY = baseY - HighlightSpec.TRIANGLE_HEIGHT * scaleFactor;
        float halfWidth = HighlightSpec.TRIANGLE_WIDTH * scaleFactor / 2f;

        Path trianglePath = new Path();
        trianglePath.moveTo(centerX, tipY);
        trianglePath.lineTo(centerX - halfWidth, baseY);
        trianglePath.lineTo(centerX + halfWidth, baseY);
        trianglePath.close();

        canvas.drawPath(trianglePath, trianglePaint);
    }

    /**
     * 原始触摸入口。
     * <p>
     * 作用：
     * <ul>
     *     <li>更新 currentAngle/touchRadius 用于绘制</li>
     *     <li>计算归一化方向向量并在“非死区”时回调 {@link OnDirectionChangeListener#onDirectionChange(float, float)}</li>
     *     <li>释放时回调 onDirectionChange(0,0)</li>
     * </ul>
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Distance is taken from the view centre in view-local pixels and is not clamped here;
        // clamping to activeRadius happens only for the vector.
        Log.e("ss", "onTouchEvent: " + event.toString() );
        float x = event.getX();
        float y = event.getY();

        float dx = x - centerX;
        float dy = y - centerY;
        touchRadius = (float) Math.sqrt(dx * dx + dy * dy);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A press that starts outside the outer ring is handed to View's default handling,
                // and so is a move while no press has been accepted; once a press is accepted,
                // moves outside still steer and are clamped.
                if (touchRadius > outerRingRadius && !isTouched) {
                    return super.onTouchEvent(event);
                }

                isTouched = true;
                // atan2(dx, -dy) measures clockwise from up because screen y grows downward: a
                // finger right of centre gives π/2 and one below gives π.
                currentAngle = (float) Math.atan2(dx, -dy);
                if (currentAngle < 0) {
                    currentAngle += 2 * Math.PI;
                }

                float effectiveRadius = Math.min(touchRadius, activeRadius);

                // Inside the deadzone the listener gets (0, 0), so returning to the centre
                // releases the direction.
                if (directionChangeListener != null && touchRadius <= deadzoneRadius) {
                    directionChangeListener.onDirectionChange(0, 0);
                } else if (directionChangeListener != null) {
                    // getAngle measures counter-clockwise from up, so sin(π/2 − angle) is the up
                    // component and the negated cos is the right component. A finger right of
                    // centre gives angle 1.5π, so x = 1 and y = 0 at full radius, and dividing by
                    // activeRadius normalises the result.
                    double angle = getAngle(dx, dy);
                    float vectorY = (float) (Math.sin(Math.PI / 2 - angle) * effectiveRadius);
                    float vectorX = -(float) (Math.cos(Math.PI / 2 - angle) * effectiveRadius);
                    vectorX /= activeRadius;
                    vectorY /= activeRadius;
                    directionChangeListener.onDirectionChange(vectorX, vectorY);
                }

                // The deprecated listener is skipped inside the deadzone instead of receiving
                // zero, and its strength is the clamped ratio: 190 px out with a 95 px ring gives
                // 1.
                if (angleChangedListener != null && touchRadius > deadzoneRadius) {
                    String direction = getDirectionFromAngle(currentAngle);
                    float strength = Math.min(touchRadius / activeRadius, 1f);
                    angleChangedListener.onAngleChanged(currentAngle, direction, strength);
                }

                invalidate();
                return true;

            // Release always reports (0, 0) to the direction listener, then onRelease to the
            // deprecated one, then performs a click on the parent view if the parent is a View.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouched = false;
                touchRadius = 0f;
                if (directionChangeListener != null) {
                    directionChangeListener.onDirectionChange(0, 0);
                }
                if (angleChangedListener != null) {
                    angleChangedListener.onRelease();
                }
                if (getParent() instanceof View) {
                    ((View) getParent()).performClick();
                }
                invalidate();
                return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * 根据触点相对中心的位置计算角度（弧度，正上方为 0），
     * 用于计算回调给 {@link OnDirectionChangeListener} 的方向向量。
     */
    private static double getAngle(float xTouch, float yTouch) {
        double angle = 0.0D;
        if (xTouch == 0.0F) {
            angle = yTouch < 0.0F ? 0 : Math.PI;
        } else if (yTouch == 0.0F) {
            if (xTouch > 0.0F) {
                angle = 1.5 * Math.PI;
            } else if (xTouch < 0.0F) {
                angle = 0.5 * Math.PI;
            }
        } else if (xTouch > 0.0F) {
            if (yTouch < 0.0F) {
                angle = 1.5 * Math.PI + Math.atan(-yTouch / xTouch);
            } else {
                angle = Math.PI + Math.atan(xTouch / yTouch);
            }
        } else {
            if (yTouch > 0.0F) {
                angle = 0.5 * Math.PI + Math.atan(yTouch / -xTouch);
            } else {
                angle = 0.0 + Math.atan(-xTouch / -yTouch);
            }
        }
        return angle;
    }

    /**
     * Splits the clockwise-from-up angle into eight 45° sectors centred on the WASD axes; for
     * example 90° gives "D" and 30° gives "WD".
     */
    private String getDirectionFromAngle(float angle) {
        float degrees = (float) Math.toDegrees(angle);

        if (degrees >= 337.5f || degrees < 22.5f) {
            return "W";
        } else if (degrees >= 22.5f && degrees < 67.5f) {
            return "WD";
        } else if (degrees >= 67.5f && degrees < 112.5f) {
            return "D";
        } else if (degrees >= 112.5f && degrees < 157.5f) {
            return "SD";
        } else if (degrees >= 157.5f && degrees < 202.5f) {
            return "S";
        } else if (degrees >= 202.5f && degrees < 247.5f) {
            return "SA";
        } else if (degrees >= 247.5f && degrees < 292.5f) {
            return "A";
        } else {
            return "WA";
        }
    }

    public void setCenterIcon(Bitmap icon) {
        this.centerIcon = icon;
        invalidate();
    }

    /**
     * Any failure while loading or converting the resource leaves no bitmap, so the default
     * concentric-circle icon is drawn instead.
     */
    public void setCenterIcon(int resourceId) {
        try {
            Drawable drawable = getContext().getResources().getDrawable(resourceId);
            setCenterIcon(drawableToBitmap(drawable));
        } catch (Exception e) {
            setCenterIcon(null);
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one; otherwise it renders the drawable
     * into a new ARGB_8888 bitmap at its intrinsic size, or 1 x 1 when the drawable reports no
     * positive intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Deprecated
    public void setOnAngleChangedListener(OnAngleChangedListener listener) {
        this.angleChangedListener = listener;
    }

    public void setOnDirectionChangeListener(OnDirectionChangeListener listener) {
        this.directionChangeListener = listener;
    }

    public void setShowDirectionLabels(boolean show) {
        this.showDirectionLabels = show;
        invalidate();
    }

    /**
     * Returns the fixed percentage, not the pixel radius; the pixel value depends on the current
     * size.
     */
    public float getDeadzonePercent() {
        return DEADZONE_RADIUS_PERCENT;
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        invalidate();
    }
}
