package com.limelight.lightstream.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

// Robolectric makes System.loadLibrary a no-op only inside Android's classes; app classes load for real.
@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

    // The JDK's own libprefs.so, on the library path, stands for the 4K build; no "prefs16k" exists.
    @Test
    public void aMissing16kLibraryFallsBackToThe4kOneAndAMissing4kOneReachesTheCaller() throws Exception {
        assertFalse(maps().contains("/libprefs.so"));
        NativeLibLoader.loadAlignedLibrary("prefs16k", "prefs");
        assertTrue(maps().contains("/libprefs.so"));

        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadAlignedLibrary("prefs16k", "prefs4k"));
    }

    private static String maps() throws Exception {
        return new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
    }
}
