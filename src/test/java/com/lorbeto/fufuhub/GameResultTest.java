/*
 * Starts a game through the native channel before each test and checks what each way of ending it
 * reports. Result 1001 asks Flutter for backToApp, 1002 sends stopFlow with a scene, and 1003 asks
 * for hangUpFlow. The end-session broadcast also sends stopFlow, and a return from background
 * reports how long the app was away.
 */
package com.lorbeto.fufuhub;

import com.lorbeto.fufuhub.host.HostTest;

import org.junit.Before;
import org.junit.Test;

public class GameResultTest extends HostTest {

    @Before
    public void startGame() {
        // extraconnectJson is itself a JSON string, so its quotes are escaped once for JSON and
        // once for Java.
        step("call com.lorbeto.fufuhub/native startGame {\"resourceJson\":\"{}\",\"extraconnectJson\":\"{\\\"zone_name\\\":\\\"z\\\",\\\"duration\\\":1}\"}");
    }

    @Test
    public void backToAppOn1001() {
        assertHas(step("finish 1001"), "flutter <- com.lorbeto.fufuhub/native backToApp null");
    }

    @Test
    public void stopFlowOn1002WithTheSceneMainActivityBuilds() {
        // With no scene given, the game is reported as desktop with scene "desktop".
        assertHas(step("finish 1002"), "stopFlow {\"from\":\"GameActivity\",\"is_desktop\":true,\"event\":\"end_session\",\"scene\":\"desktop\"}");
        step("call com.lorbeto.fufuhub/native startGame {\"resourceJson\":\"{}\",\"extraconnectJson\":\"{}\"}");
        // A second game finished with scene=cloud_game reports is_desktop false and that scene.
        assertHas(step("finish 1002 scene=cloud_game"), "\"is_desktop\":false,\"event\":\"end_session\",\"scene\":\"cloud_game\"");
    }

    @Test
    public void hangUpFlowOn1003() {
        assertHas(step("finish 1003"), "flutter <- com.lorbeto.fufuhub/native hangUpFlow null");
    }

    @Test
    public void endSessionBroadcastSendsStopFlow() {
        assertHas(step("broadcast com.telvatra.virtualtouch.ACTION_END_SESSION scene=cloud_game"),
                "stopFlow {\"from\":\"GameActivity\",\"is_desktop\":false,\"event\":\"end_session\",\"scene\":\"cloud_game\"}");
    }

    @Test
    public void comingBackFromBackgroundTellsTheTimeAway() {
        assertHas(step("background 2500"), "appResumedFromBackground {\"backgroundDurationMs\":2500}");
    }
}
