package com.draletro.play.binding.input;

import android.view.InputDevice;
import android.view.MotionEvent;

public class InputSourceUtils {

    /** 鼠标事件：来自鼠标输入源，或第一个指针是鼠标 */
    public static boolean isMouseEvent(MotionEvent e) {
        return e.isFromSource(InputDevice.SOURCE_MOUSE) || e.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)
                || (e.getPointerCount() > 0 && e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE);
    }
}
