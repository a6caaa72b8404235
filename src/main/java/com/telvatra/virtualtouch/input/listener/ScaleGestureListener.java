package com.telvatra.virtualtouch.input.listener;

/**
 * 缩放手势监听器
 * <p>
 * 监听缩放与变换事件
 */
public interface ScaleGestureListener {
    /**
     * 缩放开始
     */
    void onScaleBegin(float focusX, float focusY);

    /**
     * 缩放中
     */
    void onScale(float scale, float focusX, float focusY);

    /**
     * 缩放结束
     */
    void onScaleEnd();

    /**
     * 变换更新
     */
    void onTransformUpdate(float scale, float translateX, float translateY);

    /**
     * 变换重置
     */
    void onTransformReset();
}
