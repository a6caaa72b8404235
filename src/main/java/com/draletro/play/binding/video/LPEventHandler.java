/*
 * Turns Android input from a stream view into remote input commands sent through the
 * PlayerController input sender, and raises play-status events for certain key combinations and
 * long presses. Touch and generic motion go through handleMotionEvent, which tries
 * GamepadInputManager for joystick sources, then TouchDispatcher, and, when no dispatcher is set,
 * sends mouse events to handleMouseMotionEvent. handleMouseMotionEvent finds button changes by
 * comparing with the previous button state, then sends scroll, button and relative or absolute
 * pointer movement. Key events go through handleKeyDown and handleKeyUp: they resolve a command,
 * run the filter, offer the key to the gamepad manager, then send a mapped key list or a virtual
 * key code. The shared modifierState and chordPending fields detect Ctrl+Shift+Z, which flips
 * grabbedInput; that flag gates motion handling and most keyboard sending. setStreamView must be
 * called before pointer movement or capture, or those calls only log.
 */
package com.draletro.play.binding.video;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.draletro.core.common.log.VIULogger;
import com.draletro.core.common.timeout.TimeoutCallback;
import com.draletro.core.common.timeout.TimeoutKeys;
import com.draletro.core.common.timeout.TimeoutManager;
import com.draletro.core.controlstreamer.ModifierKeyCodec;
import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datacenter.entity.GamePadAllEntity.KeyMapNewBean.MapListBean;
import com.draletro.core.gameFlow.GameFlowManager;
import com.draletro.core.helper.APPListenerHelper;
import com.draletro.core.input.TouchDispatcher;
import com.draletro.core.receiver.EventLogger;
import com.draletro.core.utils.ViewportUtils;
import com.draletro.play.api.KeyCommandResolver;
import com.draletro.play.binding.input.GamepadInputManager;
import com.draletro.play.binding.input.GamepadSlot;
import com.draletro.play.binding.input.InputDeviceUtils;
import com.draletro.play.binding.input.InputSourceUtils;
import com.draletro.play.binding.input.KeyCodeMapper;
import com.draletro.play.binding.input.KeyEventFilter;
import com.draletro.play.binding.input.capture.CaptureStateListener;
import com.draletro.play.binding.input.evdev.EvdevListener;
import com.draletro.play.config.ErrorCode;
import com.draletro.play.manager.volume.VolumeController;
import com.draletro.play.ui.InputCallbacks;
import com.draletro.play.utils.AppExecutors;
import com.draletro.player.PlayerController;

import java.util.ArrayList;

/**
 * Serves as the view's touch and generic-motion listener and as the input-callback sink. The
 * InputCallbacks methods at the end send straight to the input sender and skip the grab and filter
 * checks.
 */
public class LPEventHandler implements View.OnGenericMotionListener, View.OnTouchListener, EvdevListener, InputCallbacks {
    private static final String TAG = "LPEventHandler";

    /** ---------- 基础状态 ---------- */
    private Context context;
    private SurfaceView streamView;
    private TouchDispatcher touchDispatcher;

    private CaptureStateListener captureListener;
    /**
     * Starts true and is flipped only by grabToggleTask. While false, handleMotionEvent returns
     * false and keyboard-mode key sends return false.
     */
    private boolean grabbedInput = true;
    /**
     * Holds the button bitmask of the last fully handled mouse event. It is updated only at the
     * end of handleMouseMotionEvent, so hover enter/exit and input-disabled events leave it
     * unchanged.
     */
    private int previousButtonState = 0;
    private long touchStartTime = 0;

    /**
     * Fixed at two entries. getGamepadSlot checks indices against this length.
     */
    private final GamepadSlot[] gamepadSlots = new GamepadSlot[2];

    public LPEventHandler(Context context) {
        this.context = context;
    }

    // 位掩码：0x1=SHIFT, 0x2=CTRL, 0x4=ALT
    private static byte modifierFlags(KeyEvent event) {
        // Built from the event's own meta state, not from the tracked modifierState. For example,
        // Ctrl and Alt held gives 0x2 | 0x4 = 0x6.
        int mods = 0;
        if (event.isShiftPressed()) mods |= 0x1;
        if (event.isCtrlPressed())  mods |= 0x2;
        if (event.isAltPressed())   mods |= 0x4;
        return (byte)mods;
    }

    // 安全获取 GamepadSlot
    private GamepadSlot getGamepadSlot(int index) {
        // Returns null for a negative or too-large index and for an empty entry, so callers must
        // check for null.
        if (index >= 0 && index < gamepadSlots.length) {
            return gamepadSlots[index];
        }
        return null;
    }

    // 钳制到 short 范围
    private short clampToShort(double v) {
        // Saturates instead of wrapping. For example, 40000.0 becomes 32767, while a bare (short)
        // cast would give -25536. In-range fractions truncate toward zero, so 2.7 becomes 2.
        if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (v < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) v;
    }

    /**
     * Kept between calls and changed only when the matching delta is nonzero. An edge move with cx
     * == 0 therefore reuses the previous amplified stickX.
     */
    private float stickX;
    private float stickY;

