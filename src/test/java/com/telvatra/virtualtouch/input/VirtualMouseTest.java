package com.telvatra.virtualtouch.input;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.lorbeto.fufuhub.host.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

public class VirtualMouseTest extends HostTest {
    private final List<String> heard = new ArrayList<>();
    private VirtualMouse mouse;
    private FrameLayout panel;

    /** The mouse in its own panel (the view its drag moves) on a blank screen, listeners recording. */
    private void showMouse() {
        // Frames wait for the clock, so a held drag's frame callback does not run without end.
        ShadowChoreographer.setPaused(true);
        step("start android.app.Activity");
        FrameLayout screen = new FrameLayout(host.top());
        panel = new FrameLayout(host.top());
        mouse = new VirtualMouse(host.top());
        panel.addView(mouse);
        screen.addView(panel, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        host.top().setContentView(screen);
        mouse.setOnMouseMoveListener((dx, dy) -> heard.add("move " + dx + " " + dy));
        mouse.setOnMouseButtonListener(new VirtualMouse.OnMouseButtonListener() {
            @Override public void onButtonDown(byte button) { heard.add("down " + button); }
            @Override public void onButtonUp(byte button) { heard.add("up " + button); }
        });
        mouse.setOnScrollListener(amount -> heard.add("scroll " + amount));
        mouse.setOnMinimizeListener(() -> heard.add("minimize"));
        step("idle 500"); // the clock starts near 0: a first tap earlier would count as a double tap
    }

    /** The window point at (x, y) of the mouse's 128 x 173 design grid. */
    private float[] at(float x, float y) {
        int[] at = new int[2];
        mouse.getLocationInWindow(at);
        return new float[]{at[0] + x * mouse.getWidth() / 128f, at[1] + y * mouse.getHeight() / 173f};
    }

    private void touch(String action, float[] p, float dx, float dy) {
        host.touch(action, p[0] + dx, p[1] + dy, 0);
    }

    /** Lets the clock run that long a frame (16 ms) at a time, so each frame and each due repeat runs. */
    private void idle(int ms) {
        for (int t = 0; t < ms; t += 16) step("idle 16");
    }

    private String heard() {
        String s = String.join(", ", heard);
        heard.clear();
        return s;
    }

    @Test
    public void draggingTheBodyMovesThePanelAndReportsTheFingersMovePerFrameTimesSensitivity() {
        showMouse();
        float[] body = at(64, 130);
        touch("down", body, 0, 0);
        touch("move", body, 10, 4);
        touch("move", body, 20, 8);
        idle(16);
        assertEquals("move 60.0 24.0", heard());
        touch("move", body, 20, 18);
        idle(16);
        assertEquals("move 0.0 30.0", heard());
        touch("up", body, 20, 18);
        idle(500);
        assertEquals(20, panel.getTranslationX(), 0.5f);
        assertEquals(18, panel.getTranslationY(), 0.5f);

        // Taken off the screen mid-drag: the move not yet reported is dropped with it.
        body = at(64, 130);
        touch("down", body, 0, 0);
        touch("move", body, 10, 0);
        panel.removeView(mouse);
        idle(100);
        assertEquals("", heard());
    }

    @Test
    public void buttonsScrollAndADoubleTapReachTheirListeners() {
        showMouse();
        for (float[] button : new float[][]{at(30, 50), at(64, 80), at(98, 50)}) {
            touch("down", button, 0, 0);
            touch("up", button, 0, 0);
        }
        assertEquals("down 1, up 1, down 2, up 2, down 3, up 3", heard());
        touch("down", at(64, 12), 0, 0);
        idle(400);
        touch("up", at(64, 12), 0, 0);
        touch("down", at(64, 42), 0, 0);
        touch("up", at(64, 42), 0, 0);
        idle(400);
        assertEquals("scroll 1, scroll 1, scroll 1, scroll -1", heard());
        float[] body = at(64, 130);
        touch("down", body, 0, 0);
        touch("up", body, 0, 0);
        touch("down", body, 0, 0);
        touch("up", body, 0, 0);
        idle(100);
        assertEquals("minimize", heard());
    }
}
