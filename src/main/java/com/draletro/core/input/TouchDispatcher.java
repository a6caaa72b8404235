package com.draletro.core.input;

import android.view.MotionEvent;
import android.view.View;

/** 串流画面上的触摸/鼠标事件分发：返回 true 表示已处理 */
public interface TouchDispatcher {
    boolean dispatch(View view, MotionEvent event);
}
