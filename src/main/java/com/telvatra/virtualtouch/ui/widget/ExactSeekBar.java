/*
 * Draws a seek bar entirely by hand. The stock progress and thumb drawables are removed, and
 * onDraw paints a grey track, a green filled part up to the current progress, one tick per step
 * and a white round thumb. Height is fixed at twice the thumb radius plus 10dp, whatever the
 * parent asks. Progress itself still comes from AppCompatSeekBar's touch handling, and every touch
 * event then triggers a redraw.
 */
package com.telvatra.virtualtouch.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * 自行绘制轨道、刻度和滑块的 SeekBar，高度固定。
 */
public class ExactSeekBar extends AppCompatSeekBar {

    private Paint trackPaint;
    private Paint progressPaint;
    private Paint tickPaint;
    private Paint thumbPaint;

    private float trackHeight;   // 轨道/已播放高度
    private float tickWidth;     // 刻度竖线宽度
    private float tickHeight;    // 刻度竖线高度
    private float thumbRadius;   // 滑块半径
    /**
     * At 12dp it is larger than the 8dp thumbRadius, so the thumb circle at either end of the
     * track stays inside the view.
     */
    private float paddingH;      // 左右内边距

    public ExactSeekBar(Context context) {
        this(context, null);
    }

    public ExactSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ExactSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 移除系统轨道和滑块 Drawable
        setProgressDrawable(null);
        setThumb(null);
        // 禁用系统拆分轨道
        setSplitTrack(false);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.parseColor("#2A2A2A"));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.parseColor("#6EDC6E"));

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.parseColor("#555555"));

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.WHITE);

        trackHeight = dp(3f);
        tickWidth = dp(1f);
        tickHeight = dp(6f);
        thumbRadius = dp(8f);
        paddingH = dp(12f);

        // Clearing the flag ensures onDraw runs, now that no drawable is left for the base class
        // to paint.
        setWillNotDraw(false);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec size whatever its mode, so under wrap_content the bar fills all the width
        // offered.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // 强制高度为期望值，忽略系统 padding 要求的最小高度
        int height = (int) (thumbRadius * 2 + dp(10f));
        // With an 8dp radius this is 16 + 10 = 26dp, leaving 5dp above and below the thumb.
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float midY = height / 2f;

        float left = paddingH;
        float right = width - paddingH;

        int max = getMax();
        // A max of 0 or less would divide by zero in fraction and tickSpacing, so nothing is
        // drawn.
        if (max <= 0) return;

        int progress = getProgress();
        float fraction = (float) progress / max;
        // Example: width 300px at density 1 gives left 12 and right 288. With max 4 and progress
        // 1, fraction is 0.25 and thumbX is 12 + 0.25 * 276 = 81.
        float thumbX = left + fraction * (right - left);

        // ① 轨道背景
        float trackTop = midY - trackHeight / 2f;
        float trackBottom = trackTop + trackHeight;
        // Layers are painted as track, fill, ticks, thumb, so ticks show on top of the green fill
        // and the thumb covers whatever lies beneath it.
        canvas.drawRoundRect(left, trackTop, right, trackBottom,
                trackHeight, trackHeight, trackPaint);

        // ② 已播放区域（仅到 thumbX）
        canvas.drawRoundRect(left, trackTop, thumbX, trackBottom,
                trackHeight, trackHeight, progressPaint);

        // ③ 刻度 — 以 left 为起点均匀分布
        float trackLength = right - left;
        // Draws max + 1 ticks: in the example above, five at 12, 81, 150, 219 and 288, so the
        // thumb always centres on a tick. A large max draws that many ticks.
        float tickSpacing = trackLength / max;
        for (int i = 0; i <= max; i++) {
            float x = left + i * tickSpacing;
            canvas.drawRect(
                    x - tickWidth / 2f, midY - tickHeight / 2f,
                    x + tickWidth / 2f, midY + tickHeight / 2f,
                    tickPaint);
        }

        // ④ 滑块 — 圆心在 thumbX
        canvas.drawCircle(thumbX, midY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 触摸逻辑交给父类处理
        boolean handled = super.onTouchEvent(event);
        // 每次触摸事件后重绘
        invalidate();
        return handled;
    }

    /**
     * Returns unrounded float pixels, since every size here is used only for drawing.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
