package com.draletro.core.datacenter;

import android.content.Context;

/** SDK 的 Context：即串流页交给 PlayConfig 的那个 */
class ContextHolder {

    static Context getContext() {
        return DataCenter.getInstance().getPlayConfig().context;
    }
}
