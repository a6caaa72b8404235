package com.telvatra.virtualtouch.input.listener;

import java.util.Map;

/**
 * 输入事件监听器
 * <p>
 * 接收输入元素触发的事件
 */
public interface InputEventListener {

    /**
     * 输入事件回调
     *
     * @param type   事件类型
     * @param action 输入动作
     * @param params 事件参数
     */
    void onInputEvent(String type, String action, Map<String, Object> params);

    /**
     * 输入开始回调
     *
     * @param id 输入 ID
     */
    default void onInputStart(String id) {
        // 默认空实现
    }

    /**
     * 输入结束回调
     *
     * @param id 输入 ID
     */
    default void onInputEnd(String id) {
        // 默认空实现
    }
}
