package com.draletro.play.api;

import android.view.KeyEvent;

/** 把按键事件解析为按键命令（Android 键码） */
public class KeyCommandResolver {

    private static final KeyCommandResolver INSTANCE = new KeyCommandResolver();

    public static KeyCommandResolver getInstance() {
        return INSTANCE;
    }

    public int resolve(KeyEvent event) {
        return event.getKeyCode();
    }
}
