/*
 * Shows a hang-up confirmation dialog from a layout and, on confirm, opens a follow-up dialog that
 * receives the same listener. show() sizes everything from the screen metrics. First the time card
 * is sized from 70% of the screen height, then the dialog width is derived from the card's new
 * width. That order matters, because resolveDialogWidth reads the width that updateTimeCardSize
 * wrote.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;

public class HangUpDialog extends Dialog {

    private TextView tvRemainingMinutes;
    private final StreamSettingsView.OnHangUpListener onHangUpListener;
    /**
     * This is the text shown until setRemainingMinutes is called; init writes it to the view in
     * the constructor.
     */
    private String remainingMinutes = "20";
    /**
     * This is the card's width-to-height ratio; its height is 38% of the dialog height, and the
     * dialog is 70% of the screen height.
     */
    private static final float TIME_CARD_ASPECT_RATIO = 2.6296296f;
    private static final float TIME_CARD_HEIGHT_RATIO = 0.38f;
    private static final float DIALOG_HEIGHT_RATIO = 0.70f;

    public HangUpDialog(Context context, StreamSettingsView.OnHangUpListener listener) {
        super(context, R.style.HangUpDialogTheme);
        this.onHangUpListener = listener;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_hang_up);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        tvRemainingMinutes = findViewById(R.id.tvHangUpRemainingMinutes);
        View btnClose = findViewById(R.id.btnDialogClose);
        TextView btnCancel = findViewById(R.id.btnHangUpCancel);
        TextView btnConfirm = findViewById(R.id.btnHangUpConfirm);
        tvRemainingMinutes.setText(remainingMinutes);

        btnClose.setOnClickListener(v -> dismiss());
        btnCancel.setOnClickListener(v -> dismiss());
        btnConfirm.setOnClickListener(v -> {
            dismiss();
            // The listener is not called here; it is only passed on to HangUpFollowDialog.
            new HangUpFollowDialog(getContext(), onHangUpListener).show();
        });
    }

    /**
     * The setter returns this so it can be chained before show(). It updates both the stored value
     * and the view when the view is bound.
     */
    public HangUpDialog setRemainingMinutes(String minutes) {
        this.remainingMinutes = minutes;
        if (tvRemainingMinutes != null) {
            tvRemainingMinutes.setText(minutes);
        }
        return this;
    }

    @Override
    public void show() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int dialogHeight = Math.round(metrics.heightPixels * DIALOG_HEIGHT_RATIO);
        // The card is sized first because resolveDialogWidth reads its layout width. For example,
        // on a 2400x1080 screen at density 3, the height is 756, the card is 755x287 and the
        // dialog width is min(935, 2160) = 935.
        updateTimeCardSize(dialogHeight, metrics.widthPixels);
        int dialogWidth = resolveDialogWidth(metrics.widthPixels);
        // 显示前后各设置一次窗口尺寸，确保 show() 之后仍然生效
        prepareWindow(dialogWidth, dialogHeight);
        super.show();
        prepareWindow(dialogWidth, dialogHeight);
    }

    private void prepareWindow(int dialogWidth, int dialogHeight) {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        window.setGravity(Gravity.CENTER);
        // The transparent window background lets the layout's own shape show, the dim level is
        // 0.55, and window animations are turned off.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(0);

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.55f;
        params.width = dialogWidth;
        params.height = dialogHeight;
        window.setAttributes(params);
        window.setLayout(dialogWidth, dialogHeight);
    }

    private void updateTimeCardSize(int dialogHeight, int screenWidth) {
        View timeCard = findViewById(R.id.layoutHangUpTimeCard);
        if (timeCard == null) {
            return;
        }

        int timeCardHeight = Math.round(dialogHeight * TIME_CARD_HEIGHT_RATIO);
        int timeCardWidth = Math.round(timeCardHeight * TIME_CARD_ASPECT_RATIO);
        int maxTimeCardWidth = screenWidth - dp(100);
        if (timeCardWidth > maxTimeCardWidth) {
            timeCardWidth = maxTimeCardWidth;
            // When the card would be wider than the screen minus 100dp, its width is capped and
            // its height is recomputed from the aspect ratio, so the proportions stay the same.
            timeCardHeight = Math.round(timeCardWidth / TIME_CARD_ASPECT_RATIO);
        }

        ViewGroup.LayoutParams params = timeCard.getLayoutParams();
        params.width = timeCardWidth;
        params.height = timeCardHeight;
        timeCard.setLayoutParams(params);
    }

    private int resolveDialogWidth(int screenWidth) {
        View timeCard = findViewById(R.id.layoutHangUpTimeCard);
        int timeCardWidth = timeCard == null || timeCard.getLayoutParams() == null
                ? 0
                : timeCard.getLayoutParams().width;
        // If the card is missing or its width is still a non-positive constant such as
        // MATCH_PARENT or WRAP_CONTENT, 340dp is used instead.
        if (timeCardWidth <= 0) {
            timeCardWidth = dp(340);
        }
        // The dialog is the card width plus 60dp, capped at the screen width minus 80dp.
        return Math.min(timeCardWidth + dp(60), screenWidth - dp(80));
    }

    private int dp(float value) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, so at density
        // 2.75, 100dp becomes 275px.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
