/*
 * Checks the calls Flutter makes on the native, cgame and second channels: each reply, the screen
 * it opens and what it reports back. startGame needs two non-empty JSON strings, for the resource
 * and the connection, which the game screen parses. finishGame closes the game without a stopFlow.
 * saveImageToGallery stores bytes in the media store and replies with their content URI.
 */
package com.lorbeto.fufuhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.lorbeto.fufuhub.host.HostTest;
import com.telvatra.virtualtouch.ui.GameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

public class ShellChannelTest extends HostTest {
    /**
     * The prefix for a call on the native channel; the method name and its arguments follow it.
     */
    private static final String NATIVE = "call com.lorbeto.fufuhub/native ";
    /**
     * JSON held as a string value inside the call's JSON, hence the doubled escaping.
     */
    private static final String RESOURCE = "\"{\\\"resource_ipv4_address\\\":\\\"10.0.0.8\\\",\\\"resource_ipv4_portseg\\\":95}\"";
    private static final String CONNECT = "\"{\\\"zone_name\\\":\\\"华东\\\",\\\"duration\\\":600}\"";

    @Test
    public void initEventRepliesAndReportsToFlutter() {
        String out = step(NATIVE + "initEvent {}");
        assertHas(out, "reply initEvent: success Android 端已接收初始化事件");
        assertHas(out, "flutter <- com.lorbeto.fufuhub/native nativeReportEvent {\"from\":\"MainActivity\",\"event\":\"native_demo_event\"");
    }

    @Test
    public void launchFlowIsAcknowledged() {
        assertHas(step(NATIVE + "launchFlow"), "reply launchFlow: success launchFlow 已接收");
    }

    @Test
    public void startGameOpensTheGameScreenWithBothJsonsRead() {
        String out = step(NATIVE + "startGame {\"resourceJson\":" + RESOURCE + ",\"extraconnectJson\":" + CONNECT + "}");
        assertHas(out, "reply startGame: success ok");
        GameActivity game = (GameActivity) host.top();
        assertEquals("10.0.0.8", game.getResourceInfo().getResourceIpv4Address());
        // The resource JSON is parsed into typed fields, so portseg comes back as the number 95.
        assertEquals(95, game.getResourceInfo().getResourceIpv4Portseg());
        assertEquals("华东", game.getConnectInfo().zone_name);
        // A game opened by startGame counts as a desktop session, unlike one from startCGame.
        assertTrue(GameActivity.isCurrentDesktopSession());
    }

    @Test
    public void startGameRejectsBadArguments() {
        // A non-map argument, a missing resourceJson and an empty extraconnectJson each get
        // INVALID_ARGS, and no game screen opens.
        assertHas(step(NATIVE + "startGame [1]"), "reply startGame: error INVALID_ARGS");
        assertHas(step(NATIVE + "startGame {\"extraconnectJson\":" + CONNECT + "}"), "error INVALID_ARGS resourceJson 不能为空");
        assertHas(step(NATIVE + "startGame {\"resourceJson\":" + RESOURCE + ",\"extraconnectJson\":\"\"}"), "error INVALID_ARGS extraconnectJson 不能为空");
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void aBadJsonIsToldAndTheScreenStays() {
        // Malformed JSON in resourceJson still passes the argument check and opens the game
        // screen, which then shows a toast, keeps a null resource info and stays open.
        String out = step(NATIVE + "startGame {\"resourceJson\":\"[oops\",\"extraconnectJson\":\"{}\"}");
        assertHas(out, "toast: 连接信息无效");
        GameActivity game = (GameActivity) host.top();
        assertNull(game.getResourceInfo());
        assertFalse(game.isFinishing());
    }

    @Test
    public void finishGameClosesTheScreenWithoutAResult() {
        step(NATIVE + "startGame {\"resourceJson\":" + RESOURCE + ",\"extraconnectJson\":" + CONNECT + "}");
        String out = step(NATIVE + "finishGame");
        // The game ends with result 0 and no stopFlow, unlike the result codes checked in
        // GameResultTest.
        assertHas(out, "finished GameActivity result=0");
        assertFalse(out.contains("stopFlow"));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void updateRemainTimeTakesAMapOrABareValue() {
        // remain_time is accepted inside a map or as a bare string value.
        assertHas(step(NATIVE + "updateRemainTime {\"remain_time\":80,\"billing_type\":1}"), "reply updateRemainTime: success ok");
        assertHas(step(NATIVE + "updateRemainTime \"75\""), "reply updateRemainTime: success ok");
    }

    @Test
    public void installPermissionCallsAnswer() {
        String out = step(NATIVE + "openInstallUnknownAppSettings");
        assertHas(out, "reply openInstallUnknownAppSettings: success ok");
        // The settings intent targets this app's own package, and canRequestPackageInstalls
        // answers false here.
        assertHas(out, "started intent android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.lorbeto.fufuhub");
        assertHas(step(NATIVE + "canRequestPackageInstalls"), "reply canRequestPackageInstalls: success false");
    }

    @Test
    public void saveImageToGalleryStoresThePngAndReturnsItsUri() throws Exception {
        // The bytes arrive as a map holding an encoded string under "$bytes".
        String out = step(NATIVE + "saveImageToGallery {\"bytes\":{\"$bytes\":\"iVBORw0KGgo=\"},\"fileName\":\"gift.png\"}");
        // The URI is the reply text after "success ", whose 8 characters are skipped.
        String uri = out.substring(out.indexOf("success ") + 8).trim();
        assertTrue(uri, uri.startsWith("content://media/external/images/media/"));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(uri))) {
            // The stored item must hold exactly these eight bytes.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, in.readAllBytes());
        }
        // A plain list of numbers is not accepted as bytes.
        assertHas(step(NATIVE + "saveImageToGallery {\"bytes\":[137,80]}"), "error INVALID_ARGS bytes 不能为空");
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertHas(step(NATIVE + "noSuchMethod"), "reply noSuchMethod: notImplemented");
    }

    @Test
    public void startCGameTellsFlutterThenOpensACloudGame() {
        String out = step("call com.lorbeto.fufuhub/cgame startCGame {\"zone_name\":\"华南\",\"duration\":30}");
        // Flutter must be told of the launch before the game screen is started.
        assertTrue(out, out.indexOf("onCGameLaunch") < out.indexOf("started GameActivity"));
        assertHas(out, "\"method\":\"startCGame\"");
        assertEquals("华南", ((GameActivity) host.top()).getConnectInfo().zone_name);
        // A game from startCGame is not a desktop session.
        assertFalse(GameActivity.isCurrentDesktopSession());
    }

    @Test
    public void secondActivityAnswersSecondEvent() {
        assertHas(step("start com.lorbeto.fufuhub.SecondActivity"), "started SecondActivity");
        // SecondActivity answers secondEvent on its own channel, and any other method there is not
        // implemented.
        assertHas(step("call com.lorbeto.fufuhub/second secondEvent"), "success SecondActivity 已处理 secondEvent");
        assertHas(step("call com.lorbeto.fufuhub/second other"), "reply other: notImplemented");
    }
}
