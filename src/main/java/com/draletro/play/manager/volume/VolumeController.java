package com.draletro.play.manager.volume;

import android.content.Context;
import android.media.AudioManager;

/** 本机媒体音量的加减（显示系统音量条） */
public class VolumeController {

    private static VolumeController instance;

    private final AudioManager audioManager;

    private VolumeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized VolumeController getInstance(Context context) {
        if (instance == null) instance = new VolumeController(context.getApplicationContext());
        return instance;
    }

    public void volumeUp() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void volumeDown() {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }
}
