/*
 * Builds a two-part reminder banner in code. The top part is a dark strip holding a low-balance
 * message, a recharge image button, a "later" text and a close button. Below it sits a small tab
 * that shows or hides that strip. The host passes the minutes left through setRemainingMinutes,
 * which rewrites the message and decides whether the close button shows, and wires the recharge
 * and close actions through the two listener setters. A warning sound starts each time the view is
 * attached to a window, and its player is released on detach.
 */
package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;

public class StreamBalanceReminderView extends LinearLayout {
    /**
     * Shared ARGB fill for the strip and the tab, so the two read as one shape; the 0xE6 alpha
     * leaves it slightly see-through.
     */
    private static final int CONTENT_COLOR = 0xE6262626;

    private LinearLayout contentView;
    private TextView messageView;
    private View closeButton;
    private ImageView toggleIcon;
    /**
     * Starts true because the strip is added visible; toggleExpanded flips it and keeps the
     * strip's visibility and the tab icon in step with it.
     */
    private boolean expanded = true;
    /**
     * Never negative, because setRemainingMinutes clamps it. It is 0 until first set, so the text
     * built in createMessage during construction shows 0 minutes.
     */
    private long remainingMinutes;
    /**
     * Holds a player only between a successful playReminderSound and the next release; each attach
     * creates a new one.
     */
    private MediaPlayer reminderPlayer;

    public StreamBalanceReminderView(Context context) {
        this(context, null);
    }

    public StreamBalanceReminderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Child order matters: the strip is child 0 and the tab child 1. When the strip is GONE, this
     * vertical layout collapses to just the tab.
     */
    private void initialize() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        contentView = createContentView();
        addView(contentView, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // The tab has a fixed 100x28dp size, independent of how wide the strip is.
        addView(createToggleControl(), new LayoutParams(dp(100), dp(28)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so removing and re-adding the view plays the sound again.
        playReminderSound();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Each attach creates a new player, so without this release one player would stay
        // allocated per attach.
        releaseReminderPlayer();
    }

    private void playReminderSound() {
        try {
            // MediaPlayer.create prepares the resource itself and returns null instead of throwing
            // when it cannot, hence both the null check and the catch.
            reminderPlayer = MediaPlayer.create(getContext(), R.raw.balance_warning);
            if (reminderPlayer == null) {
                return;
            }
            reminderPlayer.start();
        } catch (Exception ignored) {
            // Any failure leaves no player, so the release on detach does nothing and the banner
            // simply shows without sound.
            reminderPlayer = null;
        }
    }

    private void releaseReminderPlayer() {
        if (reminderPlayer == null) {
            return;
        }
        try {
            reminderPlayer.release();
        } catch (Exception ignored) {
        } finally {
            // Cleared in finally so that even a failing release is never attempted a second time.
            reminderPlayer = null;
        }
    }

    /**
     * Children are added as message, go-now button, later text, close button; getGoNowButton
     * depends on the button being index 1.
     */
    private LinearLayout createContentView() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(16), dp(8), dp(16), dp(8));
        view.setBackground(createRoundedContentBackground());

        view.addView(createMessage(), new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // The 4 is a margin in dp, converted inside marginLayoutParams; the image is scaled to fit
        // a 56x17dp box.
        view.addView(createGoNowButton(), marginLayoutParams(dp(56), dp(17), 4));
        view.addView(createLaterText(), marginLayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                4));
        // Kept in a field because setRemainingMinutes and the close-listener methods reach it
        // directly rather than by child index.
        closeButton = createCloseButton();
        view.addView(closeButton, marginLayoutParams(dp(20), dp(20), 4));
        return view;
    }

    /**
     * Returns child 1 of the strip, which is the image from createGoNowButton. Inserting a child
     * before it would change what this returns and where setOnGoNowClickListener attaches.
     */
    public View getGoNowButton() {
        return contentView.getChildAt(1);
    }

    /**
     * Example: 5 stores 5, shows it in the text and makes the close button visible. 2 shows 2 and
     * hides the button. -3 stores 0 and hides the button.
     */
    public void setRemainingMinutes(long remainingMinutes) {
        this.remainingMinutes = Math.max(0, remainingMinutes);
        if (messageView != null) {
            messageView.setText(buildReminderText());
        }
        if (closeButton != null) {
            closeButton.setVisibility(remainingMinutes > 2 ? VISIBLE : GONE);
        }
    }

