/*
 * Draws a square, circular button as three layers: a filled disc, a thin outer stroke band and a
 * thicker inner ring, with a centered drawable or text sized to fit on top. XML attributes are
 * read once in the constructor through the same setters used at runtime, and each setter stores
 * the value, updates its Paint and redraws. Touch handling keeps a private pressed flag that
 * onDraw uses to brighten the three chrome colors by 1.5x. A release inside the bounds clicks this
 * view and then its parent. Turning chrome off draws only the center content, enlarged to the full
 * radius.
 */
package com.telvatra.virtualtouch.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.R;

/**
 * 同心圆按钮 View
 * - 底层：实心圆（背景）
 * - 中间层：同心圆（环）
 * - 顶层：中心文字或图标
 * 
 * 使用方式：
 * 1. 在 XML 中添加：
 *    <com.telvatra.virtualtouch.input.ConcentricCircleButton
 *        android:id="@+id/btn_x"
 *        android:layout_width="40dp"
 *        android:layout_height="40dp"
 *        app:centerText="✕"
 *        app:buttonBackgroundColor="#FF5252"
 *        app:outerCircleColor="#FF5252"
 *        app:ringColor="#2D1414"
 *        app:iconColor="@color/white" />
 * 
 * 2. 或在代码中动态创建和配置
 */
public class ConcentricCircleButton extends View {

    // 尺寸比例常量（RATIO_BASE = 13）
    private static final float RATIO_BASE = 13f;  // 基准值
    /**
     * Layer radii are in thirteenths of the half-side: outer band 12..13, ring 9..11, content
     * within 8. The background disc shows through the gap between 11 and 12.
     */
    private static final float RATIO_OUTER_CIRCLE_OUTER_EDGE = 13f;  // 外层描边外沿
    private static final float RATIO_OUTER_CIRCLE_INNER_EDGE = 12f;  // 外层描边内沿
    private static final float RATIO_RING_OUTER_EDGE = 11f;  // 第二层描边外沿
    private static final float RATIO_RING_INNER_EDGE = 9f;  // 第二层描边内沿
    private static final float RATIO_CENTER_ICON = 8f;  // 中心图标尺寸
    
    // 颜色常量
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF000000;  // 背景色（黑色）
    private static final int DEFAULT_OUTER_CIRCLE_COLOR = 0xFF5A5A5A;  // 外层描边颜色
    private static final int DEFAULT_RING_COLOR = 0xFF1A1A1A;  // 第二层描边颜色
    private static final int DEFAULT_ICON_COLOR = 0xFFFFFFFF;  // 图标颜色
    
    // 按压时的亮度提升因子
    private static final float PRESS_BRIGHTNESS_FACTOR = 1.5f;

    // 画笔
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke widths are reset from the current size on every draw, and the colors are swapped for
     * brightened ones while pressed.
     */
    private final Paint outerCirclePaint;  // 外层描边画笔
    private final Paint ringPaint;  // 第二层描边画笔
    private final Paint iconPaint;

    // 中心内容
    private String centerText = "";
    /**
     * -1 means no icon. Text and icon exclude each other, since each setter clears the other.
     */
    private int centerIcon = -1;
    /**
     * Base colors are kept apart from the paints so a press can brighten the paint colors and a
     * release can restore them.
     */
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private int outerCircleColor = DEFAULT_OUTER_CIRCLE_COLOR;
    private int ringColor = DEFAULT_RING_COLOR;
    private int iconColor = DEFAULT_ICON_COLOR;
    /**
     * When false, onDraw skips the disc and both rings, and the content uses the whole radius.
     */
    private boolean drawButtonChrome = true;
    /**
     * Private pressed flag that drives the brightened draw; set by onTouchEvent and mirrored from
     * setPressed.
     */
    private boolean isPressed = false;  // 按压状态

    public ConcentricCircleButton(Context context) {
        this(context, null);
    }

