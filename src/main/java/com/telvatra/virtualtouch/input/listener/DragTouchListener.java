package com.telvatra.virtualtouch.input.listener;

/**
 * 拖拽触摸监听器接口
 * <p>
 * 用于监听拖拽和尺寸调整事件。
 */
public interface DragTouchListener {
    /**
     * 拖拽开始回调
     *
     * @param x 拖拽起始X坐标
     * @param y 拖拽起始Y坐标
     */
    void onDragStart(float x, float y);

    /**
     * 拖拽移动回调
     *
     * @param x 当前X坐标
     * @param y 当前Y坐标
     */
    void onDragMove(float x, float y);

    /**
     * 拖拽结束回调
     */
    void onDragEnd();

    /**
     * 尺寸调整回调
     *
     * @param width  新宽度
     * @param height 新高度
     */
    void onResize(int width, int height);

    /**
     * 拖拽取消回调
     */
    default void onDragCancel() {
        // 默认空实现
    }

    /**
     * 尺寸调整开始回调
     * <p>
     * 可选实现，用于监听开始调整元素大小的事件。
     */
    default void onResizeStart() {
        // 默认空实现
    }

    /**
     * 尺寸调整结束回调
     */
    default void onResizeEnd() {
        // 默认空实现
    }
}
