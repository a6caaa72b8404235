/*
 * Checks that AudioConfig's audio mode sets its codec channel count and frame size, which are read
 * from private fields by reflection, and that an unsupported mode is refused without touching the
 * built config.
 */
package com.draletro.core.datacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.lang.reflect.Field;

public class AudioConfigTest {

    @Test
    public void eachAudioModeSetsItsCodecChannelsAndFrameSizeAndAnotherModeThrows() throws Exception {
        AudioConfig.Builder builder = new AudioConfig.Builder().audioMode(1).bitrate(128000);
        AudioConfig config = builder.build();
        assertEquals("1 6 252", codec(config));
        // Setting the mode on the builder after build() still changes the config that was already
        // built, so the config now reads as mode 0.
        builder.audioMode(0);
        assertEquals("0 2 3", codec(config));

        // Mode 2 throws and leaves the mode 0 values and the bitrate as they were.
        assertThrows(IllegalArgumentException.class, () -> builder.audioMode(2));
        assertEquals("0 2 3", codec(config));
        assertEquals(128000, config.getBitrate());
    }

    private static String codec(AudioConfig config) throws Exception {
        // Joins mode, channels and frame size with spaces so one assertEquals checks all three, as
        // in "1 6 252".
        return config.getAudioMode() + " " + field(config, "codecChannels") + " " + field(config, "codecFrameSize");
    }

    private static Object field(AudioConfig config, String name) throws Exception {
        Field field = AudioConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(config);
    }
}