    /**
     * The fixed prefix before the number is seven characters long, so the number always starts at
     * index 7 and ends at 7 plus its digit count; for 12 the span covers indices 7 and 8. Changing
     * the prefix means changing start.
     */
    private SpannableString buildReminderText() {
        String value = String.valueOf(remainingMinutes);
        String text = "剩余时长不足 " + value + " 分钟，为避免影响体验，请尽快充值！";
        SpannableString spannableString = new SpannableString(text);
        int start = 7;
        int end = start + value.length();
        // Only the number is coloured green. SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from
        // spreading to text inserted at either edge.
        spannableString.setSpan(new ForegroundColorSpan(0xFF97FF4F), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private TextView createMessage() {
        // Sets the field as a side effect so setRemainingMinutes can later replace the text.
        messageView = new TextView(getContext());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        messageView.setTextColor(Color.WHITE);
        messageView.setText(buildReminderText());
        // A long message is cut with an ellipsis instead of wrapping, which keeps the strip's
        // height constant.
        messageView.setSingleLine(true);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        return messageView;
    }

    private ImageView createGoNowButton() {
        ImageView button = new ImageView(getContext());
        button.setImageResource(R.drawable.to_now);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Gives screen readers a label, since the image carries no text of its own.
        button.setContentDescription("立即前往充值中心");
        return button;
    }

    private TextView createLaterText() {
        TextView textView = createTextView("稍后再说", 10, Color.WHITE);
        // "Later" does not dismiss anything: it collapses the strip through the same toggle as the
        // tab, so a tab click brings it back.
        textView.setOnClickListener(v -> toggleExpanded());
        return textView;
    }

    /**
     * Centres a 14dp icon in a 20dp frame, so the tap area is larger than the drawn icon.
     */
    private FrameLayout createCloseButton() {
        FrameLayout container = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.tip_close);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setContentDescription("关闭余额不足提醒");
        container.addView(icon, new FrameLayout.LayoutParams(
                dp(14),
                dp(14),
                Gravity.CENTER));
        // Stays hidden until setRemainingMinutes receives more than two minutes.
        container.setVisibility(GONE);
        return container;
    }

    private FrameLayout createToggleControl() {
        FrameLayout control = new FrameLayout(getContext());
        // Corner arguments are top-left, top-right, bottom-right, bottom-left in dp. The top is
        // square to join the strip above, the bottom is rounded at 24dp, and the border is 1dp.
        control.setBackground(createRoundedBackground(CONTENT_COLOR, 0, 0, 24, 24, 0xFF2E2E2E, 1));

        toggleIcon = new ImageView(getContext());
        toggleIcon.setImageResource(R.drawable.show1);
        toggleIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The handle has 10dp rounded top corners, a square bottom and a 2dp translucent white
        // stroke. It is anchored at the tab's bottom centre at 64x20dp.
        toggleIcon.setBackground(createRoundedBackground(0xFF0D0D0D, 10, 10, 0, 0, 0x40FFFFFF, 2));
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
                dp(64),
                dp(20),
                Gravity.CENTER | Gravity.BOTTOM);
        control.addView(toggleIcon, handleParams);

        // The icon has no listener of its own, so taps on it also reach this listener.
        control.setOnClickListener(v -> toggleExpanded());
        return control;
    }

    public void setOnGoNowClickListener(View.OnClickListener listener) {
        getGoNowButton().setOnClickListener(listener);
    }

    public void setOnCloseClickListener(View.OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    /**
     * Clicks the close button from code, so dismissing runs the same listener as a user tap.
     * performClick calls that listener even while the button is GONE; with no listener set,
     * nothing happens.
     */
    public void dismiss() {
        if (closeButton != null) {
            closeButton.performClick();
        }
    }

    private void toggleExpanded() {
        expanded = !expanded;
        contentView.setVisibility(expanded ? VISIBLE : GONE);
        toggleIcon.setImageResource(expanded ? R.drawable.show1 : R.drawable.show2);
    }

    private TextView createTextView(String text, float textSize, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTextColor(color);
        return textView;
    }

    private LayoutParams weightedLayoutParams() {
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.leftMargin = dp(8);
        return layoutParams;
    }

    private LayoutParams marginLayoutParams(int width, int height, int marginDp) {
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.leftMargin = dp(marginDp);
        return layoutParams;
    }

    /**
     * Radii come as x/y pairs per corner, starting top-left and going clockwise: square top
     * corners, 16dp bottom corners.
     */
    private GradientDrawable createRoundedContentBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(CONTENT_COLOR);
        drawable.setCornerRadii(new float[]{
                0, 0,
                0, 0,
                dp(16), dp(16),
                dp(16), dp(16)
        });
        return drawable;
    }

    private GradientDrawable createRoundedBackground(int color, float topLeft, float topRight, float bottomRight,
            float bottomLeft, int strokeColor, int strokeWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Each corner's dp value is used for both its x and y radius, which gives circular
        // corners.
        drawable.setCornerRadii(new float[]{
                dp(topLeft), dp(topLeft),
                dp(topRight), dp(topRight),
                dp(bottomRight), dp(bottomRight),
                dp(bottomLeft), dp(bottomLeft)
        });
        drawable.setStroke(dp(strokeWidthDp), strokeColor);
        return drawable;
    }

    /**
     * Rounds to whole pixels; for example, 16dp on a density of 2.625 gives 42.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()));
    }
}
