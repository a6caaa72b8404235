package com.telvatra.virtualtouch.input.base;

/**
 * 输入模式枚举
 * <p>
 * 定义元素的两种输入模式：
 * - ACTIVE: 激活模式
 * - CONFIGURATION: 配置模式
 */
public enum InputMode {
    /**
     * 激活模式
     */
    ACTIVE,

    /**
     * 配置模式
     */
    CONFIGURATION
}
