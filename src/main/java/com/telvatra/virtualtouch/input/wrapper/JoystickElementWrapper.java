/*
 * Turns the on-screen joystick into either analog stick output or WASD-style key presses.
 * createView builds the view and registers a direction listener. Each direction change goes one of
 * two ways, chosen by showDirectionLabels: it is scaled to signed 16-bit axes for the left or
 * right stick, or it goes through handleWASDKeyInput. In key mode, four booleans record which keys
 * have been sent down, so each press gets one release and cleanup can release whatever is still
 * held. The mode, the stick side and the icon name are saved to and restored from
 * InputConfiguration.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.MouseKeyCode;
import com.telvatra.virtualtouch.input.VirtualJoystickView;
import com.telvatra.virtualtouch.input.base.InputConfiguration;

/**
 * 摇杆元素封装类
 */
public class JoystickElementWrapper extends InputElementWrapper {
    
    /**
     * Null until createView runs, which is why every method that touches it checks for null first.
     */
    private VirtualJoystickView virtualJoystick;
    
    // 显示方向标签开关（默认否）
    private boolean showDirectionLabels = false;
    /**
     * Fallback name used when a loaded configuration has no String under "centerIcon".
     */
    private static final String DEFAULT_CENTER_ICON = "ic_stick_center";

    public static final String STICK_SIDE_LEFT = "left";
    public static final String STICK_SIDE_RIGHT = "right";

    // 映射到的摇杆（左/右）
    private String stickSide = STICK_SIDE_LEFT;

    /**
     * Only the name is stored and saved. Only loadCustomProperties, or setCenterIcon with the
     * default drawable, changes it.
     */
    private String centerIconName = "ic_stick_center";
    
    // WASD按键状态跟踪
    private boolean isWPressed = false;
    private boolean isAPressed = false;
    private boolean isSPressed = false;
    private boolean isDPressed = false;
    
    @Override
    protected View createView(Context context) {
        // The listener reads showDirectionLabels and stickSide each time it fires, so the setters
        // take effect on the next direction change without rebuilding the view.
        virtualJoystick = new VirtualJoystickView(context);

        // 设置中心图标
        virtualJoystick.setCenterIcon(R.drawable.ic_stick_center);
        
        // 设置摇杆事件监听器
        virtualJoystick.setOnDirectionChangeListener(new VirtualJoystickView.OnDirectionChangeListener() {
            @Override
            public void onDirectionChange(float x, float y) {
                // With no bridge the change is dropped completely; in key mode the pressed flags
                // are not updated either.
                if (inputBridge == null) return;
                if (showDirectionLabels) {
                    // 键盘输入模式：处理WASD按键
                    handleWASDKeyInput(x, y);
                } else {
                    // 摇杆模式：映射到左/右摇杆
                    int valueX = 0, valueY = 0;
                    // Positive values scale by 32767 and negative ones by 32768, so inputs from -1
                    // to 1 span the full short range. For example, x=0.5 gives 16383 (16383.5
                    // truncated) and x=-0.5 gives -16384.
                    if (x > 0) {
                        valueX = (int) (x * 0x7FFF);
                    } else {
                        valueX = (int) (x * 0x8000);
                    }
                    if (y > 0) {
                        valueY = (int) (y * 0x7FFF);
                    } else {
                        valueY = (int) (y * 0x8000);
                    }

                    // Narrows to the 16-bit values that the bridge's stick methods take.
                    short sx = (short) valueX;
                    short sy = (short) valueY;
                    // Any side other than "right" feeds the left stick, which matches
                    // setStickSide's normalisation.
                    if (STICK_SIDE_RIGHT.equals(stickSide)) {
                        inputBridge.sendRightStick(sx, sy);
                    } else {
                        inputBridge.sendLeftStick(sx, sy);
                    }
                }
            }
        });
        
        return virtualJoystick;
    }
    
    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // Before createView there is no view, so touches are reported as not consumed.
        if (virtualJoystick != null) {
            return virtualJoystick.onTouchEvent(event);
        }
        return false;
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {
        // These keys must match the ones loadCustomProperties reads.
        config.setProperty("showDirectionLabels", showDirectionLabels);
        config.setProperty("stickSide", stickSide);
        config.setProperty("centerIcon", centerIconName);
    }

    @Override
    protected void loadCustomProperties(InputConfiguration config) {
        // Missing or wrongly typed values are skipped, so the current settings stay. Going through
        // the setters also updates the view if it exists.
        Object labels = config.getProperty("showDirectionLabels");
        if (labels instanceof Boolean) {
            setShowDirectionLabels((Boolean) labels);
        }
        Object side = config.getProperty("stickSide");
        if (side instanceof String) {
            setStickSide((String) side);
        }
        // When no icon name is stored, the default is written back so that a later save or read of
        // the configuration sees it.
        Object icon = config.getProperty("centerIcon");
        if (icon instanceof String) {
            centerIconName = (String) icon;
        } else {
            centerIconName = DEFAULT_CENTER_ICON;
            config.setProperty("centerIcon", DEFAULT_CENTER_ICON);
        }
    }