    /**
     * 通用指针移动处理：
     *  - 相对模式：按串流分辨率与屏幕尺寸之比缩放位移后发送；位于屏幕边缘时使用放大后的 stickX/stickY。
     *  - 绝对模式：映射到 64k 画布发送。
     */
    private void dispatchPointerDelta(float rawX, float rawY, float cx, float cy, boolean relativeMode) {
        // Both modes are blocked until a laid-out view is set. The absolute branch divides by the
        // view's width and height, so a zero size would otherwise give an infinite position.
        if (streamView == null || streamView.getWidth() == 0 || streamView.getHeight() == 0) {
            VIULogger.e(TAG, "streamView null");
            return;
        }
        if (relativeMode) {
            // 采样因子：串流分辨率 / 屏幕尺寸
            double fx = (double) DataCenter.getInstance().getStreamConfig().width
                    / ViewportUtils.getScreenWidth(DataCenter.getInstance().getPlayConfig().context);
            // fy uses heights the same way fx uses widths. For example, a 1920-wide stream on a
            // 2400-px screen gives fx = 0.8, so a 10-px delta sends 8, and the (short) cast
            // truncates the fraction.
            double fy = (double) DataCenter.getInstance().getStreamConfig().height
                    / ViewportUtils.getScreenHeight(DataCenter.getInstance().getPlayConfig().context);

            // 放大采样值，横向分量最小幅度为 50
            if (cx != 0) {
                // Doubles the delta and sets a floor on its magnitude: cx = 10 gives 20, which is
                // raised to 50; cx = -30 gives -60, which is kept. stickY gets no floor.
                stickX = cx * 2.0f;
                if (Math.abs(stickX) < 50f) {
                    stickX = (stickX > 0 ? 50f : -50f);
                }
            }
            if (cy != 0) {
                stickY = cy * 2.0f;
            }

            // Edge tests use the raw position truncated to int. The horizontal test runs first, so
            // a corner takes the horizontal branch. At a horizontal edge with cx = 0 and cy = 5,
            // the x part still uses the last stickX, so movement keeps going at that amplified
            // speed.
            if (ViewportUtils.isAtHorizontalEdge((int) rawX, DataCenter.getInstance().getPlayConfig().context)) {
                // 横向边缘：横向使用放大后的 stickX
                PlayerController.getInstance().getInputSender().sendMouseMove((short) (stickX * fx), (short) (cy * fy));
            } else if (ViewportUtils.isAtVerticalEdge((int) rawY, DataCenter.getInstance().getPlayConfig().context)) {
                // 纵向边缘：纵向使用放大后的 stickY
                PlayerController.getInstance().getInputSender().sendMouseMove((short) (cx * fx), (short) (stickY * fy));
            } else {
                // 其他情况：直接用本次采样值
                PlayerController.getInstance().getInputSender().sendMouseMove((short) (cx * fx), (short) (cy * fy));
            }
        } else {
            // 绝对模式：映射到 0..65535
            short sstickX = (short) Math.round(cx * 65535.0f / streamView.getWidth());
            // Scales view pixels to 0..65535. For example, x = 270 on a 1080-wide view gives 270 *
            // 65535 / 1080 = 16383.75, which rounds to 16384. The short cast keeps the low 16
            // bits, so the upper half of the range is carried as negative short values.
            short sstickY = (short) Math.round(cy * 65535.0f / streamView.getHeight());
            Log.d(TAG, "handleMouseMotionEvent:isabsouluteMode x："+sstickX +" y:"+sstickY);
            PlayerController.getInstance().getInputSender().sendMousePosition(sstickX, sstickY);
        }
    }

    // 从相对轴读取位移，按灵敏度缩放后发送相对量
    private void sendRelativeAxes(MotionEvent e) {
        // Used only for captured pointer events. With sensitivity 1.0, a relative X of 4.5 becomes
        // 13.5 and is sent as 13. When both deltas are zero, nothing is sent.
        double sensitivity = DataCenter.getInstance().getPlayConfig().getMouseSensitivity() * 3.0;
        double mouseDeltaX = e.getAxisValue(MotionEvent.AXIS_RELATIVE_X) * sensitivity;
        double mouseDeltaY = e.getAxisValue(MotionEvent.AXIS_RELATIVE_Y) * sensitivity;

        if (mouseDeltaX != 0 || mouseDeltaY != 0) {
            short dx = clampToShort(mouseDeltaX);
            short dy = clampToShort(mouseDeltaY);
            PlayerController.getInstance().getInputSender().sendMouseMove(dx, dy);
        }
    }

    // ==================== MotionEvent 日志 ====================
    private void logMotionEvent(String where, MotionEvent e) {
        // The action index is checked before getToolType, which leaves tool at -1 when it is out
        // of range. safeIndex clamps the index into 0..count-1 for reading the coordinates.
        int index = e.getActionIndex();
        int count = e.getPointerCount();

        int tool = -1;
        if (count > 0 && index >= 0 && index < count) {
            tool = e.getToolType(index);
        }

        int safeIndex = 0;
        if (count > 0) {
            safeIndex = Math.min(Math.max(index, 0), count - 1);
        }

        float x = 0f;
        float y = 0f;
        if (count > 0) {
            x = e.getX(safeIndex);
            y = e.getY(safeIndex);
        }

        Log.d(TAG, where
                + ", action=" + e.getActionMasked()
                + ", source=0x" + Integer.toHexString(e.getSource())
                + ", pointerCount=" + count
                + ", actionIndex=" + index
                + ", toolType=" + tool
                + ", mouse=" + InputSourceUtils.isMouseEvent(e)
                + ", x=" + x
                + ", y=" + y
                + ", buttonState=" + e.getButtonState());
    }

