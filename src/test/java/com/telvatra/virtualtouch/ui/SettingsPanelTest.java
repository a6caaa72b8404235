/*
 * Drives the in-game settings panel through HostTest's scripted steps and checks four things: what
 * it saves in AppPreferences, what it applies to the running stream, what it restores when it is
 * opened again, and how its scheme and control-mode choices reload the on-screen controls. It also
 * checks that the session buttons pass their results on to the Flutter channel. Further tests
 * cover the remaining-time and stream-figure labels, the drawing of the latency bubble, and the
 * hiding of figures when a game starts without showInfo. The step strings click views by id or
 * visible text, wait, finish, call channel methods or feed stream data, and some return a text
 * that the tests match.
 */
package com.telvatra.virtualtouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorbeto.fufuhub.host.HostTest;
import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.ConcentricCircleButton;
import com.telvatra.virtualtouch.input.manager.GamepadSchemeManager;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.input.manager.InputModeManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;
import com.telvatra.virtualtouch.input.wrapper.GamepadButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.InputElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.JoystickElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.MouseElementWrapper;
import com.telvatra.virtualtouch.model.CustomScheme;
import com.telvatra.virtualtouch.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class SettingsPanelTest extends HostTest {

    /**
     * Builds a new AppPreferences on the test application at every call instead of sharing one
     * with the code under test, so each check reads back what was saved.
     */
    private AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The type is inferred from the caller, so the cast happens at the assignment and a wrong type
     * fails there with a ClassCastException.
     */
    private <T extends View> T view(int id) {
        return host.top().findViewById(id);
    }

    /**
     * An element counts as loaded only if it is of the given type and its view is attached to a
     * window, so a wrapper still held in the list but detached does not count; an empty list gives
     * false.
     */
    private boolean loaded(Class<? extends InputElementWrapper> type) {
        for (InputElementWrapper w : InputModeManager.getInstance().getElements()) {
            if (type.isInstance(w) && w.getView().isAttachedToWindow()) return true;
        }
        return false;
    }

    @Test
    public void everySettingChangesPersistsAndComesBackWhenThePanelOpens() {
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        assertEquals(View.VISIBLE, view(R.id.stream_settings).getVisibility());
        step("click spinnerQuality");
        step("click 超清");
        step("click spinnerDisplayMode");
        step("click 保持原始比例");
        step("click switchSound");
        step("click switchKeyboardDisplay");
        step("click btnMouseSensitivityIncrease");
        step("click navOperationMode");
        step("click switchMouseButtonDisplay");
        step("click btnOpacityDecrease");
        AppPreferences prefs = prefs();
        // The fourth entry, 超清, is saved as quality level 3, and the same number comes back as the
        // spinner position after the restart.
        assertEquals(3, prefs.getQualityLevel());
        assertEquals(1, prefs.getDisplayMode());
        assertFalse(prefs.isSoundEnabled());
        assertFalse(prefs.isKeyboardDisplayEnabled());
        // One press of the increase button must leave 110, and after reopening the panel shows
        // that value as the text 110%.
        assertEquals(110, prefs.getRelativeMouseSensitivityPercent());
        assertFalse(prefs.isMouseButtonDisplayEnabled());
        // One press of the opacity decrease button must leave 40.
        assertEquals(40, prefs.getMouseButtonOpacityPercent());
        // applied: the stream keeps 16:9, media is muted, the mouse panel and keyboard button are gone
        assertEquals(360 * 16 / 9, view(R.id.stream_view).getWidth());
        AudioManager audio = (AudioManager) host.top().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(onScreen(ConcentricCircleButton.class, b -> b.getCenterIcon() != null));
        step("click btnExitSettings");
        assertEquals(View.GONE, view(R.id.stream_settings).getVisibility());

        // The first game is finished and a new one is started, so the checks below prove the
        // choices are read back from storage rather than kept in the open panel.
        step("finish 1001");
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        assertEquals(3, ((Spinner) view(R.id.spinnerQuality)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) view(R.id.spinnerDisplayMode)).getSelectedItemPosition());
        assertFalse(((Switch) view(R.id.switchSound)).isChecked());
        assertFalse(((Switch) view(R.id.switchKeyboardDisplay)).isChecked());
        assertEquals("110%", ((TextView) view(R.id.tvMouseSensitivity)).getText().toString());
        // The mouse-button switch and the opacity label sit behind the operation-mode tab, so that
        // tab must be opened before they are read, just as it was before they were changed.
        step("click navOperationMode");
        assertFalse(((Switch) view(R.id.switchMouseButtonDisplay)).isChecked());
        assertEquals("40%", ((TextView) view(R.id.tvButtonOpacity)).getText().toString());
        step("click btnExitSettings");
        // The hidden mouse buttons must stay hidden in the new session, so the saved switch is
        // applied again and not only when it is toggled.
        assertFalse(onScreen(ConcentricCircleButton.class, b -> b.getCenterIcon() != null));
    }

    @Test
    public void theControlModeSwitchReloadsTheControlsAndIsSavedByMeaning() {
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        step("click navOperationMode");
        step("click btnGamepadMode");
        // Waiting lets the control reload finish before the test checks which wrappers are
        // attached.
        step("idle 50");
        assertTrue(loaded(GamepadButtonElementWrapper.class));
        assertFalse(loaded(MouseElementWrapper.class));
        // The stored mode must equal the MODE_GAMEPAD constant itself, read back with the
        // arguments true and -1, not a position in the panel.
        assertEquals(InputControlManager.MODE_GAMEPAD, prefs().getOperationMode(true, -1));
    }

    @Test
    public void theSavedCustomSchemeStaysChosenWhenThePanelIsBuilt() {
        SchemeManager schemes = SchemeManager.getInstance(RuntimeEnvironment.getApplication());
        schemes.addScheme(new CustomScheme("scheme_x", "我的方案", new ArrayList<>()));
        // Index 1 is the scheme added here; the dropdown test below picks it by name and reads
        // back the same index.
        schemes.setCurrentSchemeIndex(1);
        startGame(InputControlManager.MODE_CUSTOM);
        step("idle 200");
        // Starting in custom mode must not reset the saved choice, and building the panel
        // afterwards must not reset it either; the spinner must show it too.
        assertEquals(1, schemes.getCurrentSchemeIndex());
        step("click perf_button");
        step("click navOperationMode");
        assertEquals(1, ((Spinner) view(R.id.spinnerAccessScheme)).getSelectedItemPosition());
    }

    @Test
    public void aPanelBuiltWithASchemeListenerKeepsTheSavedScheme() {
        SchemeManager schemes = SchemeManager.getInstance(RuntimeEnvironment.getApplication());
        schemes.addScheme(new CustomScheme("scheme_x", "我的方案", new ArrayList<>()));
        schemes.setCurrentSchemeIndex(1);
        // A plain activity hosts the panel, which is built by hand so that a listener can be set
        // before it is shown.
        step("start android.app.Activity");
        com.telvatra.virtualtouch.ui.views.StreamSettingsView panel = new com.telvatra.virtualtouch.ui.views.StreamSettingsView(host.top());
        // The listener does nothing; the test only checks that having one set does not move the
        // saved scheme back when the operation tab fills its spinner.
        panel.setOnCustomSchemeChangeListener(position -> { });
        host.top().setContentView(panel);
        panel.findViewById(R.id.navOperationMode).performClick();
        step("idle 50");
        assertEquals(1, schemes.getCurrentSchemeIndex());
    }

    @Test
    public void aKeySchemeAndAGamepadSchemePickedFromTheirDropdownsLoad() {
        SchemeManager schemes = SchemeManager.getInstance(RuntimeEnvironment.getApplication());
        schemes.addScheme(new CustomScheme("scheme_x", "我的方案", new ArrayList<>()));
        GamepadSchemeManager pads = GamepadSchemeManager.getInstance(RuntimeEnvironment.getApplication());
        pads.addScheme(new CustomScheme("pad_x", "空手柄", new ArrayList<>()));
        startGame(InputControlManager.MODE_CUSTOM);
        step("idle 200");
        // With no scheme chosen, custom mode shows a joystick, so its disappearance below proves
        // the chosen scheme replaced the controls.
        assertTrue(loaded(JoystickElementWrapper.class));
        step("click perf_button");
        step("click navOperationMode");
        step("click spinnerAccessScheme");
        step("click 我的方案");
        assertEquals(1, schemes.getCurrentSchemeIndex());
        // The picked scheme has an empty element list, so after loading it no joystick is left
        // attached.
        assertFalse(loaded(JoystickElementWrapper.class));

        step("click btnGamepadMode");
        assertTrue(loaded(GamepadButtonElementWrapper.class));
        step("click spinnerGamepadScheme");
        step("click 空手柄");
        assertEquals(1, pads.getCurrentSchemeIndex());
        // The same holds for gamepad schemes: the empty one removes the gamepad buttons that the
        // mode switch just loaded.
        assertFalse(loaded(GamepadButtonElementWrapper.class));
    }

    @Test
    public void sessionButtonsGiveTheirResultsToFlutter() {
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        assertHas(step("click btnReturnLocal"), "flutter <- com.lorbeto.fufuhub/native backToApp null");
        // A new game is started before each button so that every click begins from an open panel
        // in a fresh session.
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        assertHas(step("click btnEndSession"), "stopFlow {\"from\":\"GameActivity\",\"is_desktop\":true,\"event\":\"end_session\",\"scene\":\"desktop\"}");
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        // Hanging up goes through two dialogs, each confirmed with the same button id, and only
        // the second confirmation sends hangUpFlow to Flutter.
        assertHas(step("click btnHangUp"), "dialog: HangUpDialog");
        assertHas(step("click btnHangUpConfirm"), "dialog: HangUpFollowDialog");
        assertHas(step("click btnHangUpConfirm"), "flutter <- com.lorbeto.fufuhub/native hangUpFlow null");
    }

    @Test
    public void returnToDesktopShowsOnlyInDesktopSessionsAndShowsTheRemoteDesktop() {
        startGame(InputControlManager.MODE_MOUSE);
        step("click perf_button");
        // The whole output of the click must be exactly this sequence: key 91 held down around a
        // press and release of key 68, all with mod 0.
        assertEquals("stream <- key 91 down mod=0\nstream <- key 68 down mod=0\nstream <- key 68 up mod=0\nstream <- key 91 up mod=0\n",
                step("click btnReturnDesktop"));
        step("finish 1001");
        // This session is started through startCGame with a zone and a duration instead of
        // startGame, and there the return-to-desktop button must be hidden.
        step("call com.lorbeto.fufuhub/cgame startCGame {\"zone_name\":\"z\",\"duration\":1}");
        step("click perf_button");
        assertEquals(View.GONE, view(R.id.btnReturnDesktop).getVisibility());
    }

    @Test
    public void remainingTimeFromFlutterShowsInThePanelRedUnderTwentyMinutes() {
        startGame(InputControlManager.MODE_MOUSE);
        TextView remaining = view(R.id.tvRemainingTime);
        assertEquals("1小时30分钟", remaining.getText().toString());
        // At 19 minutes the label drops the hours part and turns red.
        step("call com.lorbeto.fufuhub/native updateRemainTime {\"remain_time\":19,\"billing_type\":1}");
        assertEquals("19分钟", remaining.getText().toString());
        assertEquals(host.top().getColor(R.color.accent_red), remaining.getCurrentTextColor());
        // A bare 20 is accepted as well as the JSON form, and 20 is no longer under the limit, so
        // the label turns green.
        step("call com.lorbeto.fufuhub/native updateRemainTime 20");
        assertEquals(host.top().getColor(R.color.accent_green), remaining.getCurrentTextColor());
        step("click perf_button");
        // The hang-up dialog shows the latest remaining time, 20 minutes, rather than the value
        // from the start of the game.
        assertHas(step("click btnHangUp"), "[20] [ 分钟]");
    }

    @Test
    public void streamFiguresShowInThePanelAndOnTheButton() {
        startGame(InputControlManager.MODE_MOUSE);
        // The bitrate arrives as a string and the other figures as numbers; all three end up in
        // one formatted line.
        step("stream {\"network_delay\":23,\"stream_bitrate\":\"8000\",\"recv_fps\":59}");
        assertEquals("延迟: 23 ms  帧率: 59 fps  码率: 8000 kbps",
                ((TextView) view(R.id.tvPerformanceStats)).getText().toString());
    }

    @Test
    public void theLatencyBubbleDrawsItsDarkCircle() {
        startGame(InputControlManager.MODE_MOUSE);
        View bubble = view(R.id.perf_button);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        bubble.draw(new android.graphics.Canvas(bitmap));
        // The pixel on the vertical centre line, a tenth of the way down the bubble, must be the
        // opaque colour 0xFF323437.
        assertEquals(0xFF323437, bitmap.getPixel(bubble.getWidth() / 2, bubble.getHeight() / 10));
    }

    @Test
    public void withoutShowInfoNoFiguresShow() {
        // Both connection JSON objects are empty; only showInfo false matters here.
        step("call com.lorbeto.fufuhub/native startGame {\"resourceJson\":\"{}\",\"extraconnectJson\":\"{}\",\"showInfo\":false}");
        step("stream {\"network_delay\":23}");
        assertEquals(View.GONE, view(R.id.tvPerformanceStats).getVisibility());
        // Beyond being hidden, the label must not have taken in the delay, so the figures are not
        // written into it at all.
        assertFalse(((TextView) view(R.id.tvPerformanceStats)).getText().toString().contains("23"));
    }
}
