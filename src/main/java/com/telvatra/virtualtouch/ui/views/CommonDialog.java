/*
 * Provides a confirm-style dialog whose title, message, colours and one or two buttons are set
 * through chained setters that each return the dialog. init binds the views in the constructor, so
 * the setters can be called right away. setButtons shows both buttons at equal width, while
 * setSingleButton hides the left button and divider and stretches the right one. Each button
 * handler dismisses the dialog before calling the supplied listener, which may be null.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;

public class CommonDialog extends Dialog {
    private TextView tvTitle;
    private TextView tvContent;
    private View titleContainer;
    private TextView btnLeft;
    private TextView btnRight;
    private View btnDivider;

    public CommonDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_common);
        setCancelable(true);

        tvTitle = findViewById(R.id.tvTitle);
        tvContent = findViewById(R.id.tvContent);
        titleContainer = findViewById(R.id.titleContainer);
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnDivider = findViewById(R.id.btnDivider);
    }

    public CommonDialog setTitleText(String title) {
        tvTitle.setText(title);
        return this;
    }

    /**
     * Hides the container and the title text together, so a hidden title takes no space.
     */
    public CommonDialog setTitleVisibility(boolean visible) {
        titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        tvTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public CommonDialog setContentText(String content) {
        tvContent.setText(content);
        return this;
    }

    public CommonDialog setTitleTextColor(int color) {
        tvTitle.setTextColor(color);
        return this;
    }

    public CommonDialog setContentTextColor(int color) {
        tvContent.setTextColor(color);
        return this;
    }

    public CommonDialog setLeftButtonTextColor(int color) {
        btnLeft.setTextColor(color);
        return this;
    }

    public CommonDialog setRightButtonTextColor(int color) {
        btnRight.setTextColor(color);
        return this;
    }

    /**
     * Colours btnRight because setSingleButton uses the right button as the single one.
     */
    public CommonDialog setSingleButtonTextColor(int color) {
        btnRight.setTextColor(color);
        return this;
    }

    public CommonDialog setButtons(String leftText, View.OnClickListener leftListener,
                                   String rightText, View.OnClickListener rightListener) {
        // Restores the visibility and weights that an earlier setSingleButton may have changed, so
        // the dialog can switch back to two buttons.
        btnLeft.setVisibility(View.VISIBLE);
        btnDivider.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.VISIBLE);

        resetButtonWeight();

        btnLeft.setText(leftText);
        btnRight.setText(rightText);

        // The dialog is dismissed first and the listener then runs; a null listener just closes
        // the dialog.
        btnLeft.setOnClickListener(v -> {
            dismiss();
            if (leftListener != null) {
                leftListener.onClick(v);
            }
        });

        btnRight.setOnClickListener(v -> {
            dismiss();
            if (rightListener != null) {
                rightListener.onClick(v);
            }
        });

        return this;
    }

    public CommonDialog setSingleButton(String text, View.OnClickListener listener) {
        btnLeft.setVisibility(View.GONE);
        btnDivider.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Width MATCH_PARENT with weight 0 lets the right button take the full width instead of
        // sharing it.
        params.weight = 0;
        btnRight.setLayoutParams(params);

        btnRight.setText(text);
        btnRight.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });

        return this;
    }

    private void resetButtonWeight() {
        // Width 0 with weight 1 gives each button an equal share of the row; one params object is
        // shared by both buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1.0f
        );
        btnLeft.setLayoutParams(params);
        btnRight.setLayoutParams(params);
    }
}
