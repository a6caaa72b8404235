/*
 * Drives a physical mouse, keyboard and gamepad into a running game and checks the exact stream
 * messages each one produces. In mouse mode the pointer goes out as deltas from the last position,
 * while in custom mode it goes out as absolute positions. Ctrl+Shift+Z switches stream input off
 * and back on. Holding Start or Select long enough sends a status.
 */
package com.draletro.play.binding.video;

import static org.junit.Assert.assertEquals;

import com.lorbeto.fufuhub.host.HostTest;
import com.telvatra.virtualtouch.input.manager.InputControlManager;

import org.junit.Test;

/** A physical mouse, keyboard and gamepad on the game screen, through its stream view's LPEventHandler. */
public class PhysicalInputTest extends HostTest {

    @Test
    public void aMouseReachesTheStreamThroughTheControlsRelativelyInMouseModeElseAbsolutely() {
        startGame(InputControlManager.MODE_MOUSE);
        // The first move only sets the base position for later deltas, so nothing is sent.
        assertEquals("the first move is the base", "", step("mouse move 300 200"));
        // The delta is 310-300 = 10 and 195-200 = -5.
        assertEquals("stream <- mouseMove 10 -5\n", step("mouse move 310 195"));
        // The right button is sent as 3, the left as 1 in the custom-mode part, and each press is
        // followed by a move.
        assertEquals("stream <- mouseDown 3\nstream <- mouseMove 0 0\n", step("mouse down 310 195 right"));
        // The delta is measured from 310, the last position, so it is 20.
        assertEquals("stream <- mouseMove 20 0\n", step("mouse move 330 195"));
        assertEquals("stream <- mouseUp 3\n", step("mouse up 330 195 right"));
        assertEquals("stream <- mouseScroll -2\n", step("mouse scroll 330 195 -2"));
        // Ends the mouse-mode game before a custom-mode one is started.
        step("finish 1001");

        startGame(InputControlManager.MODE_CUSTOM);
        // In custom mode x 390 is sent as 32768 and y 100 as 18204, absolute values instead of
        // deltas.
        assertEquals("stream <- mousePosition 32768 18204\n", step("mouse move 390 100"));
        assertEquals("stream <- mouseDown 1\nstream <- mousePosition 0 18204\n", step("mouse down 0 100"));
        assertEquals("stream <- mouseUp 1\nstream <- mousePosition 0 18204\n", step("mouse up 0 100"));
    }

    @Test
    public void keysReachTheStreamAsVirtualKeysAndCtrlShiftZTogglesTheGrab() {
        startGame(InputControlManager.MODE_MOUSE);
        // Key presses here are preceded by a "data 0C" message whose last byte turns to 01 once
        // Caps Lock is on; mod=1 marks a held Shift.
        assertEquals("stream <- data 0C 00\nstream <- key 0x80A0 down mod=1\n", step("key down SHIFT_LEFT"));
        assertEquals("stream <- data 0C 00\nstream <- key 0x8044 down mod=1\n", step("key down D"));
        assertEquals("stream <- key 0x8044 up mod=1\n", step("key up D"));
        step("key up SHIFT_LEFT");
        // The @ press itself goes out as key 0x8032 with no modifier.
        assertHas(step("key down AT"), "stream <- key 0x8032 down mod=0");
        assertEquals("@ is released with Shift", "stream <- key 0x8032 up mod=1\nstream <- key 0x8010 up mod=0\n",
                step("key up AT"));

        // Ctrl+Shift+Z sends nothing, and the 250 ms idle lets time pass before the next checks.
        step("key down CTRL_LEFT");
        step("key down SHIFT_LEFT");
        assertEquals("", step("key down Z") + step("key up Z"));
        step("key up SHIFT_LEFT");
        step("key up CTRL_LEFT");
        step("idle 250");
        assertEquals("input released", "", step("key down D") + step("key up D") + step("mouse move 100 100")
                + step("mouse move 120 100"));
        // A second Ctrl+Shift+Z brings keys back, as the Caps Lock press that reaches the stream
        // shows.
        step("key down CTRL_LEFT");
        step("key down SHIFT_LEFT");
        step("key down Z");
        step("key up Z");
        step("key up SHIFT_LEFT");
        step("key up CTRL_LEFT");
        step("idle 250");
        assertEquals("Caps Lock on", "stream <- data 0C 01\nstream <- key 0x8014 down mod=0\n", step("key down CAPS_LOCK"));
    }

    @Test
    public void aGamepadSendsButtonsAndSticksAndHoldingStartOrSelectFiresItsStatus() {
        startGame(InputControlManager.MODE_MOUSE);
        // Gamepad A is bit 0x1000 of the button mask.
        assertEquals("stream <- controller buttons=0x1000 lt=0 rt=0 ls=0,0 rs=0,0\n", step("key down BUTTON_A gamepad"));
        // An axis of 1 is sent as 32767, and Y -0.5 comes out as 16384, so Y is flipped in sign;
        // RZ=1 likewise gives a right-stick Y of -32767.
        assertEquals("stream <- controller buttons=0x1000 lt=0 rt=0 ls=32767,16384 rs=0,0\n", step("axes X=1 Y=-0.5"));
        // HAT_X=-1 adds bit 0x0004, and a full left trigger is 255.
        assertEquals("stream <- controller buttons=0x1004 lt=255 rt=0 ls=0,0 rs=0,-32767\n",
                step("axes X=0 Y=0 RZ=1 HAT_X=-1 LTRIGGER=1"));
        step("axes RZ=0 HAT_X=0 LTRIGGER=0");
        step("key up BUTTON_A gamepad");

        step("key down BUTTON_START gamepad");
        // After 900 ms of holding Start there is no status yet; it comes within the next 100 ms.
        assertEquals("", step("idle 900"));
        assertEquals("status <- 2014 Start BUTTON 3s time out\n", step("idle 100"));
        assertEquals("stream <- controller buttons=0x0000 lt=0 rt=0 ls=0,0 rs=0,0\n", step("key up BUTTON_START gamepad"));
        // Releasing Start after 900 ms, before that point, sends no status.
        step("key down BUTTON_START gamepad");
        step("idle 900");
        step("key up BUTTON_START gamepad");
        assertEquals("released in time", "", step("idle 500"));
        step("key down BUTTON_SELECT gamepad");
        // Select's status 2062 arrives within 2000 ms of the press.
        assertEquals("status <- 2062 Select BUTTON  time out\n", step("idle 2000"));
    }
}
