package com.draletro.play.binding.input.capture;

/** 输入抓取状态：释放后本机不再把输入发往串流，恢复后继续发送 */
public interface CaptureStateListener {
    void onCaptureReleased();

    void onCaptureResumed();
}
