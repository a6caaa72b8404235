/*
 * Feeds FrameTracker one frame that is only received and one that is received, decoded and
 * rendered. It checks the durations passed to the render listener and the CSV file that release
 * writes under the external cache's track folder. ENABLE is set and the context is given before
 * the singleton is initialised.
 */
package io.welvilio.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.welvilio.VRtcContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameTrackerTest {

    @Test
    public void aSkippedAndARenderedFrameAreDumpedAsCsvRows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VRtcContext.setContext(app);
        FrameTracker.ENABLE = true;
        FrameTracker tracker = FrameTracker.getInstance();
        List<Long> told = new ArrayList<>();
        tracker.setOnRenderEventListener(new OnRenderEventListener() {
            @Override
            public void onDecodeEnd(long decodeUs) {
                told.add(decodeUs);
            }

            @Override
            public void onRenderEnd(long renderUs) {
                told.add(renderUs);
            }
        });
        tracker.init();
        tracker.onFrameRev(1_000_000, 5_000_000);
        tracker.onFrameRev(1_016_000, 5_016_000);
        tracker.onStartDecode(1_016_000, 5_020_000);
        // Decode takes 5_028_500 - 5_020_000 = 8_500 and render is timed from decode start,
        // 5_040_000 - 5_020_000 = 20_000, which are the two values the listener must hear.
        tracker.onFinishDecode(1_016_000, 5_028_500);
        tracker.onFinishRender(1_016_000, 5_040_000);
        tracker.logOpenGlTrackInfo(1_016_000);
        tracker.release();
        // The dump runs on a thread named dump_track_info, so the test joins it for up to five
        // seconds before reading the file.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("dump_track_info")) thread.join(5000);
        }

        assertEquals(Arrays.asList(8_500L, 20_000L), told);
        File[] files = new File(app.getExternalCacheDir(), "track").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".csv"));
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("Render,Time,PTS,Received,DequeueBuffer,"));
        // Microsecond inputs appear in milliseconds: the undecoded frame is a Drop row with PTS
        // 1000, received at 5000, and eight NA columns.
        assertTrue(lines.get(1), lines.get(1).matches("Drop,[-T:.0-9]+,1000,5000(,NA){8},"));
        // Each stage shows its time and the milliseconds since receipt: 5020 - 5016 = 4, 5028 -
        // 5016 = 12, 5040 - 5016 = 24.
        assertTrue(lines.get(2), lines.get(2).matches("Render,[-T:.0-9]+,1016,5016,NA,5020/4,5028/12(,NA){4},5040/24,"));
    }
}
