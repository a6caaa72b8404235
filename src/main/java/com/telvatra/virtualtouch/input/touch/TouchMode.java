package com.telvatra.virtualtouch.input.touch;

/**
 * 触控模式：ABSOLUTE 按触点位置发送触屏事件，RELATIVE 把手指当作触控板驱动鼠标。
 */
public enum TouchMode {
    ABSOLUTE,
    RELATIVE
}
