/*
 * Shows a dialog in which one on-screen control is resized and faded through two percentage
 * sliders, with a live preview of that control. The constructor inflates the layout, seeds the
 * sliders and labels, builds a single preview view for the button type and only then attaches
 * listeners. Slider moves update the stored percentages and resize or re-fade the preview. The
 * delete, apply-to-all and confirm buttons report to the optional OnButtonEditListener, passing
 * the current percentages where relevant, and then dismiss; the static helpers map percentages to
 * per-type dp sizes and alpha values and back.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.ConcentricCircleButton;
import com.telvatra.virtualtouch.input.VirtualJoystickView;

/**
 * 编辑按钮弹窗。
 * <p>支持按钮类型：
 * <ul>
 *   <li>LABEL_BUTTON — 纯文字按钮</li>
 *   <li>ICON_BUTTON  — 纯图标按钮</li>
 *   <li>JOYSTICK     — 摇杆（最小86dp，最大166dp）</li>
 *   <li>DPAD         — 方向键（最小86dp，最大166dp）</li>
 * </ul>
 */
public class ButtonEditDialog extends Dialog {

    public enum ButtonType { LABEL_BUTTON, ICON_BUTTON, JOYSTICK, DPAD }

    /**
     * Each type maps 0-100 percent linearly onto its own dp range, with 0 giving the minimum and
     * 100 the maximum.
     */
    private static final int LABEL_SIZE_MIN  = 20;  // 文字按钮最小尺寸(dp)
    private static final int LABEL_SIZE_MAX  = 60;  // 文字按钮最大尺寸(dp)
    private static final int ICON_SIZE_MIN   = 32;  // 图标按钮最小尺寸(dp)
    private static final int ICON_SIZE_MAX   = 72;  // 图标按钮最大尺寸(dp)
    private static final int JOYSTICK_SIZE_MIN = 86;// 摇杆最小尺寸(dp)
    private static final int JOYSTICK_SIZE_MAX = 166;// 摇杆最大尺寸(dp)
    private static final int DPAD_SIZE_MIN   = 86;  // 方向键最小尺寸(dp)
    private static final int DPAD_SIZE_MAX   = 166; // 方向键最大尺寸(dp)

    private final ButtonType buttonType;
    private final String label;
    private final int iconResId;

    /** 当前尺寸百分比（0-100）*/
    private int currentSizePercent;
    /** 当前透明度百分比（0-100）*/
    private int currentAlphaPercent;

    private FrameLayout previewContainer;
    private SeekBar seekbarSize, seekbarAlpha;
    private TextView tvSizePercent, tvAlphaPercent;
    private Button btnDelete, btnApplyGlobal, btnConfirm;

    /**
     * Null until setOnButtonEditListener is called; the button handlers then still dismiss but
     * report nothing.
     */
    private OnButtonEditListener listener;

    public interface OnButtonEditListener {
        /**
         * 确认编辑（当前按键）。
         * @param sizePercent  尺寸百分比（0-100）
         * @param alphaPercent 透明度百分比（0-100）
         */
        void onConfirm(int sizePercent, int alphaPercent);
        /**
         * 删除当前按键
         */
        void onDelete();
        /**
         * 应用到全局（所有同类型按键）
         */
        void onApplyGlobal(ButtonType type, int sizePercent, int alphaPercent);
    }

    /**
     * @param context       上下文
     * @param buttonType    按钮类型
     * @param label         文字标签（LABEL_BUTTON 时有效）
     * @param iconResId     图标资源 ID（ICON_BUTTON 时有效）
     * @param sizePercent   初始尺寸百分比 0-100
     * @param alphaPercent  初始透明度百分比 0-100
     */
    public ButtonEditDialog(Context context, ButtonType buttonType, String label,
                            int iconResId, int sizePercent, int alphaPercent) {
        super(context, R.style.EditButtonDialog);
        this.buttonType = buttonType;
        this.label = label;
        this.iconResId = iconResId;
        this.currentSizePercent = sizePercent;
        this.currentAlphaPercent = alphaPercent;
        // Runs in the constructor, so the views and preview exist as soon as the dialog is
        // created, before it is shown.
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_button, null);
        setContentView(rootView);

