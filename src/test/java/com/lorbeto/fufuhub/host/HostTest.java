package com.lorbeto.fufuhub.host;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.telvatra.virtualtouch.input.manager.GamepadSchemeManager;
import com.telvatra.virtualtouch.input.manager.InputModeManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;
import com.telvatra.virtualtouch.utils.AppPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

/** Runs each test on the app as the start command runs it, with the host's output captured. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected AppHost host;

    @Before
    public void launchApp() throws Exception {
        restartProcess();
        host = new AppHost(new PrintStream(printed, true, StandardCharsets.UTF_8)).launch();
    }

    /** Drops the app's process-wide singletons, as a new process would start without them. */
    protected static void restartProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{SchemeManager.class, GamepadSchemeManager.class, InputModeManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts a desktop session with the given control mode saved (InputControlManager.MODE_*), past the first-run guide. */
    protected void startGame(int controlMode) {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setOperationMode(true, controlMode);
        prefs.setFirstLaunchCompleted();
        step("call com.lorbeto.fufuhub/native startGame {\"resourceJson\":\"{}\",\"extraconnectJson\":\"{\\\"zone_name\\\":\\\"华东\\\",\\\"duration\\\":600,\\\"remain_time\\\":90}\"}");
        step("idle 100");
        output();
    }

    /** The first view of that type in the touched window that matches. */
    protected <T extends View> T find(Class<T> type, Predicate<T> match) {
        T found = find(host.window(), type, match);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " on screen");
        return found;
    }

    protected <T extends View> boolean onScreen(Class<T> type, Predicate<T> match) {
        return find(host.window(), type, match) != null;
    }

    private static <T extends View> T find(View v, Class<T> type, Predicate<T> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v) && match.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger goes down (or up) at the centre of a view; returns what the host printed. */
    protected String press(View v, String action, int pointer) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        host.touch(action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, pointer);
        host.settle();
        return output();
    }

    protected String tap(View v) {
        return press(v, "down", 0) + press(v, "up", 0);
    }

    /** What the host printed since the last call. */
    protected String output() {
        String s = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return s;
    }

    protected String step(String line) {
        host.step(line);
        return output();
    }

    protected static void assertHas(String output, String expected) {
        assertTrue("expected <" + expected + "> in:\n" + output, output.contains(expected));
    }
}
