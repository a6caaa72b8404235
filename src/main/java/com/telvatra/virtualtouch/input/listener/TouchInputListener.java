package com.telvatra.virtualtouch.input.listener;

/**
 * 触屏输入监听接口
 * <p>
 * 接口支持两种事件：
 * <ul>
 *   <li>触屏事件：TOUCH_DOWN、TOUCH_UP、TOUCH_MOVE、TOUCH_CANCEL</li>
 *   <li>鼠标事件：移动、按钮、滚轮</li>
 * </ul>
 */
public interface TouchInputListener {

    // ==================== 触屏事件方法 ====================

    /**
     * 触屏事件回调
     * <p>
     * 发送触屏的绝对坐标事件
     *
     * @param pointerIndex 指针ID
     * @param actionType   操作类型 TOUCH_DOWN、TOUCH_UP、TOUCH_MOVE、TOUCH_CANCEL
     * @param x            X坐标
     * @param y            Y坐标
     */
    void onTouchEventAbsolute(int pointerIndex, byte actionType, short x, short y);

    // ==================== 鼠标事件方法 ====================

    /**
     * 鼠标相对移动回调
     * <p>
     * 发送鼠标的相对偏移移动
     *
     * @param deltaX X轴偏移量
     * @param deltaY Y轴偏移量
     */
    void onMouseMoveRelative(short deltaX, short deltaY);

    /**
     * 鼠标绝对坐标移动回调
     * <p>
     * 发送鼠标的绝对坐标位置
     *
     * @param x X坐标
     * @param y Y坐标
     */
    void onMouseMoveAbsolute(short x, short y);

    /**
     * 鼠标滚轮滚动回调
     * <p>
     * 发送鼠标滚轮的滚动事件
     *
     * @param direction 滚动方向：正数向上，负数向下
     */
    void onMouseScroll(byte direction);

    /**
     * 鼠标按钮按下回调
     * <p>
     * 发送鼠标按钮的按下事件
     *
     * @param button 按钮索引：1=左键, 2=中键, 3=右键
     */
    void onMouseButtonDown(byte button);

    /**
     * 鼠标按钮释放回调
     * <p>
     * 发送鼠标按钮的释放事件
     *
     * @param button 按钮索引：1=左键, 2=中键, 3=右键
     */
    void onMouseButtonUp(byte button);
}
