/*
 * Writes frame timing reports to a file on a dedicated HandlerThread, keeping file I/O off the
 * callers' threads. init starts the thread and posts an open request; write posts either a text
 * line or a TrackerInfo to be formatted as a CSV row; release posts a close and stops the looper.
 * Every file operation runs in the single callback on that thread, in posting order, so fileWriter
 * is touched only there. Writes posted before the open has run queue up behind it, and writes
 * after release are ignored because the handler is cleared.
 */
package io.welvilio.perf;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import io.welvilio.VRtcContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TrackInfoDumper {
    /**
     * Values for init's dataType, carried as arg1 of the open request; any other value opens no
     * file.
     */
    public static final int DATA_LOG_TYPE = 1;
    public static final int DATA_CSV_TYPE = 2;

    /**
     * Non-null from init until release; write and release both check it.
     */
    private Handler mDumpHandler;

    // Messages: 1 = open file, 2 = write text line, 3 = close file, 4 = write CSV row
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // The file goes in a "track" folder under the app's external cache directory,
                    // reached through the shared context.
                    File cache = VRtcContext.getContext().getExternalCacheDir();
                    File dir = new File(cache + File.separator + "track");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The type chosen at init picks the file extension and header.
                    int type = msg.arg1;
                    if (DATA_LOG_TYPE == type) {
                        File file = new File(dir, getDate_forName(System.currentTimeMillis()) + ".log");
                        try {
                            Log.d("TrackInfoDumper", "DumpFile=" + file.getAbsolutePath());
                            // Opened without append mode, with the header flushed at once so it is
                            // on disk even if no rows follow.
                            fileWriter = new FileWriter(file);
                            fileWriter.append("FrameTrackInfo:").append("\n");
                            fileWriter.flush();
                        } catch (IOException e) {
                            // An I/O failure here or in the other cases is rethrown unchecked on
                            // the dump thread.
                            throw new RuntimeException(e);
                        }
                    } else if (DATA_CSV_TYPE == type) {
                        File file = new File(dir, getDate_forName(System.currentTimeMillis()) + ".csv");
                        try {
                            Log.d("TrackInfoDumper", "DumpFile=" + file.getAbsolutePath());
                            fileWriter = new FileWriter(file);
                            // Twelve column headers, matching the twelve values each CSV row
                            // writes.
                            fileWriter.append("Render,").append("Time,").append("PTS,").append("Received,").append("DequeueBuffer,").append("DecodeStart,").append("DecodeFinished,")
                                    .append("PacingReleased,").append("ReleaseOutput,").append("TextureFrame,").append("RenderStart,").append("RenderFinish")
                                    .append("\n");
                            fileWriter.flush();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                }
                case 2: {
                    String content = (String) msg.obj;
                    try {
                        if (fileWriter != null) {
                            // Each text line gets a local wall-clock timestamp, four spaces and
                            // the content, and is flushed at once; it is skipped when no file is
                            // open.
                            fileWriter.append(getDate(System.currentTimeMillis())).append("    ").append(content).append("\n");
                            fileWriter.flush();
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
                case 3: {
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // Cleared so write requests that still arrive are skipped instead of
                        // reaching a closed writer.
                        fileWriter = null;
                    }
                    break;
                }
                case 4: {
                    FrameTracker.TrackerInfo info = (FrameTracker.TrackerInfo) msg.obj;
                    try {
                        if (fileWriter != null) {
                            String formatedTime = getDate(System.currentTimeMillis());
                            StringBuilder builder = new StringBuilder();
                            // A frame counts as rendered only when finishRenderUs is set;
                            // otherwise the row is marked Drop.
                            if (info.finishRenderUs > 0) {
                                builder.append("Render,");
                            } else {
                                builder.append("Drop,");
                            }
                            builder.append(formatedTime).append(",");
                            builder.append(info.ptsUs / 1000).append(",");
                            builder.append(info.revUs / 1000).append(",");
                            // Stage cells hold "absolute ms/ms since receive", e.g. revUs
                            // 1,000,000 and dequeueUs 1,003,200 give 1003/3; a stage at 0 or below
                            // shows NA.
                            if (info.dequeueUs > 0) {
                                builder.append(info.dequeueUs / 1000).append("/").append((info.dequeueUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            if (info.startDecodeUs > 0) {
                                builder.append(info.startDecodeUs / 1000).append("/").append((info.startDecodeUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            if (info.finishDecodeUs > 0) {
                                builder.append(info.finishDecodeUs / 1000).append("/").append((info.finishDecodeUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            if (info.pacingReleaseUs > 0) {
                                // Pacing release is written as an absolute time only, with no
                                // offset from receive.
                                builder.append(info.pacingReleaseUs / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            if (info.releaseOutputUs > 0) {
                                builder.append(info.releaseOutputUs / 1000).append("/").append((info.releaseOutputUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            if (info.textureFrameUs > 0) {
                                builder.append(info.textureFrameUs / 1000).append("/").append((info.textureFrameUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            if (info.startRenderUs > 0) {
                                builder.append(info.startRenderUs / 1000).append("/").append((info.startRenderUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }

                            if (info.finishRenderUs > 0) {
                                builder.append(info.finishRenderUs / 1000).append("/").append((info.finishRenderUs - info.revUs) / 1000).append(",");
                            } else {
                                builder.append("NA").append(",");
                            }
                            builder.append("\n");
                            fileWriter.append(builder.toString());
                            fileWriter.flush();
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    break;
                }
            }
            return true;
        }
    };
    /**
     * Only read and written on the dump thread.
     */
    private FileWriter fileWriter;

    /**
     * Each call starts a new thread named dump_track_info and posts the open request as its first
     * message, so any later write is handled after the file exists.
     */
    public void init(int dataType) {
        HandlerThread dumpThread = new HandlerThread("dump_track_info");
        dumpThread.start();
        // Binding the callback to the new thread's looper makes every message run there, one at a
        // time.
        mDumpHandler = new Handler(dumpThread.getLooper(), mCallback);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = dataType;
        mDumpHandler.sendMessage(msg);
    }

    /**
     * Asynchronous; the line is timestamped when the dump thread handles it, not when this is
     * called.
     */
    public void write(String content) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = content;
        if (mDumpHandler != null) {
            mDumpHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the TrackerInfo object itself, so its fields are read only when the dump thread
     * formats the row.
     */
    public void write(FrameTracker.TrackerInfo info) {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.obj = info;
        if (mDumpHandler != null) {
            mDumpHandler.sendMessage(msg);
        }
    }

    /**
     * The close is posted before the looper is stopped, so it sits behind any pending writes.
     */
    public void release() {
        if (mDumpHandler != null) {
            mDumpHandler.sendEmptyMessage(3);
            // quitSafely still handles messages already queued, the close included, before the
            // thread ends; quit, used on older platforms, discards pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mDumpHandler.getLooper().quitSafely();
            } else {
                mDumpHandler.getLooper().quit();
            }
            // Later write calls see null and post nothing.
            mDumpHandler = null;
        }
    }

    /**
     * Timestamp in the default locale and time zone with milliseconds, a 'T' between the date and
     * the time.
     */
    private String getDate(long millTimeStamp) {
        Date date = new Date(millTimeStamp);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        return format.format(date);
    }

    /**
     * Same layout with underscores in place of colons, so file names hold no colons.
     */
    private String getDate_forName(long millTimeStamp) {
        Date date = new Date(millTimeStamp);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm_ss_SSS", Locale.getDefault());
        return format.format(date);
    }
}
