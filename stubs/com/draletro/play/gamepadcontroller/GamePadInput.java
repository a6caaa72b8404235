// Stand-in for the streaming SDK's input channel to the remote game (the SDK is not in this tree
// and is not rebuilt): prints each event it is given, one line each, so a run shows what reached
// the stream.
package com.draletro.play.gamepadcontroller;

import java.io.PrintStream;

public class GamePadInput {
    /** Where the events are printed. */
    public static PrintStream out = System.out;

    private static void print(String event) {
        out.println("stream <- " + event);
    }

    public void sendMouseMove(short deltaX, short deltaY) {
        print("mouseMove " + deltaX + " " + deltaY);
    }

    public void sendMouseMoveAbsolute(short x, short y) {
        print("mousePosition " + x + " " + y);
    }

    public void sendMouseButtonDown(byte button) {
        print("mouseDown " + button);
    }

    public void sendMouseButtonUp(byte button) {
        print("mouseUp " + button);
    }

    public void sendMouseScroll(byte amount) {
        print("mouseScroll " + amount);
    }

    public void sendTouchEventAbsolute(byte pointerId, byte action, short x, short y) {
        print("touch " + (pointerId & 0x7F) + " " + String.format("0x%02X", action) + " " + x + " " + y);
    }

    public void sendKeyboardInput(short keyCode, byte keyState, byte modifiers) {
        print("key " + keyCode + (keyState == 3 ? " down" : keyState == 4 ? " up" : " " + keyState) + " mod=" + modifiers);
    }

    public void sendControllerInput(short buttonFlags, byte leftTrigger, byte rightTrigger,
                                    short leftX, short leftY, short rightX, short rightY) {
        print("controller buttons=" + String.format("0x%04X", buttonFlags & 0xFFFF) + " lt=" + (leftTrigger & 0xFF)
                + " rt=" + (rightTrigger & 0xFF) + " ls=" + leftX + "," + leftY + " rs=" + rightX + "," + rightY);
    }
}
