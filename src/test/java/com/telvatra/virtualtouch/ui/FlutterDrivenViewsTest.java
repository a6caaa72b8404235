/*
 * Drives native views by method calls on the com.lorbeto.fufuhub/native channel, sent with step as
 * NATIVE plus a method and an optional argument. It checks both what appears on screen and what
 * the app calls back, which step's output shows as "flutter <-" lines. The tests cover the balance
 * banner on the game screen, the disk error dialog's event types and choices, and the stream mall
 * payment from the recharge button through the payment entry activity back to the channel.
 */
package com.telvatra.virtualtouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.jarvan.fluwx.handlers.WXAPiHandler;
import com.lorbeto.fufuhub.host.HostTest;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.ui.views.StreamBalanceReminderView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;

public class FlutterDrivenViewsTest extends HostTest {
    /**
     * Prefix for step; the method name and an optional JSON argument follow.
     */
    private static final String NATIVE = "call com.lorbeto.fufuhub/native ";

    @Test
    public void theBalanceBannerGoesToTopUpCollapsesAndCloses() {
        // Sent before the game starts; the banner appears once startGame runs, showing 90.
        step(NATIVE + "showBalanceReminder");
        startGame(InputControlManager.MODE_MOUSE);
        assertTrue(onScreen(TextView.class, t -> t.getText().toString().startsWith("剩余时长不足 90 分钟")));
        step(NATIVE + "updateRemainTime 2");
        assertTrue(onScreen(TextView.class, t -> t.getText().toString().startsWith("剩余时长不足 2 分钟")));
        // At 2 minutes or less, no view carries the close control's content description.
        assertFalse("no close at 2 minutes or less", onScreen(View.class, v -> "关闭余额不足提醒".contentEquals(String.valueOf(v.getContentDescription()))));
        // Back above 2 minutes, so the close control can be clicked below.
        step(NATIVE + "updateRemainTime 5");
        assertHas(step("click 立即前往充值中心"), "flutter <- com.lorbeto.fufuhub/native streamMallPay");
        step("click 关闭余额不足提醒");
        assertEquals(0, countBanners());
        step(NATIVE + "showBalanceReminder");
        // This choice hides the banner's text. The next show must still leave a single banner
        // under game_root.
        step("click 稍后再说");
        assertFalse(onScreen(TextView.class, t -> t.getText().toString().startsWith("剩余时长不足")));
        step(NATIVE + "showBalanceReminder");
        assertEquals("one banner at a time", 1, countBanners());
    }

    private int countBanners() {
        // Only direct children of game_root are counted.
        android.view.ViewGroup root = host.top().findViewById(com.telvatra.virtualtouch.R.id.game_root);
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof StreamBalanceReminderView) n++;
        return n;
    }

    @Test
    public void theDiskDialogShowsEachEventTypeAndItsShutDownEndsTheSession() {
        startGame(InputControlManager.MODE_MOUSE);
        assertHas(step(NATIVE + "showDiskErrorDialog {\"eventType\":\"space_full\"}"), "dialog: DiskErrorDialog [数据盘磁盘满容]");
        step("click 我知道了");
        // The threshold from the argument, 5, appears in the dialog text.
        assertHas(step(NATIVE + "showDiskErrorDialog {\"eventType\":\"space_low\",\"thresholdGB\":5}"), "不足5GB");
        step("click 我知道了");
        assertHas(step(NATIVE + "showDiskErrorDialog {\"eventType\":\"redirect_failed\"}"), "[数据盘定向失败]");
        // An unknown event type gets a general title.
        assertHas(step(NATIVE + "showDiskErrorDialog {\"eventType\":\"what\"}"), "[数据盘异常]");
        step("click 继续上机");
        assertTrue(host.top() instanceof GameActivity);
        assertHas(step(NATIVE + "showDiskErrorDialog {\"eventType\":\"mount_failed\"}"), "[数据盘挂载失败]");
        // The shutdown choice sends stopFlow from GameActivity with is_desktop true.
        assertHas(step("click 下机"), "stopFlow {\"from\":\"GameActivity\",\"is_desktop\":true");
    }

    @Test
    public void aStreamMallPaymentGoesFromTopUpThroughWechatBackToFlutter() {
        // Products and the account are synced before the game starts, so the recharge call carries
        // both.
        step(NATIVE + "syncMallProductsToNative [{\"id\":\"p1\",\"price\":6}]");
        step(NATIVE + "syncStreamAccountToNative {\"uid\":42}");
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        String asked = step("click btnRecharge");
        assertHas(asked, "flutter <- com.lorbeto.fufuhub/native streamMallPay {");
        assertHas(asked, "\"account\":{\"uid\":42}");
        assertHas(asked, "\"id\":\"p1\"");
        // Command type 5 starts the entry activity with a payment result. The stock handler
        // reports errCode -2, shown as a cancel toast, with GameActivity still on top and no
        // forward to FluwxWXEntryActivity.
        String out = step("start com.lorbeto.fufuhub.wxapi.WXPayEntryActivity _wxapi_command_type=5");
        assertHas(out, "streamMallWechatPayResult {\"errCode\":-2");
        assertHas(out, "toast: 支付已取消");
        assertFalse(out.contains("FluwxWXEntryActivity"));
        assertTrue(host.top() instanceof GameActivity);

        // Only a test may answer paid.
        IWXAPI unpaid = WXAPiHandler.INSTANCE.getWxApi();
        WXAPiHandler.INSTANCE.setWxApi((intent, handler) -> {
            handler.onResp(new BaseResp(0, ""));
            return true;
        });
        try {
            step("click btnRecharge");
            out = step("start com.lorbeto.fufuhub.wxapi.WXPayEntryActivity _wxapi_command_type=5");
        } finally {
            WXAPiHandler.INSTANCE.setWxApi(unpaid);
        }
        assertHas(out, "streamMallWechatPayResult {\"errCode\":0");
        assertHas(out, "toast: 支付成功");
        // Without a command type, the entry activity forwards to FluwxWXEntryActivity.
        assertHas(step("start com.lorbeto.fufuhub.wxapi.WXPayEntryActivity"), "started FluwxWXEntryActivity");

        step("click btnRecharge");
        // A recharge click leaves a payment pending until notifyStreamMallPayResult arrives; its
        // message becomes the toast.
        assertTrue(GameActivity.hasPendingStreamMallPay());
        assertHas(step(NATIVE + "notifyStreamMallPayResult {\"message\":\"充值到账\"}"), "toast: 充值到账");
        assertFalse(GameActivity.hasPendingStreamMallPay());
    }
}
