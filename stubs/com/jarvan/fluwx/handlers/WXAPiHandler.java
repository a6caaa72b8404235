// Stand-in for fluwx's WXAPiHandler object (the fluwx plugin and WeChat are not served here).
// WeChat Pay is a billing service and is not rebuilt: the API that registration sets answers every
// intent as a payment the user cancelled, so nothing is ever paid through it.
package com.jarvan.fluwx.handlers;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.flutter.embedding.engine.FlutterEngine;

public final class WXAPiHandler {
    public static final WXAPiHandler INSTANCE = new WXAPiHandler();

    /** WeChat's errCode for a payment the user cancelled. */
    public static final int ERR_USER_CANCEL = -2;

    private IWXAPI wxApi;

    private WXAPiHandler() {
    }

    /** Called when the plugin is registered with an engine: sets up the WeChat API once. */
    public void attach(FlutterEngine engine) {
        if (wxApi == null) {
            wxApi = (intent, handler) -> {
                handler.onResp(new BaseResp(ERR_USER_CANCEL, "用户取消"));
                return true;
            };
        }
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    public void setWxApi(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }
}