    /**
     * Notifies the listener of the transition before flipping the flag. When grabbed, it calls
     * onCaptureReleased and grabbedInput becomes false; when not grabbed, it calls
     * onCaptureResumed and the flag becomes true.
     */
    private final Runnable grabToggleTask = new Runnable() {
        @Override
        public void run() {
            if (grabbedInput) {
                if (captureListener != null) captureListener.onCaptureReleased();
            } else {
                if (captureListener != null) captureListener.onCaptureResumed();
            }
            grabbedInput = !grabbedInput;
        }
    };

    /**
     * Set when Z goes down while Ctrl and Shift are both tracked as held. The next key event of
     * any kind consumes it.
     */
    private boolean chordPending = false;

    // 位掩码：0x1=SHIFT, 0x2=CTRL, 0x4=ALT
    private int modifierState = 0;

    /**
     * Tracks Shift/Ctrl/Alt from key codes; any other key gives flag 0 and leaves the mask
     * unchanged. Returns true when the event belongs to the chord. Trace: Ctrl down (0x2), Shift
     * down (0x3), Z down sets chordPending and returns true; Z up queues the toggle. If Shift is
     * released before Z, the mask drops to 0x2, the Z test fails, and chordPending still queues
     * the toggle.
     */
    private boolean updateModifierKey(int keyCode, boolean down) {
        final int flag;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                flag = 0x1; break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                flag = 0x2; break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                flag = 0x4; break;
            default:
                flag = 0;
        }

        modifierState = down ? (modifierState | flag) : (modifierState & ~flag);

        // Ctrl + Shift + Z 组合触发切换
        if (keyCode == KeyEvent.KEYCODE_Z && (modifierState & 0x3) == 0x3) {
            // Z down only arms the chord. The toggle is queued on the later event, so one press
            // and release flips the grab only once.
            if (down) {
                chordPending = true;
            } else {
                // Z 键抬起时再触发动作并重置状态
                AppExecutors.mainThread().execute(grabToggleTask, 250);
                chordPending = false;
            }
            return true;
        }