        previewContainer = rootView.findViewById(R.id.preview_container);
        seekbarSize = rootView.findViewById(R.id.seekbar_size);
        seekbarAlpha = rootView.findViewById(R.id.seekbar_alpha);
        tvSizePercent = rootView.findViewById(R.id.tv_size_percent);
        tvAlphaPercent = rootView.findViewById(R.id.tv_alpha_percent);
        btnDelete = rootView.findViewById(R.id.btn_delete);
        btnApplyGlobal = rootView.findViewById(R.id.btn_apply_global);
        btnConfirm = rootView.findViewById(R.id.btn_confirm);

        // Progress is set before setupListeners attaches the change listeners, so this initial
        // value triggers no preview update; createPreview sizes and fades the preview from the
        // same values instead.
        seekbarSize.setProgress(currentSizePercent);
        seekbarAlpha.setProgress(currentAlphaPercent);
        tvSizePercent.setText(currentSizePercent + "%");
        tvAlphaPercent.setText(currentAlphaPercent + "%");

        createPreview(context);
        setupListeners();
    }

    private void createPreview(Context context) {
        // Example: JOYSTICK at 50 percent is 86 + round(0.5 × 80) = 126 dp, which at density 2.0
        // is 252 px.
        int sizeDp = calculateSizeDp(buttonType, currentSizePercent);
        float density = context.getResources().getDisplayMetrics().density;
        int sizePx = Math.round(sizeDp * density);

        if (buttonType == ButtonType.JOYSTICK) {
            // The joystick preview ignores label and iconResId; only its size and alpha reflect
            // the settings.
            VirtualJoystickView joystick = new VirtualJoystickView(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = android.view.Gravity.CENTER;
            previewContainer.addView(joystick, lp);
        } else if (buttonType == ButtonType.DPAD) {
            ImageView dpadImage = new ImageView(context);
            dpadImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A zero resource id leaves the direction-pad preview as an empty but correctly sized
            // ImageView.
            if (iconResId != 0) {
                dpadImage.setImageResource(iconResId);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = android.view.Gravity.CENTER;
            previewContainer.addView(dpadImage, lp);
        } else {
            ConcentricCircleButton cb = new ConcentricCircleButton(context);
            // A null or empty label, or an icon button with id 0, falls through to a plain circle
            // with no centre content.
            if (buttonType == ButtonType.LABEL_BUTTON && label != null && !label.isEmpty()) {
                cb.setCenterText(label);
            } else if (buttonType == ButtonType.ICON_BUTTON && iconResId != 0) {
                cb.setCenterIcon(iconResId);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sizePx, sizePx);
            lp.gravity = android.view.Gravity.CENTER;
            previewContainer.addView(cb, lp);
        }
        // Applied after addView because updatePreviewAlpha acts on the container's first child,
        // which exists only from this point.
        updatePreviewAlpha();
    }

    private void setupListeners() {
        seekbarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for programmatic progress changes, since fromUser is not checked.
                currentSizePercent = progress;
                tvSizePercent.setText(progress + "%");
                updatePreviewSize();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekbarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentAlphaPercent = progress;
                tvAlphaPercent.setText(progress + "%");
                updatePreviewAlpha();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The listener is called before dismiss; delete reports no percentages.
        btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete();
            dismiss();
        });

        // Passes the dialog's buttonType so the receiver can limit the change to controls of the
        // same type.
        btnApplyGlobal.setOnClickListener(v -> {
            if (listener != null)
                listener.onApplyGlobal(buttonType, currentSizePercent, currentAlphaPercent);
            dismiss();
        });

        btnConfirm.setOnClickListener(v -> {
            if (listener != null)
                listener.onConfirm(currentSizePercent, currentAlphaPercent);
            dismiss();
        });
    }

    private void updatePreviewSize() {
        int sizeDp = calculateSizeDp(buttonType, currentSizePercent);
        float density = getContext().getResources().getDisplayMetrics().density;
        // Truncates where createPreview rounds, so the same dp can differ by one pixel: 30 dp at
        // density 2.625 is 78.75, giving 79 px at first and 78 px after a slider move.
        int sizePx = (int)(sizeDp * density);
        // createPreview adds a single preview view, and this method relies on it being the
        // container's first child.
        if (previewContainer.getChildCount() > 0) {
            View child = previewContainer.getChildAt(0);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            lp.width = sizePx;
            lp.height = sizePx;
            lp.gravity = android.view.Gravity.CENTER;
            child.setLayoutParams(lp);
        }
    }

    private void updatePreviewAlpha() {
        float alpha = calculateAlpha(currentAlphaPercent);
        if (previewContainer.getChildCount() > 0) {
            previewContainer.getChildAt(0).setAlpha(alpha);
        }
    }

    // ---- 静态计算工具 ----

    public static int calculateSizeDp(ButtonType type, int percent) {
        int min, max;
        switch (type) {
            case ICON_BUTTON:  min = ICON_SIZE_MIN;     max = ICON_SIZE_MAX;     break;
            case JOYSTICK:     min = JOYSTICK_SIZE_MIN; max = JOYSTICK_SIZE_MAX; break;
            case DPAD:         min = DPAD_SIZE_MIN;     max = DPAD_SIZE_MAX;     break;
            default:           min = LABEL_SIZE_MIN;    max = LABEL_SIZE_MAX;    break;
        }
        // Percent is not clamped here, so values outside 0-100 give sizes outside the range; for
        // example LABEL_BUTTON at 25 percent is 20 + round(0.25 × 40) = 30 dp.
        return min + (int) Math.round(percent / 100.0 * (max - min));
    }

    public static float calculateAlpha(int alphaPercent) {
        // Clamps to 0-100 before dividing, so 120 gives 1.0 and -5 gives 0.0.
        return Math.max(0, Math.min(100, alphaPercent)) / 100.0f;
    }

    /**
     * Inverse of calculateSizeDp, clamped to 0-100: ICON_BUTTON at 52 dp gives (52 - 32) / 40 ×
     * 100 = 50, and any size below 32 dp gives 0.
     */
    public static int calculateSizePercent(ButtonType type, int sizeDp) {
        int min, max;
        switch (type) {
            case ICON_BUTTON:  min = ICON_SIZE_MIN;     max = ICON_SIZE_MAX;     break;
            case JOYSTICK:     min = JOYSTICK_SIZE_MIN; max = JOYSTICK_SIZE_MAX; break;
            case DPAD:         min = DPAD_SIZE_MIN;     max = DPAD_SIZE_MAX;     break;
            default:           min = LABEL_SIZE_MIN;    max = LABEL_SIZE_MAX;    break;
        }
        // Guards the division below for a type whose minimum equals its maximum; none of the
        // current ranges is empty.
        if (max == min) return 50;
        // 基于当前尺寸反算百分比
        return Math.max(0, Math.min(100, Math.round((float) (sizeDp - min) / (max - min) * 100f)));
    }

    public static int calculateAlphaPercent(float alpha) {
        // Clamps alpha to 0-1 and rounds, so 0.456 gives 46 and 1.3 gives 100.
        return Math.round(Math.max(0, Math.min(1, alpha)) * 100);
    }

    /**
     * Can be called at any time before a button is tapped, since the click handlers read the field
     * only when clicked.
     */
    public void setOnButtonEditListener(OnButtonEditListener listener) {
        this.listener = listener;
    }
}