    public ConcentricCircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The paints must exist before initAttrs runs, because the setters it calls write to them.
     * With null attrs every default is kept.
     */
    public ConcentricCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 初始化背景画笔
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);

        // 初始化外层描边画笔
        outerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCirclePaint.setStyle(Paint.Style.STROKE);
        outerCirclePaint.setColor(outerCircleColor);

        // 初始化第二层描边画笔
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(ringColor);

        // 初始化图标画笔
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(iconColor);
        // CENTER alignment makes the x passed to drawText the middle of the text, so drawing at cx
        // centers it.
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // 解析属性
        initAttrs(context, attrs);
    }

    /**
     * 从 XML 属性初始化
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConcentricCircleButton);
            
            // 读取中心文字
            String text = a.getString(R.styleable.ConcentricCircleButton_centerText);
            // An empty string is treated like a missing attribute and leaves centerText empty.
            if (text != null && !text.isEmpty()) {
                setCenterText(text);
            }
            
            // 读取中心图标
            int iconResId = a.getResourceId(R.styleable.ConcentricCircleButton_centerIcon, -1);
            // Applied after the text, so when both attributes are set the icon wins and
            // setCenterIcon clears the text.
            if (iconResId != -1) {
                setCenterIcon(iconResId);
            }
            
            // 读取颜色属性
            if (a.hasValue(R.styleable.ConcentricCircleButton_buttonBackgroundColor)) {
                setBackgroundColor(a.getColor(R.styleable.ConcentricCircleButton_buttonBackgroundColor, backgroundColor));
            }
            if (a.hasValue(R.styleable.ConcentricCircleButton_outerCircleColor)) {
                setOuterCircleColor(a.getColor(R.styleable.ConcentricCircleButton_outerCircleColor, outerCircleColor));
            }
            if (a.hasValue(R.styleable.ConcentricCircleButton_ringColor)) {
                setRingColor(a.getColor(R.styleable.ConcentricCircleButton_ringColor, ringColor));
            }
            if (a.hasValue(R.styleable.ConcentricCircleButton_iconColor)) {
                setIconColor(a.getColor(R.styleable.ConcentricCircleButton_iconColor, iconColor));
            }
            
            // The TypedArray must be recycled once reading is done; no reads may follow.
            a.recycle();
        }
    }

    /**
     * 设置背景颜色（底层）
     */
    @Override
    public void setBackgroundColor(int color) {
        // Overrides View's version without calling super, so the color only fills the drawn disc
        // and does not set the view's background.
        this.backgroundColor = color;
        this.backgroundPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置外层描边颜色
     */
    public void setOuterCircleColor(int color) {
        this.outerCircleColor = color;
        this.outerCirclePaint.setColor(color);
        invalidate();
    }

    /**
     * 设置第二层描边颜色
     */
    public void setRingColor(int color) {
        this.ringColor = color;
        this.ringPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置图标颜色
     */
    public void setIconColor(int color) {
        this.iconColor = color;
        this.iconPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置中心文字
     */
    public void setCenterText(String text) {
        this.centerText = text;
        // Clearing the icon matters because onDraw checks the icon first and would otherwise keep
        // showing it.
        this.centerIcon = -1;  // 清空图标
        invalidate();
    }

    /**
     * 设置中心图标（资源 ID）
     */
    public void setCenterIcon(int iconResId) {
        // Any value other than -1 is treated as a drawable resource id and loaded in onDraw.
        // Clearing the text keeps getCenterText in step with what is drawn.
        this.centerIcon = iconResId;
        this.centerText = "";  // 清空文字
        invalidate();
    }

    public void setDrawButtonChrome(boolean drawButtonChrome) {
        this.drawButtonChrome = drawButtonChrome;
        invalidate();
    }

    /**
     * 获取中心文字
     */
    public String getCenterText() {
        return centerText;
    }

    /**
     * 获取中心图标资源 ID
     */
    public Integer getCenterIcon() {
        // Returns null instead of the -1 marker when no icon is set.
        return centerIcon != -1 ? centerIcon : null;
    }
    
    /**
     * 计算亮度提升后的颜色
     * @param color 原始颜色
     * @param brightnessFactor 亮度提升因子，1.0 = 原色，>1.0 = 变亮
     * @return 提亮后的颜色（RGB 分量限制在 255 以内）
     */
    private int brightenColor(int color, float brightnessFactor) {
        // Unpacks the ARGB int. The mask after each shift strips the sign extension of the
        // arithmetic >>.
        int alpha = (color >> 24) & 0xFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        
        // Example at 1.5: 0xFF5A5A5A gives 90*1.5=135 per channel, so 0xFF878787. A channel at 200
        // becomes 300 and is capped at 255. Alpha passes through unchanged, and a zero channel
        // stays zero, so pure black does not lighten.
        red = Math.min(255, (int)(red * brightnessFactor));
        green = Math.min(255, (int)(green * brightnessFactor));
        blue = Math.min(255, (int)(blue * brightnessFactor));
        
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * 处理按压态与点击：松开时触发自身点击，并同时触发父级 View 的点击。
     * 未被处理的事件交给父类处理。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // getAction is not masked, so multi-pointer actions carry index bits, match no case and go
        // to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 进入按压态：变亮
                isPressed = true;
                invalidate();
                // Returning true for DOWN is what makes the view receive the MOVE, UP and CANCEL
                // events that follow.
                handled = true;
                break;

            case MotionEvent.ACTION_UP:
                // 松开：恢复原色并触发 click 回调
                if (isPressed) {
                    isPressed = false;
                    invalidate();
                    // This view's click listener runs first, then the parent's performClick, so
                    // both fire for one tap.
                    performClick();
                    // 同时触发父级 View 的点击
                    if (getParent() instanceof View) {
                        ((View) getParent()).performClick();
                    }
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (isPressed) {
                    isPressed = false;
                    invalidate();
                }
                // Cancel is always consumed and restores the normal colors without clicking.
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // 只在按钮边界内保持按压变亮
                float x = event.getX();
                float y = event.getY();
                // The bounds test uses view-local coordinates. Sliding back inside re-enables the
                // press, so a later UP still clicks.
                boolean isInside = x >= 0 && x < getWidth() && y >= 0 && y < getHeight();
                if (isPressed != isInside) {
                    isPressed = isInside;
                    invalidate();
                }
                handled = true;
                break;
        }
        // Super only sees events that were left unhandled, so View's own press and click logic
        // does not run for the cases above.
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Delegates to View.performClick, which runs the OnClickListener; onTouchEvent calls it on
        // release.
        return super.performClick();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Keeps the private flag in step with View's pressed state when it is set from outside,
        // and redraws only on a change.
        if (isPressed != pressed) {
            isPressed = pressed;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure resolves each side from its MeasureSpec, then the smaller side wins:
        // 40x60 becomes 40x40.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 强制正方形（宽高相等）
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float width = getWidth();
        final float height = getHeight();
        final float cx = width / 2f;
        final float cy = height / 2f;
        // Uses the smaller side so the circle fits even if the final layout size is not square.
        final float radius = Math.min(width, height) / 2f;
        
        // 根据尺寸比例计算各层半径（RATIO_BASE = 13）
        final float outerEdgeRadius = radius * RATIO_OUTER_CIRCLE_OUTER_EDGE / RATIO_BASE;
        final float outerInnerEdgeRadius = radius * RATIO_OUTER_CIRCLE_INNER_EDGE / RATIO_BASE;
        final float ringOuterEdgeRadius = radius * RATIO_RING_OUTER_EDGE / RATIO_BASE;
        final float ringInnerEdgeRadius = radius * RATIO_RING_INNER_EDGE / RATIO_BASE;
        // 不绘制按钮外观时，中心内容占满整个按钮
        final float iconRadius = drawButtonChrome ? radius * RATIO_CENTER_ICON / RATIO_BASE : radius;
        // A stroke straddles its path, so each band is drawn at its middle radius with its
        // thickness as width. In the 52px example that is radius 25 with width 2 for the outer
        // band and radius 20 with width 4 for the ring.
        final float outerCircleStroke = outerEdgeRadius - outerInnerEdgeRadius;
        final float outerCircleRadius = (outerEdgeRadius + outerInnerEdgeRadius) / 2f;
        final float ringStroke = ringOuterEdgeRadius - ringInnerEdgeRadius;
        final float ringRadius = (ringOuterEdgeRadius + ringInnerEdgeRadius) / 2f;

        if (drawButtonChrome) {
            // 第1步：绘制背景圆（底层实心圆）
            // 按压时颜色提亮
            if (isPressed) {
                backgroundPaint.setColor(brightenColor(backgroundColor, PRESS_BRIGHTNESS_FACTOR));
                outerCirclePaint.setColor(brightenColor(outerCircleColor, PRESS_BRIGHTNESS_FACTOR));
                ringPaint.setColor(brightenColor(ringColor, PRESS_BRIGHTNESS_FACTOR));
            } else {
                backgroundPaint.setColor(backgroundColor);
                outerCirclePaint.setColor(outerCircleColor);
                ringPaint.setColor(ringColor);
            }
            // The disc is drawn first so the rings and the content paint over it.
            canvas.drawCircle(cx, cy, radius, backgroundPaint);

            // 第2步：绘制外层描边（外沿半径13，内沿半径12）
            outerCirclePaint.setStrokeWidth(outerCircleStroke);
            canvas.drawCircle(cx, cy, outerCircleRadius, outerCirclePaint);

            // 第3步：绘制第二层描边（外沿半径11，内沿半径9）
            ringPaint.setStrokeWidth(ringStroke);
            canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        }

        // 第4步：绘制中心内容（图标优先，其次文字）
        // 图标和文字保持原色，不受按压亮度影响
        if (centerIcon != -1) {
            // 绘制图标
            Drawable drawable = getResources().getDrawable(centerIcon);
            if (drawable != null) {
                int left = (int)(cx - iconRadius);
                int top = (int)(cy - iconRadius);
                int right = (int)(cx + iconRadius);
                int bottom = (int)(cy + iconRadius);
                drawable.setBounds(left, top, right, bottom);
                drawable.draw(canvas);
            }
        } else if (!centerText.isEmpty()) {
            // 绘制文字（自动适应按钮尺寸，支持换行）
            drawCenterText(canvas, cx, cy, iconRadius);
        }
    }

    /**
     * 绘制中心文字（自动适应按钮尺寸，支持换行）
     */
    private void drawCenterText(Canvas canvas, float cx, float cy, float iconRadius) {
        // Guard for direct calls; onDraw already skips empty text.
        if (centerText == null || centerText.isEmpty()) {
            return;
        }

        // 计算可用区域（占 85%）
        float maxWidth = iconRadius * 2 * 0.85f;
        
        // 初始字体尺寸
        float textSize = iconRadius * 1.1f;
        // The starting size is 1.1 times the content radius (17.6px at radius 16) and is only ever
        // reduced below.
        int textLen = centerText.length();
        
        // 对于较长的文字，使用更小的初始字体
        if (textLen > 8) {
            // 超过8个字符，分两行显示
            String line1 = centerText.substring(0, 8);
            // Text longer than 8 characters splits after the 8th. The second line stops at
            // character 16, so characters past that are not drawn.
            String line2 = centerText.substring(8, Math.min(textLen, 16));
            
            // 分别测量两行文字宽度，使用较大的作为基准
            textSize = textSize * 0.45f;  // 初始缩小
            // Both lines share one size, starting at 45% of the initial size (7.92px at radius
            // 16).
            iconPaint.setTextSize(textSize);
            float width1 = iconPaint.measureText(line1);
            float width2 = iconPaint.measureText(line2);
            float maxLineWidth = Math.max(width1, width2);
            
            // 如果超出可用宽度，调整字体尺寸
            if (maxLineWidth > maxWidth) {
                // Proportional shrink so the wider line ends exactly at maxWidth; measured width
                // scales linearly with text size.
                textSize = textSize * (maxWidth / maxLineWidth);
                iconPaint.setTextSize(textSize);
            }
            
            // 计算字体高度并检查是否超出可用高度
            Paint.FontMetrics fm = iconPaint.getFontMetrics();
            float fontHeight = fm.bottom - fm.top;
            // The height limit counts two full top-to-bottom font boxes against the same 85% of
            // the diameter. Shrinking here only narrows the lines, so the width fit still holds.
            float totalHeight = fontHeight * 2;  // 两行
            float maxHeight = iconRadius * 2 * 0.85f;
            if (totalHeight > maxHeight) {
                textSize = textSize * (maxHeight / totalHeight);
                iconPaint.setTextSize(textSize);
                fm = iconPaint.getFontMetrics();
                fontHeight = fm.bottom - fm.top;
            }
            
            // 绘制两行文字
            float lineSpacing = fontHeight;
            // Each line's box center sits half a line height above or below cy, so the two lines
            // meet at the center.
            float y1 = cy - lineSpacing / 2 + (fm.bottom - fm.top) / 2 - fm.bottom;
            float y2 = cy + lineSpacing / 2 + (fm.bottom - fm.top) / 2 - fm.bottom;
            canvas.drawText(line1, cx, y1, iconPaint);
            canvas.drawText(line2, cx, y2, iconPaint);
        } else {
            // 单行文字，根据长度调整字体
            if (textLen > 1) {
                // Single-line scale by length: 1 char 100%, 2 chars 85%, 3-4 chars 65%, 5-8 chars
                // 50%. At radius 16 that gives 17.6, 14.96, 11.44 and 8.8px.
                if (textLen <= 2) {
                    textSize = textSize * 0.85f;
                } else if (textLen <= 4) {
                    textSize = textSize * 0.65f;
                } else {
                    textSize = textSize * 0.50f;
                }
            }
            
            iconPaint.setTextSize(textSize);
            
            // 如果文字宽度超过可用宽度，继续缩小
            float textWidth = iconPaint.measureText(centerText);
            // Shrinks further only when the measured width still exceeds the limit.
            if (textWidth > maxWidth) {
                textSize = textSize * (maxWidth / textWidth);
                iconPaint.setTextSize(textSize);
            }

            // 垂直居中
            Paint.FontMetrics fm = iconPaint.getFontMetrics();
            // The baseline equals cy minus (top + bottom)/2, which puts the middle of the font's
            // top-to-bottom box on cy; top is negative because it lies above the baseline.
            float baseline = cy + (fm.bottom - fm.top) / 2 - fm.bottom;

            canvas.drawText(centerText, cx, baseline, iconPaint);
        }
    }
}
