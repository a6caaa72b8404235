package com.draletro.play.ui;

import android.view.KeyEvent;

/** 页面交给输入处理的按键；返回 true 表示已消费 */
public interface InputCallbacks {
    boolean handleKeyDown(KeyEvent event);

    boolean handleKeyUp(KeyEvent event);
}
