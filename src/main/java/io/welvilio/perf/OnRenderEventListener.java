package io.welvilio.perf;

/**
 * Told by FrameTracker when a frame finishes decoding and rendering; both durations are in
 * microseconds from the frame's decode start.
 */
public interface OnRenderEventListener {
    void onDecodeEnd(long decodeUs);

    void onRenderEnd(long renderUs);
}
