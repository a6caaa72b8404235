package com.draletro.core.datacenter;

/** 会话的 LinkState；本应用尚未写入其中任何状态，reset 无可清除。 */
public class LinkState {
    public void reset() {
    }
}
