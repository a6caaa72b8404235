package com.lorbeto.fufuhub.host;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs each test on the app as the start command runs it, with the host's output captured. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected AppHost host;

    @Before
    public void launchApp() {
        host = new AppHost(new PrintStream(printed, true, StandardCharsets.UTF_8)).launch();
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
