// Stand-in for the streaming SDK's player (it draws the remote video and carries input to the game's
// server; neither is rebuilt): its input sender prints each input it is given, one line each, in the
// format of the GamePadInput stand-in (mouse input goes through it, and all prints to its out), so a
// run shows in one place what reached the stream.
package com.draletro.player;

import com.draletro.play.gamepadcontroller.GamePadInput;

public class PlayerController {
    private static final PlayerController INSTANCE = new PlayerController();
    private final InputSender inputSender = new InputSender();

    public static PlayerController getInstance() {
        return INSTANCE;
    }

    public InputSender getInputSender() {
        return inputSender;
    }

    public static class InputSender {
        private final GamePadInput mouse = new GamePadInput();

        private static void print(String event) {
            GamePadInput.out.println("stream <- " + event);
        }

        public void sendMouseMove(short deltaX, short deltaY) {
            mouse.sendMouseMove(deltaX, deltaY);
        }

        /** x and y are 0..65535 across the stream, sent as unsigned 16-bit values. */
        public void sendMousePosition(short x, short y) {
            print("mousePosition " + (x & 0xFFFF) + " " + (y & 0xFFFF));
        }

        public void sendMouseButtonDown(byte button) {
            mouse.sendMouseButtonDown(button);
        }

        public void sendMouseButtonUp(byte button) {
            mouse.sendMouseButtonUp(button);
        }

        public void sendMouseScroll(byte amount) {
            mouse.sendMouseScroll(amount);
        }

        /** keyCode is 0x80 + the Windows virtual key (or an Android key code in keyboard mode 2). */
        public void sendKeyboardEvent(short keyCode, byte keyState, byte modifiers) {
            print("key " + String.format("0x%04X", keyCode & 0xFFFF)
                    + (keyState == 3 ? " down" : keyState == 4 ? " up" : " " + keyState) + " mod=" + modifiers);
        }

        public void sendData(byte[] data) {
            StringBuilder s = new StringBuilder("data");
            for (byte b : data) s.append(String.format(" %02X", b & 0xFF));
            print(s.toString());
        }
    }
}
