/*
 * Collects per-frame timestamps for a video pipeline, keyed by presentation time in microseconds,
 * and reports each frame's stage latencies. onFrameRev creates a TrackerInfo in mFrameBuffer and
 * queues its pts in mQueue. The later on* callbacks fill stage fields on that same entry only
 * while it is still present. logOpenGlTrackInfo drains older queued frames, reports the given
 * frame and removes them, passing each one to TrackInfoDumper as a CSV row or text line and
 * optionally to logcat. init must run before any callback, because the map and the queue are
 * created there.
 */
package io.welvilio.perf;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class FrameTracker {

    /**
     * Global switch for reporting; when false, logOpenGlTrackInfo still removes entries but writes
     * nothing to the dumper or logcat.
     */
    public static boolean ENABLE = false;
    /**
     * Also sends each report line to logcat, but is consulted only while ENABLE is true.
     */
    public static boolean logcat_enable = false;

    /**
     * Replaces the map, queue and dumper, so a second call discards tracked frames and starts
     * another dumper with its own thread and file.
     */
    public void init() {
        mFrameBuffer = new ConcurrentHashMap<>();
        // Holds at most 100 pending pts values; offer on a full queue returns false, and that
        // frame is then never reached by the queue-draining loop.
        mQueue = new LinkedBlockingQueue<>(100);
        mTrackInfoDumper = new TrackInfoDumper();
        mTrackInfoDumper.init(mDumpType);
    }

    /**
     * Closes the dump file through the dumper's thread; the map and queue are left unchanged.
     */
    public void release() {
        if (mTrackInfoDumper != null) {
            mTrackInfoDumper.release();
        }
    }

    public static FrameTracker sInstance = null;

    /**
     * Creates the single instance lazily, rechecking under the class lock so that concurrent first
     * calls build only one object.
     */
    public static FrameTracker getInstance() {
        if (sInstance == null) {
            synchronized (FrameTracker.class) {
                if (sInstance == null) {
                    sInstance = new FrameTracker();
                }
            }
        }
        return sInstance;
    }


    private FrameTracker() {

    }

    /**
     * A ConcurrentHashMap, so lookups, inserts and removals from several threads need no outer
     * lock.
     */
    private volatile ConcurrentHashMap<Long, TrackerInfo> mFrameBuffer;
    /**
     * Arrival order of pts values, used by logOpenGlTrackInfo to find frames older than the one
     * being reported.
     */
    private LinkedBlockingQueue<Long> mQueue;
    private TrackInfoDumper mTrackInfoDumper;
    /**
     * Chooses between CSV rows built from the TrackerInfo itself and preformatted text lines;
     * fixed to CSV here.
     */
    private int mDumpType = TrackInfoDumper.DATA_CSV_TYPE;


    /**
     * Each stage field stays 0 until its callback runs, and the reports read 0 as "not reached".
     */
    public static class TrackerInfo {
        public final long ptsUs;
        public long revUs;
        public long dequeueUs;
        public long startDecodeUs;
        public long finishDecodeUs;
        public long pacingReleaseUs;
        public long releaseOutputUs;
        public long textureFrameUs;
        public long startRenderUs;
        public long finishRenderUs;

        public TrackerInfo(long ptsUs) {
            this.ptsUs = ptsUs;
        }

        @Override
        public String toString() {
            return "TrackerInfo{" +
                    "ptsUs=" + ptsUs +
                    ", revUs=" + revUs +
                    ", dequeueUs=" + dequeueUs +
                    ", startDecodeUs=" + startDecodeUs +
                    ", finishDecodeUs=" + finishDecodeUs +
                    ", releaseOutputUs=" + releaseOutputUs +
                    ", textureFrameUs=" + textureFrameUs +
                    ", startRenderUs=" + startRenderUs +
                    ", finishRenderUs=" + finishRenderUs +
                    '}';
        }

        /**
         * Stage times are in milliseconds relative to revUs with integer division, e.g. revUs
         * 1,000,000 and startDecodeUs 1,004,500 give startDecodeMs=4.
         */
        public String toOpenGlTrackMs() {
            StringBuilder builder = new StringBuilder();
            builder.append("ptsMs=").append(ptsUs / 1000);
            builder.append(", ReceiveMs=").append(revUs / 1000);
            // Unlike the later stages, dequeue and start-decode have no zero check, so an unset
            // one prints as -revUs/1000.
            builder.append(", dequeueMs=").append((dequeueUs - revUs) / 1000);
            builder.append(", startDecodeMs=").append((startDecodeUs - revUs) / 1000);
            if (finishDecodeUs == 0) {
                builder.append(", finishDecodeMs=").append("NA");
            } else {
                builder.append(", finishDecodeMs=").append((finishDecodeUs - revUs) / 1000);
            }

            if (pacingReleaseUs == 0) {
                builder.append(", pacingReleaseMs=").append("NA");
            } else {
                // Two values: milliseconds since receive, then the absolute timestamp in
                // milliseconds.
                builder.append(", pacingReleaseMs=").append((pacingReleaseUs - revUs) / 1000).append("/").append((pacingReleaseUs) / 1000);
            }

            if (releaseOutputUs == 0) {
                builder.append(", releaseOutputMs=").append("NA");
            } else {
                builder.append(", releaseOutputMs=").append((releaseOutputUs - revUs) / 1000).append("/").append((releaseOutputUs) / 1000);
            }


            if (textureFrameUs == 0) {
                builder.append(", textureFrameMs=").append("NA");
            } else {
                // The second value is the gap from releaseOutput, e.g. 2,300 us after release
                // prints 2.
                builder.append(", textureFrameMs=").append((textureFrameUs - revUs) / 1000).append("/").append((textureFrameUs - releaseOutputUs) / 1000);
            }

            if (startRenderUs == 0) {
                builder.append(", startRenderMs=").append("NA");
            } else {
                // Three values: time since receive, the gap from the texture frame in fractional
                // milliseconds (2,500 us gives 2.5), and the absolute time.
                builder.append(", startRenderMs=").append((startRenderUs - revUs) / 1000).append("/").append((startRenderUs - textureFrameUs) / 1000f).append("/").append(startRenderUs / 1000);
            }

            if (finishRenderUs == 0) {
                builder.append(", finishRenderMs=").append("NA");
            } else {
                builder.append(", finishRenderMs=").append((finishRenderUs - revUs) / 1000);
            }
            return builder.toString();
        }
    }

    /**
     * A later frame with the same pts replaces the earlier record and queues the pts a second
     * time.
     */
    public void onFrameRev(long ptsUs, long revUs) {
        TrackerInfo info = new TrackerInfo(ptsUs);
        info.revUs = revUs;
        mFrameBuffer.put(ptsUs, info);
        mQueue.offer(ptsUs);
    }

    public void onCodecDeque(long ptsUs, long outputUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.dequeueUs = outputUs;
        }
    }

    public void onStartDecode(long ptsUs, long decodeUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.startDecodeUs = decodeUs;
        }
    }

    /**
     * Passes the decode duration, finishDecodeUs minus startDecodeUs, to the listener; if start
     * was never recorded, this equals the raw finish time.
     */
    public void onFinishDecode(long ptsUs, long decodeUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.finishDecodeUs = decodeUs;
            if (mRenderEventListener != null) {
                mRenderEventListener.onDecodeEnd(info.finishDecodeUs - info.startDecodeUs);
            }
        }
    }

    public void onPacingRelease(long ptsUs, long releaseUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.pacingReleaseUs = releaseUs;
        }
    }

    /**
     * A releaseUs of 0 is logged as a drop and still stored, so the field later reads as NA.
     */
    public void onReleaseOutput(long ptsUs, long releaseUs) {
        if (releaseUs == 0) {
            Log.d("OpenGLFrameMs", "ReleaseOutput Drop=" + ptsUs / 1000);
        }
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.releaseOutputUs = releaseUs;
        }
    }

    public void onTextureFrame(long ptsUs, long textureUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.textureFrameUs = textureUs;
        }
        // Updated even when the frame is no longer tracked, so lastPtsUs always reflects the
        // latest texture callback.
        mLastPts = ptsUs;
    }

    public void onStartRender(long ptsUs, long renderUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.startRenderUs = renderUs;
        }
    }

    public void onFinishRender(long ptsUs, long renderUs) {
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            info.finishRenderUs = renderUs;
            if (mRenderEventListener != null) {
                // The value passed spans from decode start to render finish, not only the render
                // stage.
                mRenderEventListener.onRenderEnd(info.finishRenderUs - info.startDecodeUs);
            }
        }
    }

    private OnRenderEventListener mRenderEventListener;

    public void setOnRenderEventListener(OnRenderEventListener listener) {
        this.mRenderEventListener = listener;
    }

    private long mLastPts;

    public long lastPtsUs() {
        return mLastPts;
    }

    /**
     * Reports the frame with the given pts and every queued frame before it, then removes them
     * from tracking; draining stops at the first queued pts that is not below ptsUs.
     */
    public void logOpenGlTrackInfo(long ptsUs) {
        // Older frames still queued were never rendered; log them with a '#' prefix.
        Long key = null;
        while ((key = mQueue.poll()) != null) {
            // The key that stops the loop has already been polled, so it leaves the queue without
            // being reported here.
            if (key >= ptsUs) break;
            TrackerInfo info = mFrameBuffer.get(key);
            if (info != null) {
                if (ENABLE) {
                    String msg = "#" + info.toOpenGlTrackMs();
                    if (TrackInfoDumper.DATA_CSV_TYPE == mDumpType) {
                        mTrackInfoDumper.write(info);
                    } else {
                        mTrackInfoDumper.write(msg);
                    }
                    if (logcat_enable) {
                        Log.d("OpenGLFrameMs", msg);
                    }
                }
                // Removal happens whether or not reporting is enabled.
                mFrameBuffer.remove(key);
            }
        }
        TrackerInfo info = mFrameBuffer.get(ptsUs);
        if (info != null) {
            if (ENABLE) {
                String msg = info.toOpenGlTrackMs();
                if (TrackInfoDumper.DATA_CSV_TYPE == mDumpType) {
                    mTrackInfoDumper.write(info);
                } else {
                    mTrackInfoDumper.write(msg);
                }
                if (logcat_enable) {
                    Log.d("OpenGLFrameMs", msg);
                }
            }
        }
        // Also runs when the frame was not found, where it has no effect.
        mFrameBuffer.remove(ptsUs);

        // Once more than 32 records remain, every entry with a pts below the current one is
        // discarded unreported; this clears frames the queue never held.
        if (mFrameBuffer.size() > 32) {
            Iterator<Map.Entry<Long, TrackerInfo>> iterator = mFrameBuffer.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, TrackerInfo> entry = iterator.next();
                if (entry.getKey() < ptsUs) {
                    iterator.remove();
                }
            }
            Log.d("FrameBuffer", "FrameBuffer.size" + mFrameBuffer.size());
        }
    }

}
