package com.lorbeto.fufuhub.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The start command: runs the app under Robolectric and plays a script read from the file named by
 * the "script" property, or from stdin when it is "-" or unset. See the README for the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "-");
        try (BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            new AppHost(System.out).launch().run(in);
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
