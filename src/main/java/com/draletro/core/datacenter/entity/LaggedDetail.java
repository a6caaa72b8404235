/*
 * Value record of one lag event: when it happened, its level, how long it lasted in milliseconds
 * and how many frames it affected.
 */
package com.draletro.core.datacenter.entity;

public class LaggedDetail {
    public int mDurationMs;
    public int mLaggedFrame;
    public int mLevel;
    public long mTimeStamp;

    public LaggedDetail(long timeStamp, int level, int durationMs, int laggedFrame) {
        this.mTimeStamp = timeStamp;
        this.mLevel = level;
        this.mDurationMs = durationMs;
        this.mLaggedFrame = laggedFrame;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints only the timestamp and level, so durationMs and laggedFrame do not appear in
        // logs.
        sb.append("<TS=").append(this.mTimeStamp).append(", Level=").append(this.mLevel).append(">");
        return sb.toString();
    }
}
