package com.draletro.core.gameFlow;

/** 游戏流程状态：串流页在串流期间置为 playing */
public class GameFlowManager {

    private static final GameFlowManager INSTANCE = new GameFlowManager();

    private volatile boolean playing;

    public static GameFlowManager getInstance() {
        return INSTANCE;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
