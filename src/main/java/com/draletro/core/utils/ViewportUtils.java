package com.draletro.core.utils;

import android.content.Context;

/** 屏幕尺寸（像素）与指针是否贴在屏幕边缘 */
public class ViewportUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isAtHorizontalEdge(int x, Context context) {
        return x <= 0 || x >= getScreenWidth(context) - 1;
    }

    public static boolean isAtVerticalEdge(int y, Context context) {
        return y <= 0 || y >= getScreenHeight(context) - 1;
    }
}
