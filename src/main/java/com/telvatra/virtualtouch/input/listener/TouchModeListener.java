package com.telvatra.virtualtouch.input.listener;

import com.telvatra.virtualtouch.input.touch.TouchMode;

/**
 * 触摸模式监听器接口
 */
public interface TouchModeListener {
    /**
     * 触摸模式改变
     *
     * @param mode 新的触摸模式
     */
    void onTouchModeChanged(TouchMode mode);

    /**
     * 触摸功能开关状态改变
     *
     * @param enabled 是否启用触摸
     */
    void onTouchEnabled(boolean enabled);
}
