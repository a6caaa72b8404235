/*
 * Byte constants for mouse buttons (1 left, 2 middle, 3 right) and for down and up key states; the
 * class cannot be instantiated.
 */
package com.telvatra.virtualtouch.input;

/**
 * Mouse key code constants
 */
public final class MouseKeyCode {
  
  private MouseKeyCode() {
    throw new AssertionError("Cannot instantiate MouseKeyCode");
  }

  public static final byte LEFT = 1;
  public static final byte MIDDLE = 2;
  public static final byte RIGHT = 3;

  public static final byte KEY_STATE_DOWN = 0x03;
  public static final byte KEY_STATE_UP = 0x04;
}
