/*
 * Builds a small panel of five round buttons on a two-column grid and maps touches on them to
 * mouse actions through the bridge. The middle, left and right buttons send a button-down when
 * touched and a button-up on lift or cancel. The scroll buttons send one scroll step at once, then
 * keep repeating through a runnable posted on the panel while they are held. activeScrollAmount is
 * the state shared by startScroll, stopScroll and that runnable. cleanup stops the repetition
 * before handing off to the parent.
 */
package com.telvatra.virtualtouch.input.wrapper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.ConcentricCircleButton;
import com.telvatra.virtualtouch.input.MouseKeyCode;
import com.telvatra.virtualtouch.input.base.InputConfiguration;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;

public class MouseElementWrapper extends InputElementWrapper {

    /**
     * Sizes in dp, converted to pixels with the display density in createView.
     */
    public static final int BUTTON_SIZE_DP = 42;
    public static final int BUTTON_GAP_DP = 10;
    public static final int RIGHT_MARGIN_DP = 26;
    /**
     * Holding a scroll button sends a step at 0 ms, the next at 300 ms, then one every 80 ms (380,
     * 460, ...).
     */
    private static final long SCROLL_REPEAT_INITIAL_DELAY_MS = 300;
    private static final long SCROLL_REPEAT_INTERVAL_MS = 80;

    public interface OnCloseListener {
        void onClose();
    }

    private FrameLayout mousePanel;
    private OnCloseListener closeListener;
    /**
     * Holds +1 or -1 while a scroll button is held and 0 otherwise; the repeat runnable stops once
     * it reads 0.
     */
    private int activeScrollAmount = 0;

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    protected View createView(Context context) {
        // At density 2.0, buttonSize is 84 px and gap is 20 px. The right column then sits at
        // x=104 and the rows at y=0, 104, 208 and 312.
        float density = context.getResources().getDisplayMetrics().density;
        int buttonSize = (int) (BUTTON_SIZE_DP * density);
        int gap = (int) (BUTTON_GAP_DP * density);

        mousePanel = new FrameLayout(context);
        // The panel is two columns by four rows; at density 2.0 that is 188 by 396 px.
        mousePanel.setLayoutParams(new FrameLayout.LayoutParams(
                2 * buttonSize + gap,
                4 * buttonSize + 3 * gap));

        // 右列：滚轮上、中键、滚轮下（上下排列）
        addButton(R.drawable.ic_mouse_scroll_up, buttonSize + gap, 0, buttonSize, v -> {
            startScroll(1);
        }, v -> {
            stopScroll(v);
        });
        // The middle button takes the second row of the right column.
        addButton(R.drawable.ic_mouse_middle, buttonSize + gap, buttonSize + gap, buttonSize, v -> sendMouseButtonDown(MouseKeyCode.MIDDLE), v -> sendMouseButtonUp(MouseKeyCode.MIDDLE));
        // Scroll-down sits in the third row and repeats with -1 while held.
        addButton(R.drawable.ic_mouse_scroll_down, buttonSize + gap, 2 * (buttonSize + gap), buttonSize, v -> {
            startScroll(-1);
        }, v -> {
            stopScroll(v);
        });
        // 最后一行：左右键
        addButton(R.drawable.ic_mouse_left, 0, 3 * (buttonSize + gap), buttonSize, v -> sendMouseButtonDown(MouseKeyCode.LEFT), v -> sendMouseButtonUp(MouseKeyCode.LEFT));
        // The bottom row has left and right; the left column above them stays empty.
        addButton(R.drawable.ic_mouse_right, buttonSize + gap, 3 * (buttonSize + gap), buttonSize, v -> sendMouseButtonDown(MouseKeyCode.RIGHT), v -> sendMouseButtonUp(MouseKeyCode.RIGHT));

        return mousePanel;
    }

    private void performCloseAction() {
        stopScroll(null);
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    @Override
    public void init(FrameLayout container, GamePadInputBridge inputBridge) {
        super.init(container, inputBridge);
        setupMouseListeners();
    }

    private void addButton(int resId, int x, int y, int size, View.OnClickListener down, View.OnClickListener up) {
        ConcentricCircleButton button = new ConcentricCircleButton(context);
        button.setCenterIcon(resId);
        // The scroll icons are drawn on their own, without the button chrome.
        button.setDrawButtonChrome(!isStandaloneButtonIcon(resId));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.leftMargin = x;
        params.topMargin = y;
        button.setLayoutParams(params);
        // Every action returns true, so the button keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        button.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    down.onClick(v);
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    up.onClick(v);
                    // performClick runs only on a real lift, after the up callback.
                    v.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    // On cancel the up callback still runs, so a button or scroll is not left
                    // active on the host when the gesture is taken away.
                    up.onClick(v);
                    return true;
                default:
                    return true;
            }
        });
        mousePanel.addView(button);
    }

    private boolean isStandaloneButtonIcon(int resId) {
        return resId == R.drawable.ic_mouse_scroll_up
                || resId == R.drawable.ic_mouse_scroll_down;
    }

    private void sendMouseButtonDown(byte button) {
        // With no bridge, presses and releases are dropped without being recorded.
        if (inputBridge != null) {
            inputBridge.sendMouseButtonDown(button);
        }
    }

    private void sendMouseButtonUp(byte button) {
        if (inputBridge != null) {
            inputBridge.sendMouseButtonUp(button);
        }
    }

    private void startScroll(int amount) {
        // The amount is set before posting, so the runnable sees it on its first run.
        activeScrollAmount = amount;
        sendScroll(amount);
        if (mousePanel != null) {
            // Any pending repeat is removed first, so pressing a scroll button again never starts
            // a second repeat chain.
            mousePanel.removeCallbacks(repeatScrollRunnable);
            mousePanel.postDelayed(repeatScrollRunnable, SCROLL_REPEAT_INITIAL_DELAY_MS);
        }
    }

    private void stopScroll(View v) {
        // Zeroing the amount also stops a run already taken off the queue, because the runnable
        // checks it first.
        activeScrollAmount = 0;
        if (mousePanel != null) {
            mousePanel.removeCallbacks(repeatScrollRunnable);
        }
    }

    private void sendScroll(int amount) {
        if (inputBridge != null) {
            // Only +1 and -1 are passed here, so the byte cast keeps the value unchanged.
            inputBridge.sendMouseScroll((byte) amount);
        }
    }

    private final Runnable repeatScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (activeScrollAmount == 0) {
                return;
            }
            sendScroll(activeScrollAmount);
            if (mousePanel != null) {
                // The runnable reposts itself; only removeCallbacks or a zero amount ends the
                // chain.
                mousePanel.postDelayed(this, SCROLL_REPEAT_INTERVAL_MS);
            }
        }
    };

    @Override
    public void cleanup() {
        // Stops any running scroll repetition before the parent cleanup.
        stopScroll(null);
        super.cleanup();
    }

    private void setupMouseListeners() {}

    @Override
    protected boolean handleGameInput(MotionEvent event) {
        // The buttons handle their own touches, so nothing is consumed here.
        return false;
    }

    @Override
    protected void saveCustomProperties(InputConfiguration config) {}

    @Override
    protected void loadCustomProperties(InputConfiguration config) {}

    @Override
    public String getElementType() {
        return "mouse";
    }
}
