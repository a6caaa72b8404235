/*
 * A mouse-shaped control view that draws a scroll-up wheel, a scroll-down wheel, a middle button,
 * left and right buttons and a lower move pad, and turns touches on them into listener callbacks.
 * Button presses report down and up through the button listener, and holding a wheel fires one
 * scroll at once and then repeats it on a timer. Pressing the left button or the move pad starts a
 * drag: touch moves set a target translation, and a Choreographer frame callback eases the parent
 * container toward it and sends the finger movement, scaled by sensitivity, to the move listener.
 * A second tap on the move pad within the double-tap timeout calls the minimize listener instead
 * of dragging. The hit areas start empty and are set only by onSizeChanged, so touches and drawing
 * depend on the view having been laid out.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

/**
 * 虚拟鼠标视图，支持缩放和鼠标灵敏度调整
 */
public class VirtualMouse extends View {
    
    /**
     * Time window for a second move-pad tap to count as a double tap. Event times are in
     * milliseconds, so taps 250 ms apart minimize and taps 300 ms or more apart do not.
     */
    private static final long DOUBLE_TAP_TIMEOUT = 300; // 双击时间间隔(ms)
    /**
     * Fraction of the remaining gap between the current and target translation covered on each
     * frame. The gap shrinks to 75% per frame, so a 100 px jump falls under the 0.5 px stop
     * threshold after 19 frames.
     */
    private static final float SMOOTH_FACTOR = 0.25f; // 平滑因子
    
    // 鼠标尺寸常量（dp）
    private static final float MOUSE_WIDTH_DP = 128f;
    /**
     * These two sizes set the view's aspect ratio in onMeasure and its default size in dp when
     * neither dimension is fixed.
     */
    private static final float MOUSE_HEIGHT_DP = 173f;
    
    // 背景外扩尺寸（dp）
    private static final float BACKGROUND_PADDING_DP = 4f;
    /**
     * Delay before the first repeated scroll while a wheel is held. The first scroll fires
     * immediately on touch down.
     */
    private static final long SCROLL_REPEAT_INITIAL_DELAY_MS = 300L;
    /**
     * Period between repeated scrolls after the initial delay. Holding for 1000 ms gives one
     * scroll at 0 ms and then scrolls at 300, 380, …, 940 ms, which is 10 calls in total.
     */
    private static final long SCROLL_REPEAT_INTERVAL_MS = 80L;
    /**
     * Step sent per scroll. The up wheel uses it as is and the down wheel negates it.
     */
    private static final int SCROLL_AMOUNT = 1;

    /**
     * A single Paint is shared by every draw step in onDraw, so each step sets its own style and
     * color before drawing.
     */
    private Paint paint;
    
    // 颜色常量
    private static final int MOUSE_BACKGROUND_COLOR = 0x80000000;   // 背景（半透明黑）
    private static final int MOUSE_BODY_COLOR = 0x4D000000;         // 机身（半透明黑）

    private static final int BUTTON_COLOR = 0xE6FFFFFF;    // 按钮半透明白
    private static final int BUTTON_PRESSED_COLOR = 0xB3FFFFFF; // 按下态半透明白（更透明）
    private static final int ARROW_COLOR = 0xFF000000;      // 箭头黑色
    private static final int LINE_COLOR = 0x1A000000;       // 分割线黑色（淡灰）
    
    /**
     * Used only when the parent imposes neither an exact width nor an exact height; otherwise the
     * size comes from the measure specs.
     */
    private float scaleFactor = 1.0f;  // 缩放系数
    /**
     * Multiplier on the finger movement reported to the move listener. It is read on every frame,
     * so a change takes effect on the next reported move.
     */
    private float mouseSensitivity = 3.0f; // 鼠标灵敏度，默认为3

    
    /**
     * Hit areas in view coordinates, filled by calculateAreas. Hit testing checks them in a fixed
     * order, so where areas overlap the one checked first wins.
     */
    private RectF scrollUpArea;      // 上滚轮区域
    private RectF scrollDownArea;    // 下滚轮区域
    private RectF middleButtonArea;  // 中键区域
    private RectF leftButtonArea;    // 左键区域
    private RectF rightButtonArea;   // 右键区域
    private RectF moveArea;          // 移动区域
    