    @Override
    public String getElementType() {
        return "joystick";
    }

    public VirtualJoystickView getVirtualJoystick() {
        return virtualJoystick;
    }

    public void setCenterIcon(int resId) {
        if (virtualJoystick != null) {
            virtualJoystick.setCenterIcon(resId);
        }
        // Any other resource id changes the view but leaves centerIconName as it was.
        if (resId == R.drawable.ic_stick_center) {
            centerIconName = "ic_stick_center";
        }
    }

    /**
     * 显示方向标签开关
     */
    public void setShowDirectionLabels(boolean show) {
        // The flag is kept even before the view exists; the view is updated only if it has been
        // created.
        this.showDirectionLabels = show;
        if (virtualJoystick != null) {
            virtualJoystick.setShowDirectionLabels(show);
        }
    }

    /**
     * 设置映射到左/右摇杆
     */
    public void setStickSide(String side) {
        // Every value other than exactly "right", including null, selects the left stick.
        if (STICK_SIDE_RIGHT.equals(side)) {
            stickSide = STICK_SIDE_RIGHT;
        } else {
            stickSide = STICK_SIDE_LEFT;
        }
    }
    
    /**
     * 处理WASD摇杆按键输入
     */
    private void handleWASDKeyInput(float x, float y) {
        // 计算按键状态
        boolean wPressed = y > 0.3f;    // 向上
        // Each axis has its own 0.3 threshold, so a diagonal holds two keys. For example, x=0.5,
        // y=0.5 holds W and D, while x=0.5, y=0.2 holds only D.
        boolean sPressed = y < -0.3f;   // 向下
        boolean aPressed = x < -0.3f;   // 向左
        boolean dPressed = x > 0.3f;    // 向右
        
        // W键处理
        if (wPressed && !isWPressed) {
            // A press is sent only on the change from not held to held, so repeated callbacks at
            // the same position send nothing more.
            sendKeyPress((short) 87);
            isWPressed = true;
        }
        
        // A键处理
        if (aPressed && !isAPressed) {
            sendKeyPress((short) 65);
            isAPressed = true;
        }
        
        // S键处理
        if (sPressed && !isSPressed) {
            sendKeyPress((short) 83);
            isSPressed = true;
        }
        
        // D键处理
        if (dPressed && !isDPressed) {
            sendKeyPress((short) 68);
            isDPressed = true;
        }
        
        // 处理按键释放
        if (!wPressed && isWPressed) {
            // Releases run after all the presses. Swinging from W straight to S in one callback
            // therefore sends S down before W up.
            sendKeyRelease((short) 87);
            isWPressed = false;
        }
        
        if (!aPressed && isAPressed) {
            sendKeyRelease((short) 65);
            isAPressed = false;
        }
        
        if (!sPressed && isSPressed) {
            sendKeyRelease((short) 83);
            isSPressed = false;
        }
        
        if (!dPressed && isDPressed) {
            sendKeyRelease((short) 68);
            isDPressed = false;
        }
    }
    
    /**
     * 发送按键按下事件
     */
    private void sendKeyPress(short keyCode) {
        // With no bridge the event is lost, but the caller still flips its pressed flag.
        if (inputBridge != null) {
            inputBridge.sendKeyboardInput(keyCode, MouseKeyCode.KEY_STATE_DOWN, (byte)0);
        }
    }
    
    /**
     * 发送按键释放事件
     */
    private void sendKeyRelease(short keyCode) {
        if (inputBridge != null) {
            inputBridge.sendKeyboardInput(keyCode, MouseKeyCode.KEY_STATE_UP, (byte)0);
        }
    }
    
    @Override
    public void cleanup() {
        // 清理键盘输入模式下的按键状态
        if (showDirectionLabels) {
            // In key mode, each key still marked held gets one release and its flag is reset.
            if (isWPressed) {
                sendKeyRelease((short) 87);
                isWPressed = false;
            }
            if (isAPressed) {
                sendKeyRelease((short) 65);
                isAPressed = false;
            }
            if (isSPressed) {
                sendKeyRelease((short) 83);
                isSPressed = false;
            }
            if (isDPressed) {
                sendKeyRelease((short) 68);
                isDPressed = false;
            }
        } else {
            // 清理摇杆模式下的状态，复位到中位
            if (inputBridge != null) {
                // In stick mode, the mapped stick is sent back to (0, 0).
                if (STICK_SIDE_RIGHT.equals(stickSide)) {
                    inputBridge.sendRightStick((short)0, (short)0);
                } else {
                    inputBridge.sendLeftStick((short)0, (short)0);
                }
            }
        }
        
        // 调用父类的cleanup方法
        super.cleanup();
    }
}
