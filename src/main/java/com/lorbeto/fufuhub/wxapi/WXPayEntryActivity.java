/*
 * Receives the intent that the WeChat SDK launches after a payment and routes it. While
 * GameActivity reports a pending stream-mall payment, the SDK's IWXAPI parses the intent and the
 * result goes to GameActivity. Otherwise, or when GameActivity does not consume the result, the
 * same intent is re-sent to fluwx's entry activity.
 */
package com.lorbeto.fufuhub.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jarvan.fluwx.handlers.WXAPiHandler;
import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity;
import com.telvatra.virtualtouch.ui.GameActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  private static final String TAG = "WXPayEntryActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleWechatIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current, because onResp forwards getIntent() to fluwx and would
    // otherwise resend the intent that first created this activity.
    setIntent(intent);
    handleWechatIntent(intent);
  }

  private void handleWechatIntent(Intent intent) {
    // Non stream-mall scenarios should keep the original fluwx official flow.
    if (!GameActivity.hasPendingStreamMallPay()) {
      forwardToFluwx(intent);
      finish();
      return;
    }
    // When fluwx's WXAPiHandler holds no IWXAPI, the pending payment is answered with code -1 and
    // a failure message.
    IWXAPI api = WXAPiHandler.INSTANCE.getWxApi();
    if (api == null) {
      Log.w(TAG, "handleWechatIntent failed: wxApi is null");
      GameActivity.notifyStreamMallWechatPayResultFromNative(this, -1, "微信支付回调失败");
      finish();
      return;
    }
    try {
      // handleIntent parses the intent and calls onReq or onResp on this handler; each of those
      // finishes the activity itself.
      boolean handled = api.handleIntent(intent, this);
      if (!handled) {
        Log.w(TAG, "handleWechatIntent failed: handleIntent returned false");
        GameActivity.notifyStreamMallWechatPayResultFromNative(this, -1, "微信支付回调失败");
        finish();
      }
    } catch (Exception e) {
      Log.w(TAG, "handleWechatIntent failed: " + e.getMessage());
      GameActivity.notifyStreamMallWechatPayResultFromNative(this, -1, "微信支付回调失败");
      finish();
    }
  }

  @Override
  public void onReq(BaseReq req) {
    finish();
  }

  @Override
  public void onResp(BaseResp resp) {
    // A null response is reported as code -1 with an empty message; the return value says whether
    // GameActivity took this result as its stream-mall payment.
    boolean consumed = GameActivity.notifyStreamMallWechatPayResultFromNative(
      this,
      resp != null ? resp.errCode : -1,
      resp != null ? resp.errStr : ""
    );
    if (consumed) {
      finish();
      return;
    }
    // Not a stream-mall payment transaction, forward to fluwx official handler.
    forwardToFluwx(getIntent());
    finish();
  }

  private void forwardToFluwx(Intent sourceIntent) {
    try {
      // Action, data and all extras are copied so fluwx's entry activity receives the same SDK
      // payload; a failed start is only logged.
      Intent forwardIntent = new Intent(this, FluwxWXEntryActivity.class);
      if (sourceIntent != null) {
        forwardIntent.setAction(sourceIntent.getAction());
        forwardIntent.setData(sourceIntent.getData());
        forwardIntent.putExtras(sourceIntent);
      }
      startActivity(forwardIntent);
    } catch (Exception e) {
      Log.w(TAG, "forwardToFluwx failed: " + e.getMessage());
    }
  }
}
