/*
 * An EditText that notifies a listener when the Back key is released, catching the key in
 * onKeyPreIme before the input method sees it, while leaving the key's normal handling in place.
 */
package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 方案编辑页标题输入框。
 * 输入法显示时按下返回键，抬起时上报 IME 返回事件。
 */
public class SchemeTitleEditText extends EditText {

    public interface OnImeBackListener {
        void onImeBack();
    }

    private OnImeBackListener onImeBackListener;

    public SchemeTitleEditText(Context context) {
        super(context);
    }

    public SchemeTitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SchemeTitleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImeBackListener(OnImeBackListener listener) {
        this.onImeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                OnImeBackListener listener = onImeBackListener;
                if (listener != null) {
                    // Posted so the listener runs after this key event has been handled. Acting
                    // only on ACTION_UP gives one call per press, and the event still goes to
                    // super, whose result is returned.
                    post(listener::onImeBack);
                }
            }
            return super.onKeyPreIme(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