        // 组合键按下后又收到其他按键事件，也触发动作
        if (chordPending) {
            // Any other key event while the chord is armed fires the toggle and is itself
            // consumed, so that key is never sent to the remote side.
            AppExecutors.mainThread().execute(grabToggleTask, 250);
            chordPending = false;
            return true;
        }
        return false;
    }

    /**
     * capture is true only for events from the captured-pointer listener, which switches movement
     * to the relative axes. Always returns true. Because the disabled check returns before the
     * final state update, a button pressed while disabled shows up as a change on the first event
     * after input is enabled again.
     */
    private boolean handleMouseMotionEvent(MotionEvent e, boolean capture) {
        logMotionEvent("handleMouseMotionEvent start, capture=" + capture
                + ", relative=" + DataCenter.getInstance().getPlayConfig().relativeMouse, e);
        if (DataCenter.getInstance().getPlayConfig().inputDisabled){
            return true;
        }
        // XOR gives the bits that changed. For example, a previous state of PRIMARY (1) and a
        // current state of PRIMARY|SECONDARY (3) give 2, so only a right-button down is sent.
        int buttonChanges = e.getButtonState() ^ previousButtonState;

        // --- 滚轮 ---
        if (e.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            // The byte cast drops the fraction, so 1.0 sends 1 and -0.5 sends 0. Scroll events
            // then fall through to the button and movement steps.
            byte v = (byte)e.getAxisValue(MotionEvent.AXIS_VSCROLL);
            PlayerController.getInstance().getInputSender().sendMouseScroll(v);
        } else if (e.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                || e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) {
            // Returns before previousButtonState is updated.
            return true; // 忽略悬停事件
        }

        // --- 左键 ---
        if ((buttonChanges & MotionEvent.BUTTON_PRIMARY) != 0) {
            // The remote button numbers used here are 1 left, 3 right, 2 middle, 4 back and 5
            // forward. These match the indexes that mouseButtonEvent passes through.
            if ((e.getButtonState() & MotionEvent.BUTTON_PRIMARY) != 0) {
                Log.d(TAG, "handleMouseMotionEvent:leftDown ");
                PlayerController.getInstance().getInputSender().sendMouseButtonDown((byte) 1);
            } else {
                Log.d(TAG, "handleMouseMotionEvent:leftUp ");
                PlayerController.getInstance().getInputSender().sendMouseButtonUp((byte) 1);
            }
        }

        // --- 右键 ---
        if ((buttonChanges & MotionEvent.BUTTON_SECONDARY) != 0) {
            if ((e.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
                Log.d(TAG, "handleMouseMotionEvent:rightDown ");
                PlayerController.getInstance().getInputSender().sendMouseButtonDown((byte) 3);
            } else {
                Log.d(TAG, "handleMouseMotionEvent:rightup ");
                PlayerController.getInstance().getInputSender().sendMouseButtonUp((byte) 3);
            }
        }

        // --- 中键 ---
        if ((buttonChanges & MotionEvent.BUTTON_TERTIARY) != 0) {
            if ((e.getButtonState() & MotionEvent.BUTTON_TERTIARY) != 0) {
                PlayerController.getInstance().getInputSender().sendMouseButtonDown((byte) 2);
            } else {
                PlayerController.getInstance().getInputSender().sendMouseButtonUp((byte) 2);
            }
        }

        // --- 侧键 X1 ---
        if ((buttonChanges & MotionEvent.BUTTON_BACK) != 0) {
            if ((e.getButtonState() & MotionEvent.BUTTON_BACK) != 0) {
                PlayerController.getInstance().getInputSender().sendMouseButtonDown((byte) 4);
            } else {
                PlayerController.getInstance().getInputSender().sendMouseButtonUp((byte) 4);
            }
        }

        // --- 侧键 X2 ---
        if ((buttonChanges & MotionEvent.BUTTON_FORWARD) != 0) {
            if ((e.getButtonState() & MotionEvent.BUTTON_FORWARD) != 0) {
                PlayerController.getInstance().getInputSender().sendMouseButtonDown((byte) 5);
            } else {
                PlayerController.getInstance().getInputSender().sendMouseButtonUp((byte) 5);
            }
        }

        // --- 处理移动 ---
        // 相对模式
        if (DataCenter.getInstance().getPlayConfig().relativeMouse || capture) {
                // Relative mode applies when the config asks for it or the pointer is captured.
                // Captured events read relative axes; uncaptured ones build deltas from
                // consecutive absolute positions.
                Log.d(TAG, "handleMouseMotionEvent:isRelativeMode ");
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT:
                    if (capture) {
                        sendRelativeAxes(e);
                    } else {
                        // The first relative event only records a baseline. For example, positions
                        // 100 then 112 give dx = 12 on the second event.
                        if (firstRelMove) {
                            lastRelX = e.getX();
                            lastRelY = e.getY();
                            firstRelMove = false;
                        } else {
                            float dx = e.getX() - lastRelX;
                            float dy = e.getY() - lastRelY;
                            // Deltas are cast to int before dispatch, so a 0.6-px move sends 0,
                            // and the baseline still moves to the new position.
                            dispatchPointerDelta(e.getX(), e.getY(), (int) dx, (int) dy, true);
                            lastRelX = e.getX();
                            lastRelY = e.getY();
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {
            // The current position is passed as the delta arguments, so the absolute branch maps
            // it onto the 0..65535 range.
            dispatchPointerDelta(e.getX(),e.getY(),e.getX(),e.getY(),false);
        }

        previousButtonState = e.getButtonState();
        return true;
    }

    /**
     * 处理触摸屏和手柄事件
     */
    private boolean handleMotionEvent(View view, MotionEvent e) {
        // Handling order is joystick source, then TouchDispatcher, then the fallback when no
        // dispatcher is set. Any exception is logged and the event is reported as consumed.
        try {
            logMotionEvent("handleMotionEvent start", e);

            // Returning false hands the event back to normal view handling while input is
            // released.
            if (!grabbedInput) {
                Log.d(TAG, "handleMotionEvent return false, grabbedInput=false");
                return false;
            }

            // 1. 先尝试按手柄/摇杆处理
            if ((e.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                // A joystick event the gamepad manager declines still goes on to the dispatcher or
                // the fallback below.
                if (GamepadInputManager.getInstance().handleMotionEvent(e)) {
                    return true;
                }
            }

            // 2. 再交给 TouchDispatcher，由它决定是鼠标还是触屏
            if (touchDispatcher != null) {
                // When a dispatcher is set, its result decides the outcome. An unhandled event
                // skips the fallback branch and reaches the final log and return false.
                boolean handled = touchDispatcher.dispatch(view, e);
                Log.d(TAG, "handleMotionEvent touchDispatcher result="
                        + handled
                        + ", mouse=" + InputSourceUtils.isMouseEvent(e)
                        + ", source=0x" + Integer.toHexString(e.getSource())
                        + ", action=" + e.getActionMasked());
                if (handled) {
                    return true;
                }
            } else {
                // 3. 没有 TouchDispatcher 时，兜底处理
                if (InputSourceUtils.isMouseEvent(e)) {
                    Log.d(TAG, "handleMotionEvent go mouse branch");
                    // The fallback sends mouse events uncaptured and reports them consumed
                    // whatever the handler did.
                    handleMouseMotionEvent(e, false);
                    return true;
                }

                // Covers non-mouse pointer sources such as touch. These are consumed only when a
                // third finger comes down, which records touchStartTime; every other touch event
                // returns false.
                if ((e.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    Log.d(TAG, "handleMotionEvent go touch pointer branch");

                    int eventIndex = e.getActionIndex();
                    float xValue = e.getX(eventIndex);
                    float yValue = e.getY(eventIndex);

                    if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                            && e.getPointerCount() == 3) {
                        touchStartTime = SystemClock.uptimeMillis();
                        return true;
                    }

                    getGamepadSlot(eventIndex);
                    return false;
                }
            }

            Log.d(TAG, "handleMotionEvent unknown source=0x"
                    + Integer.toHexString(e.getSource())
                    + ", action=" + e.getActionMasked()
                    + ", mouse=" + InputSourceUtils.isMouseEvent(e)
                    + ", hasTouchDispatcher=" + (touchDispatcher != null));
            return false;
        } catch (Exception ex) {
            // Returning true after an error keeps the failed event from being passed to other
            // handlers.
            VIULogger.water(android.util.Log.ERROR, TAG, "handleMotionEvent error: " + ex.getMessage());
            return true;
        }
    }

    private float lastRawX = -1F;
    private float lastRawY = -1F;
    /**
     * Previous uncaptured position, used by the relative delta in handleMouseMotionEvent.
     */
    private float lastRelX = 0f;
    private float lastRelY = 0f;
    /**
     * True until the first uncaptured relative event has stored lastRelX and lastRelY.
     */
    private boolean firstRelMove    = true;
    /**
     * Reads the tracked modifierState rather than an event's meta state; keyboardEvent has no
     * KeyEvent to read from.
     */
    private byte getModifierByte() {
        return (byte) modifierState;
    }

    public void release() {
        if (gamepadSlots != null) {
            for (GamepadSlot slot : gamepadSlots) {
            }
        }
        // Once cleared, dispatchPointerDelta logs and returns, and setPointerCapture skips its
        // view calls until setStreamView is called again.
        streamView = null;
    }

    public void setStreamView(SurfaceView streamView) {
        this.streamView = streamView;
    }

    public void setTouchDispatcher(TouchDispatcher touchDispatcher) {
        this.touchDispatcher = touchDispatcher;
    }

    public void setCaptureListener(CaptureStateListener captureListener) {
        this.captureListener = captureListener;
    }

    /**
     * Pointer capture exists only from API 26 (O); older systems just log. Captured events go to
     * handleMouseMotionEvent with capture = true, so movement comes from the relative axes.
     * Android grants capture only while the view's window has focus.
     */
    public void setPointerCapture(boolean enabled){
        if (enabled) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                VIULogger.water(9,TAG,"hide systemMouse");
                if (streamView != null) {
                    streamView.requestPointerCapture();
                    streamView.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {
                        @Override
                        public boolean onCapturedPointer(View view, MotionEvent motionEvent) {
                            handleMouseMotionEvent(motionEvent,true);
                            return true;
                        }
                    });
                }
            } else {
                VIULogger.water(9,TAG,"systemVersion is too low to support this function");
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (streamView != null) {
                    streamView.releasePointerCapture();
                }
            } else {
                VIULogger.water(9,TAG,"systemVersion is too low to support this function");
            }
        }
    }

    /**
     * Asked on both key down and key up; a true result consumes the event before anything is sent.
     */
    private final KeyEventFilter keyEventFilter = new KeyEventFilter();
    private boolean keyReleased;
    /**
     * Set when a mapped key list is pressed and cleared when a mapped key is released. It stops
     * auto-repeat from pressing the same mapped list again.
     */
    private boolean keyRepeating;
    long keyDownTime = 0;

    /**
     * The last resolved command that reached the sending stage. Together with keyRepeating, it
     * decides whether a mapped press is sent again.
     */
    private int lastKeyCommand;
    String getSelectTimeoutKey() {
        // Scheduling and cancelling build the same key from the class name plus a suffix, so
        // handleKeyUp cancels exactly the timeout that handleKeyDown scheduled.
        return TimeoutKeys.buildKey(getClass().getName() + "select");
    }

    String getStartTimeoutKey() {
        return TimeoutKeys.buildKey(getClass().getName() + "start");
    }

    /**
     * Hold durations passed to TimeoutManager: 1000 for Start and 2000 for Select.
     */
    long startHoldTimeoutMs = 1000;
    long selectHoldTimeoutMs = 2000;

    public void scheduleSelectTimeout() {
        // If Select is not released in time (handleKeyUp cancels this key), STATUS_LONG_SELECT is
        // dispatched to the app listeners.
        TimeoutManager.getInstance().schedule(getSelectTimeoutKey(), selectHoldTimeoutMs,
                new TimeoutCallback() {
                    @Override
                    public void onTimeout(String key, long timeoutMillis) {
                        APPListenerHelper.getInstance().dispatchOnPlayStatusListener(ErrorCode.STATUS_LONG_SELECT,0,0,0,"Select BUTTON  time out");
                    }
                });
    }

    public void scheduleStartTimeout() {
        // Same pattern as the Select timeout: fires STATUS_START_BUTTON_TIMEOUT unless a Start
        // release cancels it first.
        TimeoutManager.getInstance().schedule(getStartTimeoutKey(), startHoldTimeoutMs,
                new TimeoutCallback() {
                    @Override
                    public void onTimeout(String key, long timeoutMillis) {
                        APPListenerHelper.getInstance().dispatchOnPlayStatusListener(ErrorCode.STATUS_START_BUTTON_TIMEOUT,0,0,0,"Start BUTTON 3s time out");
                    }
                });
    }

    /**
     * startHeld and altHeld are set from resolved commands on key down and cleared on the matching
     * key up. They are separate from the modifierState mask.
     */
    private boolean startHeld = false;
    private boolean altHeld = false;

    private boolean startLongPressFired  = false;
    private boolean selectLongPressFired = false;

    /**
     * Each is set on the first down of its key and cleared on every key up, so its status event
     * fires once per hold.
     */
    private boolean f8Down   = false;
    private boolean hashDown = false;

    /**
     * Steps run in this order: skip virtual keys, resolve the command, adjust volume, filter,
     * offer to the gamepad, then send a mapped list or a virtual key code. Only after sending does
     * it check whether play is running and handle the combos and long presses. Exceptions are
     * logged and the key is consumed.
     */
    @Override
    public boolean handleKeyDown(KeyEvent event) {
        try {

            // 忽略虚拟按键
            if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
                return false;
            }
            int translated = KeyCommandResolver.getInstance().resolve(event);
            // An unresolvable key is consumed without sending anything.
            if (translated == KeyEvent.KEYCODE_UNKNOWN || translated == -1) {
                return true;
            }

            // Volume keys change the local volume and then go through filtering and sending like
            // any other key.
            if (translated == KeyEvent.KEYCODE_VOLUME_UP){
                VolumeController.getInstance(context).volumeUp();
            }
            if (translated == KeyEvent.KEYCODE_VOLUME_DOWN) {
                VolumeController.getInstance(context).volumeDown();
            }

            // event filter
            if (keyEventFilter.filterKeyDown(event)) {
                EventLogger.log(TAG,"dispatchKeyEventDown keyCode:"+event.getKeyCode()+" event.getSource():"+event.getSource());
                return true;
            }

            // 手柄按键先交给 GamepadInputManager，已处理时跳过键盘发送
            boolean isGamePadEvent = InputDeviceUtils.isGamepadDevice(event.getDevice());
            boolean handledByGamepad = false;
            // gamepadKeyMapEnabled chooses between the gamepad manager's mapped and plain key
            // handlers; a true result skips keyboard sending.
            if (isGamePadEvent ){
                if (DataCenter.getInstance().getPlayConfig().gamepadKeyMapEnabled) {
                    handledByGamepad = GamepadInputManager.getInstance().handleMappedKeyDown(event);
                }else {
                    handledByGamepad = GamepadInputManager.getInstance().handleKeyDown(event);
                }

            }
            if (!handledByGamepad) {
                // While input is disabled, unhandled keys are consumed with nothing sent and none
                // of the combo checks below run.
                if (DataCenter.getInstance().getPlayConfig().inputDisabled){
                    return true;
                }
                EventLogger.log(TAG, "handleKeyDown,input_KeyBoard cmd " + translated);

                ArrayList<MapListBean> mappings = GamepadInputManager.getInstance().findKeyMappings(translated);

                EventLogger.log(TAG, "handleKeyDown,find input_cmd " + translated + ", matching " + (mappings == null ? "" : mappings.toString()));
                //普通按键映射
                if (mappings != null && mappings.size() != 0) {
                    // The first press sends the mapped list. Auto-repeats of the same command are
                    // skipped because keyRepeating stays true. A different command sends its list
                    // even while keyRepeating is true.
                    if (lastKeyCommand != translated || !keyRepeating) {
                        keyRepeating = true;
                        //手柄风格按键映射
                        GamepadInputManager.getInstance().sendMappedKeys(mappings, true);
                    }

                } else {
                    short vkCode = 0;
                    // In keyboard mode 2 the Android key code is sent as is, skipping modifier
                    // tracking, the chord check and the grab check.
                    if (DataCenter.getInstance().getPlayConfig().getKeyboardMode() == 2){
                        vkCode = (short)translated;
                    }else {
                        vkCode = KeyCodeMapper.translateKeyCode(translated);
                        // Tries the event-based translation when the table lookup gives 0; if both
                        // give 0 the key is left unconsumed.
                        if (vkCode == 0) {
                            vkCode = KeyCodeMapper.translateKeyCodeFromEvent(translated, event);
                        }
                        if (vkCode == 0) {
                            return false;
                        }
                        // Modifier tracking runs only for keys that translate. Chord events are
                        // consumed here before anything is sent.
                        if (updateModifierKey(translated, true)) {
                            return true;
                        }

                        if (!grabbedInput) {
                            return false;
                        }
                    }
                    EventLogger.log(TAG, "handleKeyDown,input_KeyBoard cmd2222 " + vkCode);
                    // 同步大写锁定与数字锁定状态
                    int metaState = event.getMetaState();
                    // The Caps Lock and Num Lock state is sent before each key press; a null
                    // encoding sends nothing.
                    byte[] lockState = ModifierKeyCodec.encodeLockKeys(
                            (metaState & KeyEvent.META_CAPS_LOCK_ON) == KeyEvent.META_CAPS_LOCK_ON,
                            (metaState & KeyEvent.META_NUM_LOCK_ON) == KeyEvent.META_NUM_LOCK_ON);
                    if (lockState != null) {
                        PlayerController.getInstance().getInputSender().sendData(lockState);
                    }

                    // In this class key code 3 goes with a key press and 4 with a release. The
                    // modifiers come from the event's meta state.
                    PlayerController.getInstance().getInputSender().sendKeyboardEvent(vkCode,
                            (byte) 3,
                            modifierFlags(event));
                }
            }

            // Not reached on the earlier early returns, so those presses leave lastKeyCommand
            // unchanged.
            lastKeyCommand = translated;
            // Keys are already sent by this point; when not playing, the return value only tells
            // the system it may also handle them.
            if (!GameFlowManager.getInstance().isPlaying()){

                return false;
            }

            //返回键处理
            if (translated == KeyEvent.KEYCODE_BACK) {
                // A Back from a gamepad or joystick source is consumed; any other source returns
                // false so the system can handle it.
                int source = event.getSource();
                if ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                        (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                    return true;
                } else {
                    VIULogger.w(TAG, "HandleKey 2 down key event " + translated);
                }
                return false;
            }

            //自定义组合键：START+X
            if (translated == KeyEvent.KEYCODE_BUTTON_START) {
                startHeld = true;
            }
            // A Start press sets startHeld, so an X press before the Start release dispatches
            // STATUS_START_X.
            if (startHeld && translated == KeyEvent.KEYCODE_BUTTON_X) {
                APPListenerHelper.getInstance().dispatchOnPlayStatusListener(ErrorCode.STATUS_START_X,0,0,0,"START AND X PRESSDOWN");
            }

            //自定义组合键：Alt+F12 / Alt+F10
            if (translated == KeyEvent.KEYCODE_ALT_LEFT || translated == KeyEvent.KEYCODE_ALT_RIGHT) {
                // Uses the resolved command, so Alt counts as held here even when the chord
                // tracker sees it differently.
                altHeld = true;
            }

            if (altHeld && translated == KeyEvent.KEYCODE_F12) {   // F12
                APPListenerHelper.getInstance().dispatchOnPlayStatusListener(ErrorCode.STATUS_START_F12,0,0,0,"START AND X PRESSDOWN");
            }

            if (altHeld && translated == KeyEvent.KEYCODE_F10) {   // F10
                APPListenerHelper.getInstance().dispatchOnPlayStatusListener(ErrorCode.STATUS_START_F10_ALT,0,0,0,"START AND X PRESSDOWN");
            }

            keyDownTime = event.getDownTime();        // 记录按下时间
            keyReleased = false;

            // The long-press flags keep auto-repeat from rescheduling the timeout, and the key-up
            // cancels the pending timeout.
            if (translated == KeyEvent.KEYCODE_BUTTON_START && !startLongPressFired) {
                startLongPressFired = true;
                scheduleStartTimeout();
            }
            if (translated == KeyEvent.KEYCODE_BUTTON_SELECT && !selectLongPressFired) {
                selectLongPressFired = true;
                scheduleSelectTimeout();
            }

            // A release of any key clears f8Down in handleKeyUp, so F8 auto-repeat after another
            // key is released dispatches STATUS_F8_DOWN again.
            if (translated == KeyEvent.KEYCODE_F8 && !f8Down) {  // F8 按下只触发一次
                f8Down = true;
                APPListenerHelper.getInstance().dispatchOnPlayStatusListener(ErrorCode.STATUS_F8_DOWN,0,0,0,"F8 PRESSDOWN");
            }

            if (translated == KeyEvent.KEYCODE_POUND && !hashDown) { // # 键按下只触发一次
                hashDown = true;
                APPListenerHelper.getInstance().dispatchOnPlayStatusListener(2019,0,0,0,"# PRESSDOWN");
            }

            // Menu is sent to the remote side but still returns false so the system also handles
            // it.
            if (translated == KeyEvent.KEYCODE_MENU) {
                return false; // 不消费，系统处理
            }
            return true;
        } catch (Exception ex) {
            VIULogger.water(android.util.Log.ERROR, TAG, "handleKeyDown error: " + ex.getMessage());
            return true;
        }
    }

    /**
     * Resets the once-per-hold flags, cancels hold timeouts, then follows the same filter,
     * gamepad, mapped and virtual-key path as key down, sending a release. Exceptions are logged
     * and the key is consumed.
     */
    @Override
    public boolean handleKeyUp(KeyEvent event) {
        try {
            // These resets happen for any key's release. For example, releasing Shift while Start
            // is held clears startLongPressFired, so Start's next auto-repeat schedules its
            // timeout again.
            keyReleased  = true;
            f8Down       = false;
            hashDown     = false;    // # 键抬起后允许再次触发
            startLongPressFired  = false;
            selectLongPressFired = false;

            int translated = KeyCommandResolver.getInstance().resolve(event);
            if (translated == KeyEvent.KEYCODE_UNKNOWN || translated == -1) {
                return true;
            }

            // Cancelling comes before the Menu and virtual-key checks, so a pending Select or
            // Start timeout is cancelled even when the release is later ignored.
            if (translated == KeyEvent.KEYCODE_BUTTON_SELECT) {
                String selectTimeoutKey = getSelectTimeoutKey();
                TimeoutManager.getInstance().cancel(selectTimeoutKey);
            }

            if (translated == KeyEvent.KEYCODE_BUTTON_START) {
                String startTimeoutKey = getStartTimeoutKey();
                TimeoutManager.getInstance().cancel(startTimeoutKey);
            }

            // Menu releases return before the virtual-key check and before any release is sent.
            if (translated == KeyEvent.KEYCODE_MENU) {
                // 不消费本次 Menu 事件，交给系统处理
                return false;
            }

            // 忽略虚拟按键
            if ((event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0) {
                return false;
            }

            if (translated == KeyEvent.KEYCODE_BUTTON_START) {
                startHeld = false;
            }
            //自定义组合键：Alt+F12 / Alt+F10
            if (translated == KeyEvent.KEYCODE_ALT_LEFT || translated == KeyEvent.KEYCODE_ALT_RIGHT) {
                altHeld = false;
            }

            // A filtered release is consumed after the held-state flags have already been cleared.
            if (keyEventFilter.filterKeyUp(event)) {
                return true;
            }

            // 手柄按键先交给 GamepadInputManager，已处理时跳过键盘发送
            boolean isGamePadEvent = InputDeviceUtils.isGamepadDevice(event.getDevice());
            boolean handledByGamepad = false;
            // Uses the same choice between mapped and plain handlers as key down, so a key's press
            // and release take the same path.
            if (isGamePadEvent ){
                if (DataCenter.getInstance().getPlayConfig().gamepadKeyMapEnabled) {
                    handledByGamepad = GamepadInputManager.getInstance().handleMappedKeyUp(event);
                }else {
                    handledByGamepad = GamepadInputManager.getInstance().handleKeyUp(event);
                }

            }

            if (!handledByGamepad) {
                if (DataCenter.getInstance().getPlayConfig().inputDisabled){
                    return true;
                }

                EventLogger.log(TAG,"handleKeyUp,input_KeyBoard cmd "+translated);
                ArrayList<MapListBean> mappings = GamepadInputManager.getInstance().findKeyMappings(translated);
                if (mappings == null || mappings.size() == 0) {
                    // Mode 2 sends the raw code with release code 4 and does not update
                    // modifierState.
                    if (DataCenter.getInstance().getPlayConfig().getKeyboardMode() == 2){
                        PlayerController.getInstance().getInputSender().sendKeyboardEvent((short) translated,
                                (byte) 4,
                                modifierFlags(event));
                    }else {
                        short vkCode = KeyCodeMapper.translateKeyCode(translated);
                        if (vkCode == 0) {
                            vkCode = KeyCodeMapper.translateKeyCodeFromEvent(translated, event);
                        }
                        if (vkCode == 0) {
                            return false;
                        }
                        // A Z release with Ctrl and Shift tracked queues the grab toggle and sends
                        // nothing.
                        if (updateModifierKey(translated, false)) {
                            return true;
                        }

                        if (!grabbedInput) {
                            return false;
                        }
                        byte modifier = modifierFlags(event);
                        // Keys that need Shift are released with bit 0x1 added to the event's own
                        // modifiers.
                        if (KeyCodeMapper.needsShift(translated)) {
                            modifier |= 0x1;
                        }
                        PlayerController.getInstance().getInputSender().sendKeyboardEvent(vkCode,
                                (byte) 4,
                                modifier);

                        // 需要 Shift 的按键，抬起后额外发送 0x8010 的抬起事件
                        if (KeyCodeMapper.needsShift(translated)) {
                            // Keys that KeyCodeMapper.needsShift flags get one more release with
                            // the fixed code 0x8010, carrying only the event's modifiers.
                            PlayerController.getInstance().getInputSender().sendKeyboardEvent((short) 0x8010, (byte) 4,
                                    modifierFlags(event));
                        }
                    }
                } else {
                    // Releasing a mapped key clears keyRepeating, so the next press sends the
                    // mapped list again.
                    keyRepeating = false;
                    GamepadInputManager.getInstance().sendMappedKeys(mappings,false);
                }
            }
            return true;
        }catch (Exception e){
            VIULogger.water(android.util.Log.ERROR, TAG, "handleKeyUp error: " + e.getMessage());
            return true;
        }
    }


    /**
     * Keys with no translation are dropped. The chord check uses the untranslated code, and
     * modifiers come from the tracked mask. This path does not check grabbedInput or
     * inputDisabled.
     */
    @Override
    public void keyboardEvent(boolean down, short keyCode) {
        short translated = KeyCodeMapper.translateKeyCode(keyCode);
        if (translated != 0) {
            if (updateModifierKey(keyCode, down)) {
                return;
            }
            if (down) {
                PlayerController.getInstance().getInputSender().sendKeyboardEvent(translated,
                        (byte) 3,
                        getModifierByte());
            } else {
                PlayerController.getInstance().getInputSender().sendKeyboardEvent(translated,
                        (byte) 4,
                        getModifierByte());
            }
        }
    }

    /**
     * Indexes 1 to 5 pass through unchanged as remote button numbers; any other index is logged
     * and dropped.
     */
    @Override
    public void mouseButtonEvent(int buttonIndex, boolean isDown) {
        byte buttonName;

        switch (buttonIndex) {
            case 1:
                buttonName = 1;
                break;
            case 2:
                buttonName = 2;
                break;
            case 3:
                buttonName = 3;
                break;
            case 4:
                // X1 = BACK = 4th button
                buttonName = 4;
                break;
            case 5:
                // X2 = FORWARD = 5th button
                buttonName = 5;
                break;
            default:
                VIULogger.water(android.util.Log.ERROR, TAG, "Unhandled button: " + buttonIndex);
                return;
        }

        if (isDown) {
            PlayerController.getInstance().getInputSender().sendMouseButtonDown(buttonName);
        } else {
            PlayerController.getInstance().getInputSender().sendMouseButtonUp(buttonName);
        }
    }

    /**
     * The short cast keeps the low 16 bits, so 40000 becomes -25536. Unlike sendRelativeAxes,
     * there is no clamping here.
     */
    @Override
    public void mouseMove(int x, int y) {
        PlayerController.getInstance().getInputSender().sendMouseMove((short)x, (short)y);
    }

    @Override
    public void mouseScroll(byte amount) {
        PlayerController.getInstance().getInputSender().sendMouseScroll(amount);
    }

    /**
     * App listeners see every generic motion event before it is handled, including events later
     * refused because input is released.
     */
    @Override
    public boolean onGenericMotion(View v, MotionEvent e) {
        logMotionEvent("onGenericMotion", e);
        APPListenerHelper.getInstance().dispatchOnGenericMotion(v, e);
        return handleMotionEvent(v, e);
    }

    /**
     * Touch events take the same path as generic motion but are not forwarded to the app
     * listeners.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        logMotionEvent("onTouch", e);
        return handleMotionEvent(v,e);
    }


}
