package com.draletro.play.binding.input;

import android.view.KeyEvent;

/**
 * 过滤 Android 为未处理按键合成的回退事件（如手柄 B 未处理时的 BACK）：原按键已经处理过，回退事件被消费而不再发送。
 */
public class KeyEventFilter {

    public boolean filterKeyDown(KeyEvent event) {
        return isFallback(event);
    }

    public boolean filterKeyUp(KeyEvent event) {
        return isFallback(event);
    }

    private static boolean isFallback(KeyEvent event) {
        return (event.getFlags() & KeyEvent.FLAG_FALLBACK) != 0;
    }
}
