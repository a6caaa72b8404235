package com.draletro.core.datacenter.entity;

/** 服务端下发的手柄配置；这里只有键位映射的一项 */
public class GamePadAllEntity {

    public static class KeyMapNewBean {

        /** 一条键位映射：手柄按键按下时发送的键盘键（Android 键码） */
        public static class MapListBean {
            public int keyCode;
        }
    }
}
