/*
 * A second confirmation step before hanging up. The confirm button closes the dialog and then
 * calls the listener given at construction. The cancel button, a back press or a touch outside
 * only close it. The theme supplies the look, and show() then fixes the width.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;

/**
 * 挂机的第二步确认。确定后回调 OnHangUpListener，取消只关闭。
 */
public class HangUpFollowDialog extends Dialog {

    /**
     * May be null; the confirm handler checks for null first, so with no listener a confirm only
     * closes the dialog.
     */
    private final StreamSettingsView.OnHangUpListener onHangUpListener;

    public HangUpFollowDialog(Context context, StreamSettingsView.OnHangUpListener listener) {
        super(context, R.style.HangUpDialogTheme);
        this.onHangUpListener = listener;
        // The content view must be set before the findViewById calls below, or they would find no
        // buttons.
        setContentView(R.layout.dialog_hang_up_follow);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        TextView btnCancel = findViewById(R.id.btnHangUpCancel);
        TextView btnConfirm = findViewById(R.id.btnHangUpConfirm);
        btnCancel.setOnClickListener(v -> dismiss());
        btnConfirm.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so whatever the listener opens or
            // finishes happens with the dialog already gone.
            dismiss();
            if (onHangUpListener != null) {
                onHangUpListener.onHangUp();
            }
        });
    }

    /** 窗口背景与变暗由 HangUpDialogTheme 给出，这里只定宽度 */
    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // The width is 320 dp turned into pixels; for example, a density of 2.75 gives
            // round(880.0) = 880 px, and the height follows the content.
            window.setLayout(Math.round(320 * getContext().getResources().getDisplayMetrics().density),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
