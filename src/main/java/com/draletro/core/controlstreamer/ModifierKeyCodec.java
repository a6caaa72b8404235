package com.draletro.core.controlstreamer;

/**
 * 控制流里的锁定键消息：{LOCK_KEYS, 标志位}，标志位 0x1=大写锁定、0x2=数字锁定。
 * 远端据此把自己的大写/数字锁定与本机同步。
 */
public class ModifierKeyCodec {

    public static final byte LOCK_KEYS = 0x0C;
    public static final byte CAPS_LOCK = 0x1;
    public static final byte NUM_LOCK = 0x2;

    public static byte[] encodeLockKeys(boolean capsLock, boolean numLock) {
        return new byte[]{LOCK_KEYS, (byte) ((capsLock ? CAPS_LOCK : 0) | (numLock ? NUM_LOCK : 0))};
    }
}
