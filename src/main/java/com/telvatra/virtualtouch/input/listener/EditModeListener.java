package com.telvatra.virtualtouch.input.listener;

import com.telvatra.virtualtouch.input.wrapper.InputElementWrapper;

/**
 * 编辑模式监听器接口
 * <p>
 * 提供编辑模式生命周期回调。
 */
public interface EditModeListener {

    /**
     * 进入编辑模式
     */
    void onEditModeEnter();

    /**
     * 退出编辑模式
     */
    void onEditModeExit();

    /**
     * 配置加载完成
     */
    default void onConfigurationLoaded() {
        // 默认空实现
    }

    /**
     * 配置保存完成
     */
    void onConfigurationSaved();

    /**
     * 元素被选中
     */
    default void onElementSelected(InputElementWrapper element) {
        // 默认空实现
    }

    /**
     * 元素选中取消
     */
    default void onElementDeselected(InputElementWrapper element) {
        // 默认空实现
    }

    /**
     * 元素被删除
     */
    default void onElementDeleted(InputElementWrapper element) {
        // 默认空实现
    }
}