    /**
     * Pressed flags drive both the pressed colors in onDraw and which onButtonUp calls
     * handleTouchUp sends.
     */
    private boolean scrollUpPressed = false;
    private boolean scrollDownPressed = false;
    private boolean middleButtonPressed = false;
    private boolean leftButtonPressed = false;
    private boolean rightButtonPressed = false;
    /**
     * Signed step that the repeat runnable keeps sending. Zero means no repeat is active, and
     * stopScrollRepeat sets it back to zero.
     */
    private int activeScrollAmount = 0;
    /**
     * Repeats a scroll while a wheel stays pressed and reposts itself on the view's handler.
     * startScrollRepeat and stopScrollRepeat manage it, and both remove any pending copy first.
     */
    private final Runnable repeatScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Rechecks the pressed state on every tick, so a tick that was already queued when the
            // wheel was released does nothing and does not reschedule.
            if ((scrollUpPressed || scrollDownPressed) && activeScrollAmount != 0) {
                performScroll(activeScrollAmount);
                postDelayed(this, SCROLL_REPEAT_INTERVAL_MS);
            }
        }
    };
    
    /**
     * Event time of the last move-pad tap that started a drag. It starts at zero, so the first tap
     * is compared against zero.
     */
    private long lastTapTime = 0; // 上次点击时间
    /**
     * True from a left-button or move-pad touch down until touch up or cancel. While it is true,
     * the frame callback keeps running even when the translation has caught up.
     */
    private boolean isDragging = false; // 是否正在拖动
    /**
     * Last raw screen position of the finger. Raw coordinates are used because the view itself
     * moves during the drag, which would shift view-local coordinates.
     */
    private float lastDragX = 0;
    private float lastDragY = 0;
    
    // 优化拖动性能的变量
    private float accumulatedDeltaX = 0; // 累积的X方向位移
    /**
     * Finger movement summed since the last report to the move listener. The frame callback reads
     * and clears it, so many touch moves within one frame become a single report.
     */
    private float accumulatedDeltaY = 0; // 累积的Y方向位移
    
    // 使用平移而不是重新定位，避免布局重排
    private float targetTranslationX = 0;
    /**
     * Translation the container should reach. Each touch move adds the raw finger delta to it.
     */
    private float targetTranslationY = 0;
    /**
     * Translation as eased so far by the frame callback. It moves toward the target by
     * SMOOTH_FACTOR of the gap on each frame.
     */
    private float currentTranslationX = 0;
    private float currentTranslationY = 0;
    
    // 初始位置
    private float initialLeft = 0;
    /**
     * Layout position of the container at drag start. Adding a translation to it gives the
     * candidate position that is clamped inside the grandparent.
     */
    private float initialTop = 0;
    
    // 使用Choreographer逐帧刷新拖动
    private boolean isFrameCallbackScheduled = false;
    /**
     * Runs once per display frame while a drag is active or the eased translation has not yet
     * caught up. Each run steps toward the target, applies the clamped translation and flushes the
     * accumulated movement. It reposts itself, and it clears the scheduled flag when it stops, so
     * a later touch down can start it again.
     */
    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Keeps running after the finger lifts until both axes are within 0.5 px of the
            // target. A released drag therefore glides to rest instead of stopping abruptly.
            if (isDragging || Math.abs(targetTranslationX - currentTranslationX) > 0.5f || 
                    Math.abs(targetTranslationY - currentTranslationY) > 0.5f) {
                
                // 插值计算当前平移位置
                float deltaX = (targetTranslationX - currentTranslationX) * SMOOTH_FACTOR;
                // Example: target 40 and current 0 give a step of 10, then 7.5 on the next frame,
                // and so on.
                float deltaY = (targetTranslationY - currentTranslationY) * SMOOTH_FACTOR;
                
                // 更新当前平移值
                currentTranslationX += deltaX;
                // Applies the eased value, not the target, so the container visibly trails the
                // finger.
                currentTranslationY += deltaY;
                
                // 应用平移而不是修改布局参数
                performDragWithTranslation();
                
                // 通知鼠标移动监听器
                if (mouseMoveListener != null && (Math.abs(accumulatedDeltaX) > 0.5f || Math.abs(accumulatedDeltaY) > 0.5f)) {
                    // The reported movement is the raw finger movement, not the container's
                    // clamped movement, so a move still reaches the listener when the container is
                    // pinned at an edge. Example: 4 px of finger movement at sensitivity 3 reports
                    // 12.
                    float finalDeltaX = accumulatedDeltaX * mouseSensitivity;
                    float finalDeltaY = accumulatedDeltaY * mouseSensitivity;
                    mouseMoveListener.onMouseMove(finalDeltaX, finalDeltaY);
                    // Cleared only after a report, so movement below 0.5 px on both axes carries
                    // over to later frames until it adds up.
                    accumulatedDeltaX = 0;
                    accumulatedDeltaY = 0;
                }
                
                // 继续监听下一帧
                Choreographer.getInstance().postFrameCallback(this);
            } else {
                // 不再拖动且移动完成，停止逐帧回调
                isFrameCallbackScheduled = false;
            }
        }
    };
    
    /**
     * Listeners are optional. Each call site checks for null before notifying.
     */
    private OnMinimizeListener minimizeListener;
    private OnMouseMoveListener mouseMoveListener;
    private OnMouseButtonListener mouseButtonListener;
    private OnScrollListener scrollListener;
    
    public VirtualMouse(Context context) {
        this(context, null);
    }
    
    public VirtualMouse(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * All constructors end here, so the paint and the empty hit rectangles always exist before the
     * first layout.
     */
    public VirtualMouse(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * The rectangles are created empty and reused by calculateAreas, so hit tests fail until
     * onSizeChanged has run.
     */
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        
        scrollUpArea = new RectF();
        scrollDownArea = new RectF();
        middleButtonArea = new RectF();
        leftButtonArea = new RectF();
        rightButtonArea = new RectF();
        moveArea = new RectF();
    }
    
    /**
     * Keeps the design aspect ratio of 128 by 173 whenever only one side is fixed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int width, height;
        
        // With both sides exact, the parent's size is used as given, even if it breaks the aspect
        // ratio.
        if (wSpecMode == MeasureSpec.EXACTLY && hSpecMode == MeasureSpec.EXACTLY) {
            // 两边有确定值时，直接使用
            width = wSpecSize;
            height = hSpecSize;
        } else if (wSpecMode == MeasureSpec.EXACTLY) {
            // 宽度确定时，高度按比例计算
            width = wSpecSize;
            // Example: an exact width of 256 gives a height of 256 × 173 / 128 = 345.9, truncated
            // to 345.
            height = (int) (width * MOUSE_HEIGHT_DP / MOUSE_WIDTH_DP);
        } else if (hSpecMode == MeasureSpec.EXACTLY) {
            // 高度确定时，宽度按比例计算
            height = hSpecSize;
            // Example: an exact height of 346 gives a width of 346 × 128 / 173 = 256.
            width = (int) (height * MOUSE_WIDTH_DP / MOUSE_HEIGHT_DP);
        } else {
            // 两边都不确定时，使用scaleFactor计算尺寸
            // 获取屏幕密度
            float density = getContext().getResources().getDisplayMetrics().density;
            // 使用默认尺寸基准
            width = (int)(MOUSE_WIDTH_DP * density * scaleFactor);
            // Example: at density 2 and scale 1 the view measures 256 by 346 px, and at scale 1.5
            // it measures 384 by 519.
            height = (int)(MOUSE_HEIGHT_DP * density * scaleFactor);
        }
        
        setMeasuredDimension(width, height);
    }
    
    /**
     * Ignores non-positive values and the current value. Otherwise it requests a new layout, which
     * affects the size only through onMeasure's last branch.
     */
    public void setScale(float scale) {
        if (scale > 0 && scale != scaleFactor) {
            scaleFactor = scale;
            requestLayout();
        }
    }
    
    public float getScale() {
        return scaleFactor;
    }
    
    /**
     * 设置鼠标灵敏度
     * @param sensitivity 灵敏度值，默认为3
     */
    public void setMouseSensitivity(float sensitivity) {
        // Zero and negative values are ignored, so the reported movement can never be reversed or
        // silenced through this setter.
        if (sensitivity > 0) {
            this.mouseSensitivity = sensitivity;
        }
    }
    
    /**
     * 获取鼠标灵敏度
     * @return 当前鼠标灵敏度
     */
    public float getMouseSensitivity() {
        return mouseSensitivity;
    }
    
    /**
     * Recomputes every hit area whenever the view's size changes, so a new scale or layout also
     * updates both the hit tests and the drawn shapes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // 根据实际尺寸计算各区域
        calculateAreas(w, h);
    }
    
    /**
     * 计算各个按钮区域
     * 所有坐标基于设计稿：128x173
     */
    private void calculateAreas(int viewWidth, int viewHeight) {
        // 基于设计稿（128, 173）计算缩放
        float scaleX = viewWidth / 128f;
        // The X and Y axes scale separately, so a view that does not follow the 128 by 173 ratio
        // stretches the design instead of letting it overflow.
        float scaleY = viewHeight / 173f;
        
        // The wheels and the middle button are centered horizontally. The left and right buttons
        // sit symmetrically around a 32-unit central gap plus a 2-unit margin on each side.
        float centerX = viewWidth / 2f;
        // Example: a 128 by 173 view has scale 1, which places the wheels and the middle button at
        // x 50–78.
        float scrollPathWidth = 28f * scaleX;   // 滚轮与中键宽度
        float middleGapWidth = 32f * scaleX;    // 左右键之间留出的中间宽度
        float gap = 2f * scaleX;                // 左右键与中间部分的间隙
        // The button and move-pad side edges use 10% and 90% of the width, so a 128-wide view
        // gives x 12.8 to 115.2.
        float buttonPathX1 = viewWidth * 0.10f;
        float buttonPathY1 = 12f * scaleY;
        float buttonPathX2 = viewWidth * 0.90f;
        // The buttons end at 92 units while the move pad starts at 86, so they overlap. Touch down
        // checks the buttons first, so the buttons get taps in that strip.
        float buttonPathY2 = 92f * scaleY;
        float moveAreaX1 = buttonPathX1;
        // The middle button spans 66–98 units and also overlaps the top of the move pad. It is
        // checked first, so it takes that overlap.
        float moveAreaY1 = 86f * scaleY;
        float moveAreaX2 = viewWidth * 0.90f;
        float moveAreaY2 = 157f * scaleY;
        
        // 上滚轮
        scrollUpArea.set(
            centerX - (scrollPathWidth / 2f),
            0f,
            centerX + (scrollPathWidth / 2f),
            24f * scaleY
        );
        
        // 下滚轮
        scrollDownArea.set(
            centerX - (scrollPathWidth / 2f),
            30f * scaleY,
            centerX + (scrollPathWidth / 2f),
            54f * scaleY
        );
        
        // 中键
        middleButtonArea.set(
            centerX - (scrollPathWidth / 2f),
            66f * scaleY,
            centerX + (scrollPathWidth / 2f),
            98f * scaleY
        );

        // 左键
        leftButtonArea.set(
            buttonPathX1,
            buttonPathY1,
            centerX - (middleGapWidth / 2f) - gap,
            buttonPathY2
        );
        
        // 右键：与左键镜像
        rightButtonArea.set(
            centerX + (middleGapWidth / 2f) + gap,
            buttonPathY1,
            buttonPathX2,
            buttonPathY2
        );
        
        // 移动区域
        moveArea.set(
            moveAreaX1,
            moveAreaY1,
            moveAreaX2,
            moveAreaY2
        );
    }
    
    /**
     * Draws in back-to-front order: the outlined background, the left and right buttons, the move
     * pad, the wheels with their arrows, and the middle button with its grip lines. Later shapes
     * cover earlier ones where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        // The background margin is 4 dp, so at density 2 the outline extends 8 px beyond the
        // parts.
        float padding = BACKGROUND_PADDING_DP * getContext().getResources().getDisplayMetrics().density;
        
        // 1. 绘制背景：各部件轮廓并集（用 stroke 做外扩），再用填充色绘制
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MOUSE_BACKGROUND_COLOR);
        // The background path is rebuilt on every draw from the current hit areas, so it always
        // matches the latest size.
        Path backgroundPath = createMouseBackgroundShape(width, height, padding);
        canvas.drawPath(backgroundPath, paint);

        // 2. 左键与右键
        paint.setStyle(Paint.Style.FILL);
        // The pressed color has a lower alpha than the normal color, so a pressed button looks
        // lighter over the dark background.
        paint.setColor(leftButtonPressed ? BUTTON_PRESSED_COLOR : BUTTON_COLOR);
        Path leftPath = createLeftButtonShape();
        canvas.drawPath(leftPath, paint);
        paint.setColor(rightButtonPressed ? BUTTON_PRESSED_COLOR : BUTTON_COLOR);
        canvas.drawPath(createRightButtonShape(), paint);

        // 绘制鼠标下半部分（move）的路径
        paint.setStyle(Paint.Style.FILL);
        // The move pad has no pressed state and always uses the normal button color.
        paint.setColor(BUTTON_COLOR);
        Path movePath = createMoveAreaShape();
        canvas.drawPath(movePath, paint);

        // 绘制上滚轮（正常态与按下态颜色不同）
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(scrollUpPressed ? BUTTON_PRESSED_COLOR : BUTTON_COLOR);
        // The radius array lists the corners in the order top-left, top-right, bottom-right,
        // bottom-left. Only the top corners are rounded, with a radius of half the height, so the
        // two wheels meet as one pill split across the middle.
        float upRadius = scrollUpArea.height() / 2f;
        Path upPath = new Path();
        upPath.addRoundRect(scrollUpArea, new float[]{
            upRadius, upRadius, upRadius, upRadius,
            0f, 0f, 0f, 0f
        }, Path.Direction.CW);
        canvas.drawPath(upPath, paint);

        // 绘制向上箭头（三角形，底在下方）
        paint.setColor(ARROW_COLOR);
        Path upArrow = new Path();
        float upCx = scrollUpArea.centerX();
        float upCy = scrollUpArea.centerY();
        // The arrow is sized from the smaller side of the wheel. Example: a 28 by 24 wheel gives
        // 24 × 0.35 = 8.4 px.
        float upSize = Math.min(scrollUpArea.width(), scrollUpArea.height()) * 0.35f;
        // The apex is half a size above the center and the base half a size below it, so the
        // triangle is centered on the wheel.
        upArrow.moveTo(upCx, upCy - upSize * 0.5f);
        upArrow.lineTo(upCx - upSize * 0.5f, upCy + upSize * 0.5f);
        upArrow.lineTo(upCx + upSize * 0.5f, upCy + upSize * 0.5f);
        upArrow.close();
        canvas.drawPath(upArrow, paint);

        // 绘制下滚轮（正常态与按下态颜色不同）
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(scrollDownPressed ? BUTTON_PRESSED_COLOR : BUTTON_COLOR);
        // This is the mirror of the up wheel: only the bottom corners are rounded.
        float downRadius = scrollDownArea.height() / 2f;
        Path downPath = new Path();
        downPath.addRoundRect(scrollDownArea, new float[]{
            0f, 0f, 0f, 0f,
            downRadius, downRadius, downRadius, downRadius
        }, Path.Direction.CW);
        canvas.drawPath(downPath, paint);

        // 绘制向下箭头（三角形，底在上方）
        paint.setColor(ARROW_COLOR);
        Path downArrow = new Path();
        float downCx = scrollDownArea.centerX();
        float downCy = scrollDownArea.centerY();
        float downSize = Math.min(scrollDownArea.width(), scrollDownArea.height()) * 0.35f;
        // The apex sits below the center, so the arrow points down.
        downArrow.moveTo(downCx, downCy + downSize * 0.5f);
        downArrow.lineTo(downCx - downSize * 0.5f, downCy - downSize * 0.5f);
        downArrow.lineTo(downCx + downSize * 0.5f, downCy - downSize * 0.5f);
        downArrow.close();
        canvas.drawPath(downArrow, paint);

        // 4. 绘制中键
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(middleButtonPressed ? BUTTON_PRESSED_COLOR : BUTTON_COLOR);
        // The corner radius is 30% of the button's height, and the background path uses the same
        // formula so the outline follows this shape.
        float scrollAreaHeight = middleButtonArea.height();
        float buttonWidth = scrollAreaHeight * 0.3f;
        canvas.drawRoundRect(middleButtonArea, buttonWidth, buttonWidth, paint);
        
        // 绘制中键上的横线
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width and the 3 px side inset are in raw pixels, so the grip lines do not
        // scale with density or with setScale.
        paint.setColor(LINE_COLOR);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        
        // 绘制4条横线（5层 = 4条线）
        float lineInsetSmall = 3f;
        float lineLeft = middleButtonArea.left + lineInsetSmall;
        float lineRight = middleButtonArea.right - lineInsetSmall;
        float lineSpacing = middleButtonArea.height() / 5f;
        
        for (int i = 1; i <= 4; i++) {
            float lineY = middleButtonArea.top + i * lineSpacing;
            canvas.drawLine(lineLeft, lineY, lineRight, lineY, paint);
        }
    }

    /**
     * 使用 Paint.getFillPath 将背景（路径并集 + stroke 外扩）转换为填充路径
     */
    private Path createMouseBackgroundShape(int width, int height, float strokePadding) {
        // 各部件轮廓并集
        Path unionPath = new Path();
        // Unioning the parts before outlining merges overlapping and touching parts, so the margin
        // follows the combined silhouette and does not outline the inner seams.
        unionPath.op(createLeftButtonShape(), Path.Op.UNION);
        unionPath.op(createRightButtonShape(), Path.Op.UNION);
        unionPath.op(createMoveAreaShape(), Path.Op.UNION);

        float upRadius = scrollUpArea.height() / 2f;
        Path upPath = new Path();
        upPath.addRoundRect(scrollUpArea, new float[]{
            upRadius, upRadius, upRadius, upRadius,
            0f, 0f, 0f, 0f
        }, Path.Direction.CW);
        unionPath.op(upPath, Path.Op.UNION);

        float downRadius = scrollDownArea.height() / 2f;
        Path downPath = new Path();
        downPath.addRoundRect(scrollDownArea, new float[]{
            0f, 0f, 0f, 0f,
            downRadius, downRadius, downRadius, downRadius
        }, Path.Direction.CW);
        unionPath.op(downPath, Path.Op.UNION);

        // Each shape here is built the same way as in onDraw, so the background stays aligned with
        // the parts drawn over it.
        float middleRadius = middleButtonArea.height() * 0.3f;
        Path middlePath = new Path();
        middlePath.addRoundRect(middleButtonArea, middleRadius, middleRadius, Path.Direction.CW);
        unionPath.op(middlePath, Path.Op.UNION);

        // 用 Paint.getFillPath 做外扩
        Paint outsetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // FILL_AND_STROKE with a round join turns the union into its fill plus a stroke band. The
        // stroke width is twice the padding because only half of the stroke falls outside the
        // edge.
        outsetPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Example: a padding of 8 px gives a 16 px stroke, which extends the outline 8 px outward
        // and keeps the corners rounded.
        outsetPaint.setStrokeWidth(strokePadding * 2f);
        outsetPaint.setStrokeJoin(Paint.Join.ROUND);
        outsetPaint.setStrokeCap(Paint.Cap.ROUND);

        Path outerUnion = new Path();
        // getFillPath converts the stroked outline into a plain fill path, so onDraw can fill it
        // with the FILL style like any other shape.
        outsetPaint.getFillPath(unionPath, outerUnion);

        return outerUnion;
    }

    /**
     * 创建鼠标身体形状（向内收窄 5%，上下为圆弧）
     */
    private Path createMouseShape(int width, int height) {
        Path path = new Path();
        
        float shrinkAmount = width * 0.05f;
        
        // 顶部圆弧
        RectF arcRect = new RectF(
            shrinkAmount, shrinkAmount,
            width - shrinkAmount, height * 0.25f
        );
        path.arcTo(arcRect, 180, 180);
        
        // 右侧向下
        path.lineTo(width - shrinkAmount, height * 0.75f);
        
        // 底部圆弧
        RectF bottomRightArc = new RectF(
            shrinkAmount, height * 0.65f,
            width - shrinkAmount, height - shrinkAmount
        );
        path.arcTo(bottomRightArc, 0, 180);
        
        path.close();
        
        return path;
    }
    
    
    /**
     * 左键路径：设计稿 40x92.06 坐标按区域大小缩放
     */
    private Path createLeftButtonShape() {
        // Traces the left button from a 40 by 92.06 design outline, scaled separately on each axis
        // to the current left-button area.
        Path path = new Path();
        // Example: a 33.2 by 80 area gives unitX 0.83 and unitY 0.869. A few control points lie
        // slightly outside 0–40 and 0–92.06, so the curve can exceed the area by a fraction of a
        // unit.
        float unitX = leftButtonArea.width() / 40f;
        float unitY = leftButtonArea.height() / 92.06f;
        float left = leftButtonArea.left;
        float top = leftButtonArea.top;

        // Starts at the top inner corner near the central gap, runs down the inner edge, across
        // the bottom, up the outer side and back along the top.
        path.moveTo(left + 37.4f * unitX, top + 0.056f * unitY);
        path.cubicTo(left + 38.89f * unitX, top - 0.305f * unitY,
                     left + 40.21f * unitX, top + 1.136f * unitY,
                     left + 40.06f * unitX, top + 2.663f * unitY);
        path.cubicTo(left + 40.01f * unitX, top + 3.177f * unitY,
                     left + 39.99f * unitX, top + 3.698f * unitY,
                     left + 39.99f * unitX, top + 4.226f * unitY);
        path.lineTo(left + 39.99f * unitX, top + 78.66f * unitY);
        path.cubicTo(left + 39.99f * unitX, top + 80.46f * unitY,
                     left + 38.79f * unitX, top + 82.04f * unitY,
                     left + 37.06f * unitX, top + 82.52f * unitY);
        path.lineTo(left + 2.72f * unitX, top + 92.06f * unitY);
        path.cubicTo(left + 1.479f * unitX, top + 92.4f * unitY,
                     left + 0.242f * unitX, top + 91.5f * unitY,
                     left + 0.196f * unitX, top + 90.22f * unitY);
        path.cubicTo(left - 0.021f * unitX, top + 84.03f * unitY,
                     left - 0.047f * unitX, top + 77.63f * unitY,
                     left + 0.064f * unitX, top + 71.32f * unitY);
        path.cubicTo(left + 0.404f * unitX, top + 52.07f * unitY,
                     left + 1.99f * unitX, top + 34.51f * unitY,
                     left + 2.87f * unitX, top + 28.57f * unitY);
        path.cubicTo(left + 4.505f * unitX, top + 17.53f * unitY,
                     left + 10.08f * unitX, top + 10.73f * unitY,
                     left + 17.96f * unitX, top + 6.975f * unitY);
        path.lineTo(left + 18.03f * unitX, top + 6.938f * unitY);
        path.lineTo(left + 18.11f * unitX, top + 6.899f * unitY);
        path.cubicTo(left + 21.49f * unitX, top + 5.107f * unitY,
                     left + 28.5f * unitX, top + 2.213f * unitY,
                     left + 37.4f * unitX, top + 0.056f * unitY);
        // The path closes at its start point, so the last curve ends exactly where moveTo began.
        path.close();
        return path;
    }

    /**
     * 右键路径：左键路径的水平镜像
     */
    private Path createRightButtonShape() {
        Path path = new Path();
        // Uses the same design units as the left button, measured inward from the right edge, so
        // the two buttons are exact mirror images.
        float unitX = rightButtonArea.width() / 40f;
        float unitY = rightButtonArea.height() / 92.06f;
        // Each X is right minus the left button's offset, which mirrors the shape; the Y values
        // are unchanged.
        float right = rightButtonArea.right;
        float top = rightButtonArea.top;

        path.moveTo(right - 37.4f * unitX, top + 0.056f * unitY);
        path.cubicTo(right - 38.89f * unitX, top - 0.305f * unitY,
                     right - 40.21f * unitX, top + 1.136f * unitY,
                     right - 40.06f * unitX, top + 2.663f * unitY);
        path.cubicTo(right - 40.01f * unitX, top + 3.177f * unitY,
                     right - 39.99f * unitX, top + 3.698f * unitY,
                     right - 39.99f * unitX, top + 4.226f * unitY);
        path.lineTo(right - 39.99f * unitX, top + 78.66f * unitY);
        path.cubicTo(right - 39.99f * unitX, top + 80.46f * unitY,
                     right - 38.79f * unitX, top + 82.04f * unitY,
                     right - 37.06f * unitX, top + 82.52f * unitY);
        path.lineTo(right - 2.72f * unitX, top + 92.06f * unitY);
        path.cubicTo(right - 1.479f * unitX, top + 92.4f * unitY,
                     right - 0.242f * unitX, top + 91.5f * unitY,
                     right - 0.196f * unitX, top + 90.22f * unitY);
        // The signs of these small offsets are flipped compared with the left button, so the
        // mirrored control points stay on the outer side.
        path.cubicTo(right + 0.021f * unitX, top + 84.03f * unitY,
                     right + 0.047f * unitX, top + 77.63f * unitY,
                     right - 0.064f * unitX, top + 71.32f * unitY);
        path.cubicTo(right - 0.404f * unitX, top + 52.07f * unitY,
                     right - 1.99f * unitX, top + 34.51f * unitY,
                     right - 2.87f * unitX, top + 28.57f * unitY);
        path.cubicTo(right - 4.505f * unitX, top + 17.53f * unitY,
                     right - 10.08f * unitX, top + 10.73f * unitY,
                     right - 17.96f * unitX, top + 6.975f * unitY);
        path.lineTo(right - 18.03f * unitX, top + 6.938f * unitY);
        path.lineTo(right - 18.11f * unitX, top + 6.899f * unitY);
        path.cubicTo(right - 21.49f * unitX, top + 5.107f * unitY,
                     right - 28.5f * unitX, top + 2.213f * unitY,
                     right - 37.4f * unitX, top + 0.056f * unitY);
        path.close();
        return path;
    }

    /**
     * 移动区域路径：设计稿 120x71 坐标按区域大小缩放，左右对称
     */
    private Path createMoveAreaShape() {
        // Traces the move pad from a 120 by 71 design. Only the left half is defined in
        // coordinates; the right half reuses them measured from the right edge.
        Path path = new Path();
        float refW = 60f;
        float refH = 71f;

        // The half-width is divided by the 60-unit half design. Example: a 102.4 px pad gives
        // unitX 51.2 / 60 ≈ 0.853.
        float unitX = moveArea.width() / 2f / refW;
        float unitY = moveArea.height() / refH;
        float left = moveArea.left;
        float right = moveArea.right;
        float top = moveArea.top;

        // The points near the top trace a notch in the middle of the top edge. edgeX marks its
        // sides and shoulderY its floor.
        float edgeX = unitX * 39.99f;
        float edgeY = unitY * 6.2300034f;
        float edgeLowerY = unitY * 15.059998f;
        float shoulderX = unitX * 47.15f;
        float shoulderY = unitY * 22.230003f;
        float innerX = unitX * 55.99f;
        float middleX = unitX * 59.99f;
        float bottomY = unitY * 71.22f;
        float bottomX = unitX * 45.91f;
        float sideX1 = unitX * 33.91f;
        float sideY1 = unitY * 68.42f;
        float sideX2 = unitX * 24.56f;
        float sideY2 = unitY * 62.83f;
        float sideX3 = unitX * 15.27f;
        float sideY3 = unitY * 57.28f;
        float sideX4 = unitX * 8.357f;
        float sideY4 = unitY * 48.839996f;
        float sideX5 = unitX * 4.543f;
        float sideY5 = unitY * 37.059998f;
        float sideX6 = unitX * 2.612f;
        float sideY6 = unitY * 31.099998f;
        float sideX7 = unitX * 1.408f;
        float sideY7 = unitY * 23.04f;
        float sideX8 = unitX * 0.728f;
        float sideY8 = unitY * 14.050003f;
        float sideX9 = unitX * 0.586f;
        float sideY9 = unitY * 12.169998f;
        float sideX10 = unitX * 1.809f;
        float sideY10 = unitY * 10.459999f;
        float sideX11 = unitX * 3.627f;
        float sideY11 = unitY * 9.959999f;
        float topX1 = unitX * 37.45f;
        float topY1 = unitY * 0.55999756f;
        float topX2 = unitX * 38.73f;
        float topY2 = unitY * 0.20999908f;
        float topY3 = unitY * 1.1600037f;
        float topY4 = unitY * 2.4899979f;

        // 左半部分：从中间凹口向下到底部，再沿外轮廓回到顶部
        path.moveTo(left + edgeX, top + edgeY);
        // Curves from the side of the notch down to its floor, then runs to the centerline.
        path.cubicTo(left + edgeX, top + edgeLowerY,
                     left + shoulderX, top + shoulderY,
                     left + innerX, top + shoulderY);
        path.lineTo(left + middleX, top + shoulderY);
        // Runs straight down the centerline to the bottom. The matching right half later comes
        // back up the same line.
        path.lineTo(left + middleX, top + bottomY);
        path.cubicTo(left + bottomX, top + bottomY,
                     left + sideX1, top + sideY1,
                     left + sideX2, top + sideY2);
        path.cubicTo(left + sideX3, top + sideY3,
                     left + sideX4, top + sideY4,
                     left + sideX5, top + sideY5);
        path.cubicTo(left + sideX6, top + sideY6,
                     left + sideX7, top + sideY7,
                     left + sideX8, top + sideY8);
        path.cubicTo(left + sideX9, top + sideY9,
                     left + sideX10, top + sideY10,
                     left + sideX11, top + sideY11);
        path.lineTo(left + topX1, top + topY1);
        path.cubicTo(left + topX2, top + topY2,
                     left + edgeX, top + topY3,
                     left + edgeX, top + topY4);
        // Completes the left half back at the start of the notch.
        path.lineTo(left + edgeX, top + edgeY);

        // 右半部分：左侧轮廓的镜像
        path.lineTo(right - edgeX, top + edgeY);
        // The right half is traversed in reverse order, so the outline stays one continuous
        // clockwise loop around the whole pad.
        path.lineTo(right - edgeX, top + topY4);
        path.cubicTo(right - edgeX, top + topY3,
                     right - topX2, top + topY2,
                     right - topX1, top + topY1);
        path.lineTo(right - sideX11, top + sideY11);
        path.cubicTo(right - sideX10, top + sideY10,
                     right - sideX9, top + sideY9,
                     right - sideX8, top + sideY8);
        path.cubicTo(right - sideX7, top + sideY7,
                     right - sideX6, top + sideY6,
                     right - sideX5, top + sideY5);
        path.cubicTo(right - sideX4, top + sideY4,
                     right - sideX3, top + sideY3,
                     right - sideX2, top + sideY2);
        path.cubicTo(right - sideX1, top + sideY1,
                     right - bottomX, top + bottomY,
                     right - middleX, top + bottomY);
        path.lineTo(right - middleX, top + shoulderY);
        path.cubicTo(right - innerX, top + shoulderY,
                     right - shoulderX, top + shoulderY,
                     right - edgeX, top + edgeLowerY);
        path.lineTo(right - edgeX, top + edgeY);
        // Closing joins the end of the right-side notch back to the starting point.
        path.close();

        return path;
    }
    
    /**
     * Handles a single pointer. CANCEL falls through to the UP handling, and any other action goes
     * to the base class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // These are view-local coordinates, matching the hit rectangles. Dragging uses raw screen
        // coordinates instead.
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return handleTouchDown(x, y, event);
            case MotionEvent.ACTION_MOVE:
                return handleTouchMove(x, y, event);
            case MotionEvent.ACTION_CANCEL:
                // 系统取消事件，复用 UP 逻辑清理状态
            case MotionEvent.ACTION_UP:
                // Releasing clears every pressed state at once, whichever area the gesture started
                // in.
                return handleTouchUp();
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * Checks the areas in a fixed order: up wheel, down wheel, middle, left, right, move pad. The
     * first area that contains the point handles the touch, which resolves the overlaps described
     * in calculateAreas.
     */
    private boolean handleTouchDown(float x, float y, MotionEvent event) {
        // 记录事件时间用于双击判断
        long currentTime = event.getEventTime();
        
        // 检查上滚轮
        if (scrollUpArea.contains(x, y)) {
            scrollUpPressed = true;
            // Sends one scroll of +1 at once and then starts the repeat timer.
            startScrollRepeat(SCROLL_AMOUNT);
            invalidate();
            return true;
        }
        
        // 检查下滚轮
        if (scrollDownArea.contains(x, y)) {
            scrollDownPressed = true;
            // The down wheel sends -1 per step.
            startScrollRepeat(-SCROLL_AMOUNT);
            invalidate();
            return true;
        }
        
        // 检查中键
        if (middleButtonArea.contains(x, y)) {
            // The middle button sends down and up only. It has no repeat and does not drag.
            middleButtonPressed = true;
            if (mouseButtonListener != null) {
                mouseButtonListener.onButtonDown(MouseKeyCode.MIDDLE);
            }
            invalidate();
            return true;
        }
        
        // 检查左键
        if (leftButtonArea.contains(x, y)) {
            // Pressing the left button also starts a drag, so moving the finger while holding it
            // reports pointer movement and moves the container.
            leftButtonPressed = true;
            if (mouseButtonListener != null) {
                mouseButtonListener.onButtonDown(MouseKeyCode.LEFT);
            }
            // 记录拖动起始位置
            isDragging = true;
            // Uses raw screen coordinates so the deltas stay correct while the view moves under
            // the finger.
            lastDragX = event.getRawX();
            lastDragY = event.getRawY();
            
            // 记录初始位置
            View container = (View) getParent();
            // Starts easing from the container's current translation, so a new drag does not jump
            // back toward zero.
            if (container != null) {
                initialLeft = container.getLeft();
                initialTop = container.getTop();
                currentTranslationX = container.getTranslationX();
                currentTranslationY = container.getTranslationY();
                // Target equals current, so nothing moves until the first touch move adds to the
                // target.
                targetTranslationX = currentTranslationX;
                targetTranslationY = currentTranslationY;
            }
            
            // 开始监听VSYNC事件
            if (!isFrameCallbackScheduled) {
                // The flag stops a second callback from being posted while one is already running.
                // Two callbacks would step the easing twice per frame.
                isFrameCallbackScheduled = true;
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
            
            invalidate();
            return true;
        }
        
        // 检查右键
        if (rightButtonArea.contains(x, y)) {
            rightButtonPressed = true;
            if (mouseButtonListener != null) {
                mouseButtonListener.onButtonDown(MouseKeyCode.RIGHT);
            }
            invalidate();
            return true;
        }
        
        // 检查移动区域
        if (moveArea.contains(x, y)) {
            // 检查是否是双击
            if (currentTime - lastTapTime < DOUBLE_TAP_TIMEOUT) {
                // A double tap only minimizes. It starts no drag, and the drag state from the
                // previous tap is left as it was.
                if (minimizeListener != null) {
                    minimizeListener.onMinimize();
                }
                // Resetting to zero stops a third quick tap from counting as another double tap.
                lastTapTime = 0;
            } else {
                // A single tap records its time and starts a drag, like the left button but
                // without sending a button event.
                lastTapTime = currentTime;
                // 开始拖动
                isDragging = true;
                lastDragX = event.getRawX();
                lastDragY = event.getRawY();
                
                // 记录初始位置
                View container = (View) getParent();
                if (container != null) {
                    initialLeft = container.getLeft();
                    initialTop = container.getTop();
                    currentTranslationX = container.getTranslationX();
                    currentTranslationY = container.getTranslationY();
                    targetTranslationX = currentTranslationX;
                    targetTranslationY = currentTranslationY;
                }
                
                // 开始监听VSYNC事件
                if (!isFrameCallbackScheduled) {
                    isFrameCallbackScheduled = true;
                    Choreographer.getInstance().postFrameCallback(frameCallback);
                }
            }
            // The move pad does not call invalidate because it has no pressed look.
            return true;
        }
        
        // Returning false lets the parent handle touches outside every area. Because the down
        // event is not consumed, the rest of that gesture does not come to this view.
        return false; // 不处理
    }
    
    /**
     * A wheel press keeps the gesture but cancels its repeat once the finger leaves the wheel.
     * Other moves only update the drag target.
     */
    private boolean handleTouchMove(float x, float y, MotionEvent event) {
        Log.e("tag", "handleTouchMove: " + isDragging );
        if (scrollUpPressed || scrollDownPressed) {
            // Only the pressed wheel's own area counts, so sliding from the up wheel onto the down
            // wheel stops scrolling instead of switching direction.
            boolean stillInside = (scrollUpPressed && scrollUpArea.contains(x, y))
                    || (scrollDownPressed && scrollDownArea.contains(x, y));
            // After leaving, the wheel stays released for the rest of the gesture even if the
            // finger comes back.
            if (!stillInside) {
                resetScrollButtonState();
            }
            return true;
        }

        // Button presses that are not dragging, such as the right and middle buttons, ignore
        // movement.
        if (isDragging) {
            // 获取原始屏幕坐标（相对于屏幕的坐标）
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            
            // 计算相对于上次位置的位移
            float deltaX = rawX - lastDragX;
            // The delta is measured from the previous move event, not from the drag start, so each
            // move adds only its own step.
            float deltaY = rawY - lastDragY;
            
            // 累积位移量
            accumulatedDeltaX += deltaX;
            accumulatedDeltaY += deltaY;
            
            // 更新目标平移值，而不是直接修改布局
            targetTranslationX += deltaX;
            // The target is not clamped here. Clamping happens when performDragWithTranslation
            // applies the eased value.
            targetTranslationY += deltaY;

            // Stores the current position so the next delta does not count this movement again.
            lastDragX = rawX;
            lastDragY = rawY;
        }
        
        // Returning true keeps the gesture while dragging. Returning false for a button held
        // without dragging leaves the event unconsumed.
        return isDragging;
    }
    
    /**
     * 使用平移的方式执行拖动，而不是修改布局参数
     */
    private void performDragWithTranslation() {
        // Moves the container, not this view, and clamps it inside the container's own parent. It
        // does nothing unless that parent is a View.
        View container = (View) getParent();
        // Returns quietly when the hierarchy is not attached as expected.
        if (container == null || container.getParent() == null || !(container.getParent() instanceof View)) 
            return;

        View parentView = (View) container.getParent();

        // 计算新的位置
        float newLeft = initialLeft + currentTranslationX;
        // The clamp works in layout coordinates: the layout position at drag start plus the eased
        // translation.
        float newTop = initialTop + currentTranslationY;
        
        // 确保不超出父容器边界
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        
        // 计算容器的宽高
        float containerWidth = container.getWidth();
        float containerHeight = container.getHeight();
        
        // 边界检查，防止超出父容器
        newLeft = Math.max(0, Math.min(newLeft, parentWidth - containerWidth));
        // Example: a 1080 px wide parent, a 300 px container, initialLeft 100 and translation 900
        // give 1000, clamped to 780.
        newTop = Math.max(0, Math.min(newTop, parentHeight - containerHeight));
        
        // 计算相对于初始位置的平移量
        float translateX = newLeft - initialLeft;
        // Converts the clamped position back into a translation relative to the starting layout
        // position. In the example, 780 - 100 = 680.
        float translateY = newTop - initialTop;
        
        // 应用平移而不是修改布局参数
        container.setTranslationX(translateX);
        // Translation changes only the drawn position, not the layout, so moving the container
        // does not trigger a new layout.
        container.setTranslationY(translateY);
    }
    
    /**
     * 将平移值应用到实际位置
     */
    private void commitTranslationToPosition() {
        View container = (View) getParent();
        if (container == null) return;
        
        // 获取最终位置（考虑平移）
        float finalX = container.getX();
        float finalY = container.getY();
        
        // 应用最终位置
        container.setX(finalX);
        container.setY(finalY);
        
        // 重置平移为0
        container.setTranslationX(0);
        container.setTranslationY(0);
    }
    
    /**
     * Ends the drag, sends onButtonUp only for buttons that are pressed, and stops any wheel
     * repeat. It is safe to call when nothing is pressed.
     */
    private boolean handleTouchUp() {
        // 结束拖动
        if (isDragging) {
            // The frame callback keeps running after this until the eased translation catches up,
            // then stops itself.
            isDragging = false;
        }
        
        // 释放所有按键
        if (leftButtonPressed) {
            // The pressed flag is cleared before the listener is notified, so onButtonUp fires
            // once per press even if up and cancel both arrive.
            leftButtonPressed = false;
            if (mouseButtonListener != null) {
                mouseButtonListener.onButtonUp(MouseKeyCode.LEFT);
            }
            invalidate();
        }
        
        if (rightButtonPressed) {
            rightButtonPressed = false;
            if (mouseButtonListener != null) {
                mouseButtonListener.onButtonUp(MouseKeyCode.RIGHT);
            }
            invalidate();
        }
        
        if (middleButtonPressed) {
            middleButtonPressed = false;
            if (mouseButtonListener != null) {
                mouseButtonListener.onButtonUp(MouseKeyCode.MIDDLE);
            }
            invalidate();
        }
        
        // Also handles a wheel released while the finger was still inside it. If the wheel was
        // already released by a move, this does nothing.
        resetScrollButtonState();
        return true;
    }

    /**
     * Restarting removes any pending tick first, so only one repeat chain exists at a time.
     */
    private void startScrollRepeat(int amount) {
        activeScrollAmount = amount;
        removeCallbacks(repeatScrollRunnable);
        // The first scroll is immediate, and the runnable's first tick follows after the initial
        // delay.
        performScroll(amount);
        postDelayed(repeatScrollRunnable, SCROLL_REPEAT_INITIAL_DELAY_MS);
    }

    /**
     * Setting the step to zero also makes any tick that has already started stop without
     * reposting.
     */
    private void stopScrollRepeat() {
        activeScrollAmount = 0;
        removeCallbacks(repeatScrollRunnable);
    }

    /**
     * Scrolls are dropped when no scroll listener is set, and the repeat timer keeps running
     * anyway.
     */
    private void performScroll(int amount) {
        if (scrollListener != null) {
            scrollListener.onScroll(amount);
        }
    }

    /**
     * Clears both wheel flags together, because at most one wheel can be pressed in a single
     * gesture.
     */
    private void resetScrollButtonState() {
        // The guard avoids redrawing and removing callbacks when neither wheel is pressed.
        if (scrollUpPressed || scrollDownPressed) {
            scrollUpPressed = false;
            scrollDownPressed = false;
            stopScrollRepeat();
            invalidate();
        }
    }
    
    // 接口定义
    public interface OnMinimizeListener {
        /**
         * Called on a double tap on the move pad. The view stays visible and the listener decides
         * what minimizing means.
         */
        void onMinimize();
    }
    
    public interface OnMouseMoveListener {
        /**
         * Deltas are raw screen pixels multiplied by the sensitivity, sent at most once per frame
         * and only while the summed movement exceeds 0.5 px on an axis.
         */
        void onMouseMove(float deltaX, float deltaY);
    }
    
    public interface OnMouseButtonListener {
        /**
         * The byte is one of the MouseKeyCode constants for the left, right and middle buttons.
         */
        void onButtonDown(byte button);
        void onButtonUp(byte button);
    }

    public interface OnScrollListener {
        /**
         * Amount is +1 per step for the up wheel and -1 for the down wheel.
         */
        void onScroll(int amount);
    }
    
    /**
     * Passing null disables the callback, because every notification checks for null.
     */
    public void setOnMinimizeListener(OnMinimizeListener listener) {
        this.minimizeListener = listener;
    }
    
    public void setOnMouseMoveListener(OnMouseMoveListener listener) {
        this.mouseMoveListener = listener;
    }
    
    public void setOnMouseButtonListener(OnMouseButtonListener listener) {
        this.mouseButtonListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }
    
    /**
     * 显示鼠标
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }
    
    /**
     * 重置鼠标位置
     */
    public void resetPosition() {
        // Moves the container straight back to its layout position, without easing.
        View container = (View) getParent();
        if (container != null) {
            container.setTranslationX(0);
            container.setTranslationY(0);
        }
        
        // 重置内部平移变量
        currentTranslationX = 0;
        // Zeroing the eased and target values together means a running frame callback sees no gap
        // and stops at once, unless a drag is in progress.
        currentTranslationY = 0;
        targetTranslationX = 0;
        targetTranslationY = 0;
    }

    /**
     * 检查触摸点是否在移动区域内
     */
    public boolean isTouchInMoveArea(float x, float y) {
        // Expects view-local coordinates. It is false until the view has been sized, because the
        // rectangle starts empty.
        return moveArea != null && moveArea.contains(x, y);
    }
    
    /**
     * 执行拖动
     */
    private void performDrag(float deltaX, float deltaY) {
        View container = (View) getParent();
        if (container == null || container.getParent() == null || !(container.getParent() instanceof View)) {
            Log.e("VirtualMouse", "performDrag: container hierarchy invalid");
            return;
        }
        
        View parentView = (View) container.getParent();
        
        // 获取当前位置
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();
        float currentX = container.getX();
        float currentY = container.getY();
        
        // 计算新位置
        float newX = currentX + deltaX;
        float newY = currentY + deltaY;
        
        // 确保新位置在父容器边界内
        newX = Math.max(0, Math.min(newX, parentWidth - container.getWidth()));
        newY = Math.max(0, Math.min(newY, parentHeight - container.getHeight()));

        // 直接设置容器位置
        container.setX(newX);
        container.setY(newY);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Stops the scroll repeat and the drag's frame callback so neither runs after detach.
        stopScrollRepeat();
        // The scheduled flag must be cleared along with the callback, otherwise the next drag
        // would never post a new frame callback.
        Choreographer.getInstance().removeFrameCallback(frameCallback);
        isFrameCallbackScheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
