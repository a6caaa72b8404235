// Stand-in for WeChat's open SDK API object: reads WeChat's answer out of an intent and hands it to
// the handler.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
