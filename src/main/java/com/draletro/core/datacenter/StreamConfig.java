package com.draletro.core.datacenter;

/** 串流画面的分辨率（像素） */
public class StreamConfig {
    public int width;
    public int height;
}
