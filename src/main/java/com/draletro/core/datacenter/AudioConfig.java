/*
 * Holds the audio stream settings, which are filled in through the nested Builder. The builder
 * writes straight into one private instance, and build returns that same object, so any builder
 * call made after build still changes the config already returned. Picking an audio mode also sets
 * the codec channel count and the codec frame size as a pair. Getters expose the mode, channel
 * count, bitrate, frame size and sample channel count.
 */
package com.draletro.core.datacenter;

public class AudioConfig {
    private boolean enabled;
    private int audioMode; // 声道模式，0：双声道 1：5.1声道
    private boolean stereo = true;
    private int channels;
    private int bitrate;
    private boolean mute;
    /**
     * Stays 1024 unless frameSize is called on the builder.
     */
    private int frameSize = 1024;
    private int sampleChannels = 2;
    /**
     * This field and codecFrameSize are always written together by audioMode, and their defaults
     * are the mode 0 pair.
     */
    private int codecChannels = 2; // Codec客户端配置的声道数量
    private int codecFrameSize = 3; // Codec客户端配置的帧大小

    public int getAudioMode() {
        return audioMode;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getSampleChannels() {
        return sampleChannels;
    }

    private int sampleRateIndex = 0; // codec客户端配置的采样率索引

    /**
     * Private, so instances can only be created through Builder.
     */
    private AudioConfig() {}

    public static class Builder {

        private AudioConfig config;

        public Builder() {
            config = new AudioConfig();
        }

        public Builder sampleRateIndex(int sampleRateIndex) {
            config.sampleRateIndex = sampleRateIndex;
            return this;
        }

        public Builder enabled(boolean enabled) {
            config.enabled = enabled;
            return this;
        }

        /**
         * Returns the instance the builder has been filling, with no copy and no check that
         * audioMode was ever called.
         */
        public AudioConfig build() {

            return config;
        }

        /**
         * Mode 0 gives 2 codec channels and frame size 3, and mode 1 gives 6 and 252. Any other
         * value throws before anything is written, so audioMode(2) leaves the config unchanged.
         */
        public Builder audioMode(int audioMode) {
            if (audioMode == 0) {
                config.codecChannels = 2;
                config.codecFrameSize = 3;
            } else if (audioMode == 1) {
                config.codecChannels = 6;
                config.codecFrameSize = 252;
            } else {
                throw new IllegalArgumentException("Invalid audio configuration");
            }
            config.audioMode = audioMode;
            return this;
        }

        public Builder stereo(boolean stereo) {
            config.stereo = stereo;
            return this;
        }

        public Builder channels(int channels) {
            config.channels = channels;
            return this;
        }

        public Builder bitrate(int bitrate) {
            config.bitrate = bitrate;
            return this;
        }

        public Builder frameSize(int frameSize) {
            config.frameSize = frameSize;
            return this;
        }

        public Builder sampleChannels(int sampleChannels) {
            config.sampleChannels = sampleChannels;
            return this;
        }

    }
}
