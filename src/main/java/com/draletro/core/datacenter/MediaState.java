package com.draletro.core.datacenter;

/** 会话的 MediaState；本应用尚未写入其中任何状态，reset 无可清除。 */
public class MediaState {
    public void reset() {
    }
}
