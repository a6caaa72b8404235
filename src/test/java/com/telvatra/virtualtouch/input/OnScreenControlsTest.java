/*
 * Plays on-screen input through the HostTest harness and checks what reaches the stream. Each test
 * starts a game in one input mode, drives touches with step, press or tap, and compares the
 * returned stream lines or the stream view's scale and translation. Controls are looked up in
 * InputModeManager's element list or by view type. Two tests restart the process to check that a
 * saved custom scheme loads back intact. The zoom tests chain pinch, drag and double-tap helpers
 * that all work on the row y 200 around x 400.
 */
package com.telvatra.virtualtouch.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.lorbeto.fufuhub.host.HostTest;
import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.input.manager.InputModeManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;
import com.telvatra.virtualtouch.input.wrapper.ButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadButtonElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.GamepadJoystickElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.InputElementWrapper;
import com.telvatra.virtualtouch.input.wrapper.JoystickElementWrapper;
import com.telvatra.virtualtouch.model.CustomScheme;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class OnScreenControlsTest extends HostTest {

    /**
     * Returns the view of the first manager element of the given type that is attached to a window
     * and matches, so elements whose views were taken off the screen are passed over. Fails the
     * test, naming the type, when none qualifies.
     */
    private <T extends InputElementWrapper> View control(Class<T> type, Predicate<T> match) {
        for (InputElementWrapper w : InputModeManager.getInstance().getElements()) {
            if (type.isInstance(w) && w.getView().isAttachedToWindow() && match.test(type.cast(w))) return w.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private View iconButton(int icon) {
        // getCenterIcon returns a reference that can be null, so it is checked first; unboxing a
        // null for the == comparison would throw.
        return find(ConcentricCircleButton.class, b -> b.getCenterIcon() != null && b.getCenterIcon() == icon);
    }

    private KeyboardKey key(int keyCode) {
        return find(KeyboardKey.class, k -> k.getKeyCode() == keyCode);
    }

    /** Two fingers about x 400 move from one span to another; finger 0 stays down. */
    private void pinch(int from, int to) {
        // For from 100 the fingers start at 350 and 450; the trailing 1 makes the second touch
        // pointer index 1.
        step("touch down " + (400 - from / 2) + " 200");
        step("touch down " + (400 + from / 2) + " 200 1");
        for (int i = 1; i <= 10; i++) {
            // Integer arithmetic gives evenly spaced spans: from 100 to 300 they run 120, 140, up
            // to 300, one per 16 ms frame, with both fingers moving apart symmetrically.
            int span = from + (to - from) * i / 10;
            step("idle 16");
            step("touch move " + (400 - span / 2) + " 200");
            step("touch move " + (400 + span / 2) + " 200 1");
        }
        // Only finger 1 lifts, at 400 + to / 2. Finger 0 stays at 400 - to / 2 (250 after
        // pinch(100, 300)) for the caller to move or lift.
        step("touch up " + (400 + to / 2) + " 200 1");
    }

    private void doubleTap(int x, int y) {
        for (int i = 0; i < 2; i++) {
            step("touch down " + x + " " + y);
            step("touch up " + x + " " + y);
            // The 50 ms gap follows each tap, so the two taps fall close together.
            step("idle 50");
        }
    }

    private void drag(int fromX, int toX) {
        step("touch down " + fromX + " 200");
        step("touch move " + toX + " 200");
        step("touch up " + toX + " 200");
        step("idle 500");
    }

    private static int count(String output, String line) {
        // Splitting on the quoted line with limit -1 keeps trailing empty pieces, so pieces minus
        // one is the number of occurrences even when the output ends with the line. For example,
        // "a x b x" split on "x" gives 3 pieces, so 2.
        return output.split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    @Test
    public void touchModeSendsEachFingerAsAbsoluteTouches() {
        startGame(InputControlManager.MODE_TOUCH);
        // A finger's first touch yields exactly this one line: the finger index, an action code,
        // then the absolute coordinates.
        assertEquals("stream <- touch 0 0x08 100 120\n", step("touch down 100 120"));
        assertHas(step("touch move 130 120"), "stream <- touch 0 0x0A 130 120");
        assertHas(step("touch down 400 200 1"), "stream <- touch 1 0x08 400 200");
        assertHas(step("touch up 400 200 1"), "stream <- touch 1 0x09 400 200");
        assertHas(step("touch up 130 120"), "stream <- touch 0 0x09 130 120");
    }

    @Test
    public void mouseModeTouchpadMovesTheCursorAndATapClicks() {
        startGame(InputControlManager.MODE_MOUSE);
        step("touch down 200 200");
        // The touchpad reports the finger's delta: from 200,200 to 220,190 is 20 and -10.
        assertEquals("stream <- mouseMove 20 -10\n", step("touch move 220 190"));
        // A touch that moved lifts with no click.
        assertEquals("", step("touch up 220 190"));
        step("touch down 300 100");
        // A still touch that lifts promptly sends button 1 down and up.
        assertEquals("stream <- mouseDown 1\nstream <- mouseUp 1\n", step("touch up 300 100"));
        step("touch down 300 100");
        step("idle 400");
        assertEquals("a long press is no click", "", step("touch up 300 100"));
    }

    @Test
    public void mouseModePanelSendsButtonsAndRepeatsScrollWhileHeld() {
        startGame(InputControlManager.MODE_MOUSE);
        assertEquals("stream <- mouseDown 1\nstream <- mouseUp 1\n", tap(iconButton(R.drawable.ic_mouse_left)));
        assertHas(tap(iconButton(R.drawable.ic_mouse_middle)), "stream <- mouseDown 2");
        assertHas(tap(iconButton(R.drawable.ic_mouse_right)), "stream <- mouseUp 3");
        View down = iconButton(R.drawable.ic_mouse_scroll_down);
        // All output from the press, the held second, the release and a further 500 ms is counted
        // together. Exactly ten scroll lines therefore also shows that the repeats stop at
        // release.
        String held = press(down, "down", 0) + step("idle 1000") + press(down, "up", 0) + step("idle 500");
        assertEquals(held, 10, count(held, "stream <- mouseScroll -1"));
    }

    @Test
    public void aCustomSchemeSavedBeforeARestartLoadsBackAndSendsItsInput() throws Exception {
        startGame(InputControlManager.MODE_CUSTOM);
        // Built as the scheme editor builds one: controls added on a container, then read back.
        FrameLayout editor = new FrameLayout(host.top());
        ((FrameLayout) host.top().findViewById(R.id.overlay_container)).addView(editor);
        // Lets the main looper run 50 ms after the container is added and before controls are
        // placed on it.
        step("idle 50");
        // A manager of its own over the container, with a bridge built on null, collects seven
        // controls: a single key, a combo of codes 113 and 31, two mouse buttons, a keyboard
        // toggle and two joysticks whose last argument differs.
        InputControlManager icm = new InputControlManager(host.top(), editor, new GamePadInputBridge(null));
        icm.addButtonAtPosition(100, 60, 42, 32, null, 0, "D");
        icm.addComboKeyButtonAtPosition(200, 60, 42, Arrays.asList(113, 31), "Ctrl+C");
        icm.addButtonAtPosition(300, 60, 42, 0, "right", R.drawable.ic_mouse_right, null);
        icm.addButtonAtPosition(400, 60, 42, 0, "scroll_up", R.drawable.ic_mouse_scroll_up, null);
        icm.addKeyboardToggleButtonAtPosition(500, 60, 42);
        icm.addJoystickAtPosition(120, 250, 126, true);
        icm.addJoystickAtPosition(600, 250, 126, false);
        // The configuration is read before cleanup runs and before the container is removed.
        List<InputConfiguration> saved = icm.getCurrentConfiguration();
        icm.cleanup();
        ((FrameLayout) editor.getParent()).removeView(editor);
        SchemeManager schemes = SchemeManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(schemes.addScheme(new CustomScheme("scheme_t", "测试方案", saved)));
        // addScheme appends, so the last index selects the new scheme.
        schemes.setCurrentSchemeIndex(schemes.getSchemeCount() - 1);
        // The reloaded scheme must reproduce this JSON exactly.
        String savedJson = schemes.getCurrentScheme().toJson().toString();
        step("finish 1001");

        // After restartProcess and a new start, SchemeManager's current scheme must serialize to
        // the same JSON. Element 1, the combo, must still hold comboModifierKeys as a List.
        restartProcess();
        startGame(InputControlManager.MODE_CUSTOM);
        CustomScheme loaded = SchemeManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentScheme();
        assertEquals(savedJson, loaded.toJson().toString());
        assertTrue(loaded.getElements().get(1).getProperty("comboModifierKeys") instanceof List);

        assertEquals("stream <- key 68 down mod=0\nstream <- key 68 up mod=0\n",
                tap(control(ButtonElementWrapper.class, b -> b.getEventType() == ButtonElementWrapper.ButtonEventType.KEYBOARD_SINGLE)));
        // The combo presses its keys in order and releases them in reverse: 162 down, 67 down, 67
        // up, 162 up.
        assertEquals("stream <- key 162 down mod=0\nstream <- key 67 down mod=0\nstream <- key 67 up mod=0\nstream <- key 162 up mod=0\n",
                tap(control(ButtonElementWrapper.class, b -> b.getEventType() == ButtonElementWrapper.ButtonEventType.KEYBOARD_COMBO)));
        assertEquals("stream <- mouseDown 3\nstream <- mouseUp 3\n",
                tap(control(ButtonElementWrapper.class, b -> b.getEventType() == ButtonElementWrapper.ButtonEventType.MOUSE_BUTTON)));
        assertHas(tap(control(ButtonElementWrapper.class, b -> b.getEventType() == ButtonElementWrapper.ButtonEventType.MOUSE_SCROLL)),
                "stream <- mouseScroll 1");

        // The labelled joystick is picked by its showDirectionLabels flag, among those whose
        // virtual joystick has a parent.
        View wasd = control(JoystickElementWrapper.class, j -> j.getVirtualJoystick().getParent() != null
                && j.getConfiguration().getProperty("showDirectionLabels").equals(true));
        // Pressing the stick sends nothing until it moves.
        assertEquals("", press(wasd, "down", 0));
        // 5 px below the top at the horizontal centre is an upward push, which sends key 87 down.
        // host.touch plus settle is used because the point is a float taken from the view's
        // bounds; output() then collects what was sent.
        host.touch("move", wasd.getLeft() + wasd.getWidth() / 2f, wasd.getTop() + 5, 0);
        host.settle();
        assertHas(output(), "stream <- key 87 down");
        assertHas(press(wasd, "up", 0), "stream <- key 87 up");
        View stick = control(JoystickElementWrapper.class, j -> j.getConfiguration().getProperty("showDirectionLabels").equals(false));
        press(stick, "down", 0);
        // Moving to 2 px inside the right edge gives full x deflection, ls=32767,0; release
        // returns it to 0,0.
        host.touch("move", stick.getRight() - 2, stick.getTop() + stick.getHeight() / 2f, 0);
        host.settle();
        assertHas(output(), "ls=32767,0");
        assertHas(press(stick, "up", 0), "ls=0,0");
        // The toggle sends nothing to the stream but shows the on-screen keyboard, checked through
        // key 29.
        assertEquals("", tap(control(ButtonElementWrapper.class, b -> b.getEventType() == ButtonElementWrapper.ButtonEventType.KEYBOARD_TOGGLE)));
        assertTrue(key(29).isShown());
    }

    @Test
    public void gamepadModeSendsTheWholeControllerState() {
        startGame(InputControlManager.MODE_GAMEPAD);
        // The two face buttons are told apart by their flags, 0x1000 and 0x2000.
        View a = control(GamepadButtonElementWrapper.class, b -> b.getButtonFlag() == 0x1000);
        View b = control(GamepadButtonElementWrapper.class, g -> g.getButtonFlag() == 0x2000);
        // Each change sends the whole controller state in one line, starting from all zeros.
        assertEquals("stream <- controller buttons=0x1000 lt=0 rt=0 ls=0,0 rs=0,0\n", press(a, "down", 0));
        // A second finger (index 1) on the other button while the first holds ORs the flags:
        // 0x1000 | 0x2000 = 0x3000.
        assertHas(press(b, "down", 1), "buttons=0x3000");
        assertHas(press(b, "up", 1), "buttons=0x1000");
        assertHas(press(a, "up", 0), "buttons=0x0000");
        // The left trigger is the non-button control with the LT icon; pressed it reads 255,
        // released 0.
        View lt = control(GamepadButtonElementWrapper.class, g -> !g.isButtonControl() && g.getNormalIconResId() == R.drawable.gamepad_trigger_lt);
        assertHas(press(lt, "down", 0), "lt=255");
        assertHas(press(lt, "up", 0), "lt=0");
        // The d-pad is the view whose class is exactly ImageView, so subclasses are not matched. A
        // touch 4 px below its top sets flag 0x0001.
        View dpad = find(android.widget.ImageView.class, v -> v.getClass() == android.widget.ImageView.class);
        host.touch("down", dpad.getLeft() + dpad.getWidth() / 2f, dpad.getTop() + 4, 0);
        host.settle();
        assertHas(output(), "buttons=0x0001");
        assertHas(press(dpad, "up", 0), "buttons=0x0000");
        View stick = control(GamepadJoystickElementWrapper.class, s -> true);
        press(stick, "down", 0);
        host.touch("move", stick.getLeft() + stick.getWidth() / 2f, stick.getTop(), 0);
        host.settle();
        // Pulling the stick to its top edge reads as positive y: ls=0,32767.
        assertHas(output(), "ls=0,32767");
        assertHas(press(stick, "up", 0), "ls=0,0");
    }

    @Test
    public void aPinchOnEmptySpaceZoomsTheStreamAndADoubleTapResetsIt() {
        startGame(InputControlManager.MODE_GAMEPAD);
        View stream = host.top().findViewById(R.id.stream_view);
        // The fingers go from 350 and 450 out to 250 and 550, and finger 0 stays down at 250.
        pinch(100, 300);
        // the finger left pans from where it is
        step("touch move 280 200");
        // Finger 0 moved from 250 to 280, so the stream pans by 30 in x and 0 in y.
        assertEquals(30f, stream.getTranslationX(), 0f);
        assertEquals(0f, stream.getTranslationY(), 0f);
        step("touch up 280 200");
        // The span tripled; the test asks only that the scale passed 1.5.
        assertTrue(stream.getScaleX() > 1.5f);
        step("idle 500");
        doubleTap(400, 300);
        assertEquals(1f, stream.getScaleX(), 0f);
        // After the zoom gestures, a gamepad button still sends its state.
        assertHas(press(control(GamepadButtonElementWrapper.class, b -> b.getButtonFlag() == 0x1000), "down", 0), "buttons=0x1000");
    }

    @Test
    public void inTouchModeTheZoomedStreamPansToItsEdgesAndNoFurther() {
        startGame(InputControlManager.MODE_TOUCH);
        View stream = host.top().findViewById(R.id.stream_view);
        // After pinch(200, 600) finger 0 is still down at 100 (400 - 300), where it lifts next.
        pinch(200, 600);
        step("touch up 100 200");
        step("idle 500");
        // Dragging 600 px right cannot uncover blank space: translationX stops at 0.
        drag(100, 700);
        assertEquals("no blank left of the stream", 0f, stream.getTranslationX(), 0f);
        drag(700, 100);
        drag(700, 100);
        // In touch mode the lower bound is -(scale - 1) × width. With scale 2 and width 800 that
        // is -800, against -400 in the gamepad-mode test. Two leftward drags make sure the bound
        // is reached.
        assertEquals("its right edge in view", -(stream.getScaleX() - 1) * stream.getWidth(), stream.getTranslationX(), 0.5f);
        // Shrinking the zoom must pull translationX back to the new, smaller bound.
        pinch(600, 300);
        // Finger 0 ended the pinch at 400 - 300 / 2 = 250.
        step("touch up 250 200");
        assertTrue(stream.getScaleX() > 1.05f);
        assertEquals(-(stream.getScaleX() - 1) * stream.getWidth(), stream.getTranslationX(), 0.5f);
    }

    @Test
    public void aPinchThatShrinksTheZoomKeepsTheStreamWithinItsEdges() {
        startGame(InputControlManager.MODE_GAMEPAD);
        View stream = host.top().findViewById(R.id.stream_view);
        pinch(100, 300);
        step("touch up 250 200");
        step("idle 500");
        drag(550, 150);
        // In gamepad mode the bound is half as far, -(scale - 1) × width / 2, and the 400 px
        // leftward drag reaches it.
        assertEquals(-(stream.getScaleX() - 1) * stream.getWidth() / 2, stream.getTranslationX(), 0.5f);
        pinch(300, 220);
        // After pinch(300, 220) finger 0 is at 400 - 110 = 290.
        step("touch up 290 200");
        assertTrue(stream.getScaleX() > 1.05f);
        assertEquals(-(stream.getScaleX() - 1) * stream.getWidth() / 2, stream.getTranslationX(), 0.5f);
    }

    @Test
    public void afterAPinchTheFingerLeftDownPansFromWhereItIs() {
        startGame(InputControlManager.MODE_TOUCH);
        View stream = host.top().findViewById(R.id.stream_view);
        pinch(200, 600);
        step("touch up 100 200");
        step("idle 500");
        // The double tap resets the scale to 1 before the second pinch.
        doubleTap(700, 300);
        assertEquals(1f, stream.getScaleX(), 0f);
        pinch(200, 600);
        // Finger 0 ended the second pinch at 100. Moving it 10 px right must leave translationX at
        // 0, the touch-mode bound.
        step("touch move 110 200");
        assertEquals(0f, stream.getTranslationX(), 0f);
    }

    @Test
    public void aSchemeLoadReplacedBeforeLayoutAddsNoControls() {
        startGame(InputControlManager.MODE_MOUSE);
        FrameLayout controls = new FrameLayout(host.top());
        ((FrameLayout) host.top().findViewById(R.id.overlay_container)).addView(controls);
        step("idle 50");
        InputControlManager icm = new InputControlManager(host.top(), controls, new GamePadInputBridge(null));
        // Both loads run before any idle lets layout happen, and the second replaces the first.
        // After the idle, no joystick from the custom load may be on screen.
        icm.loadControlsForMode(InputControlManager.MODE_CUSTOM);
        icm.loadControlsForMode(InputControlManager.MODE_MOUSE);
        step("idle 50");
        assertFalse("the replaced custom load added its joystick", onScreen(VirtualJoystickView.class, j -> true));
    }

    @Test
    public void theOnScreenKeyboardSendsTranslatedKeysDownAndUp() {
        startGame(InputControlManager.MODE_MOUSE);
        // The keyboard icon shows the on-screen keyboard.
        tap(iconButton(R.drawable.ic_keyboard));
        // Key code 29 goes out as 65, one line per press and one per release.
        assertEquals("stream <- key 65 down mod=0\n", press(key(29), "down", 0));
        assertEquals("stream <- key 65 up mod=0\n", press(key(29), "up", 0));
        // Key 59 is held by finger 0 while finger 1 presses key 54; both go out, as 160 and 90.
        assertHas(press(key(59), "down", 0), "key 160 down");
        assertHas(press(key(54), "down", 1), "key 90 down");
        press(key(54), "up", 1);
        assertHas(press(key(59), "up", 0), "key 160 up");
        // A tap on 115 sends key 20 down and up and leaves the keyboard caps-locked.
        assertEquals("stream <- key 20 down mod=0\nstream <- key 20 up mod=0\n", tap(key(115)));
        assertTrue(find(VirtualKeyboard.class, k -> true).isCapsLocked());
        // A tap on -1 starts collecting, and the keys tapped after it send nothing yet.
        assertEquals("", tap(key(-1)) + tap(key(113)) + tap(key(31)));
        // The second tap on -1 sends the collected 113 and 31 as a combo: 162 down, 67 down, 67
        // up, 162 up.
        assertEquals("stream <- key 162 down mod=0\nstream <- key 67 down mod=0\nstream <- key 67 up mod=0\nstream <- key 162 up mod=0\n",
                tap(key(-1)));
        VirtualKeyboard keyboard = find(VirtualKeyboard.class, k -> true);
        // Key -3 hides the keyboard.
        tap(key(-3));
        assertFalse(keyboard.isVisible());
    }

    @Test
    public void theComboKeyAndTheKeysItCollectsReportNoKeyUp() {
        startGame(InputControlManager.MODE_MOUSE);
        tap(iconButton(R.drawable.ic_keyboard));
        List<String> heard = new ArrayList<>();
        KeyboardKey.KeyboardKeyListener listener = new KeyboardKey.KeyboardKeyListener() {
            @Override
            public void onKeyDown(int keyCode, char keyChar) {
                heard.add("down " + keyCode);
            }

            @Override
            public void onKeyUp(int keyCode) {
                heard.add("up " + keyCode);
            }
        };
        // The same listener goes on the combo key, a collected key and a plain key; only the plain
        // key, 29, reports down and up.
        for (int code : new int[]{-1, 31, 29}) key(code).setKeyListener(listener);
        tap(key(-1));
        tap(key(31));
        tap(key(-1));
        tap(key(29));
        assertEquals(Arrays.asList("down 29", "up 29"), heard);
    }

    @Test
    public void aKeysOpacityFadesItsBackground() {
        startGame(InputControlManager.MODE_MOUSE);
        tap(iconButton(R.drawable.ic_keyboard));
        KeyboardKey a = key(29);
        // 50 is half of full alpha: 255 × 0.5 = 127.5, checked as 127 within 1.
        a.setOpacity(50);
        Bitmap drawn = Bitmap.createBitmap(a.getWidth(), a.getHeight(), Bitmap.Config.ARGB_8888);
        a.draw(new Canvas(drawn));
        // The pixel at x 4, mid-height, samples the background near the left edge.
        assertEquals(127, Color.alpha(drawn.getPixel(4, a.getHeight() / 2)), 1);
    }
}
