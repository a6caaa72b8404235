/*
 * Builds and shows a centred dialog for one of four data-disk errors, assembling every view in
 * code with no layout file. The constructor stores the threshold and listener and then immediately
 * builds the content, so the error type fixes the title, body and buttons once. A "disk full" or
 * "space low" dialog gets one button that only closes it. Any other type value gets two buttons
 * that close the dialog and then call back through OnActionListener. eventTypeToErrorType turns an
 * incoming event string into one of the type constants before a dialog is constructed.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 数据盘异常提示弹窗（统一样式）
 *
 * 用于显示以下 4 类数据盘异常：
 * 1. 磁盘满（{@link #TYPE_DISK_FULL}）      —— 提示清理空间 + "我知道了"按钮
 * 2. 挂载失败（{@link #TYPE_MOUNT_FAILED}）  —— 提示无法持久化 + "继续上机"/"下机"按钮
 * 3. 重定向失败（{@link #TYPE_REDIRECT_FAILED}）—— 提示无法持久化 + "继续上机"/"下机"按钮
 * 4. 空间预警（{@link #TYPE_SPACE_LOW}）    —— 提示清理 + "我知道了"按钮
 *
 * UI 样式统一：安卓原生 Dialog + 深灰色圆角背景 + 浅色标题 + 按钮区
 * 该类为独立视图类，不依赖 Fragment/Activity 的具体类型，外部通过构造函数传入回调即可使用
 */
public class DiskErrorDialog extends Dialog {

    // region 异常类型常量
    /** 磁盘满异常：空间已耗尽 */
    public static final int TYPE_DISK_FULL        = 1;
    /** 挂载失败：数据盘挂载异常 */
    public static final int TYPE_MOUNT_FAILED     = 2;
    /** 重定向失败：数据盘定向异常 */
    public static final int TYPE_REDIRECT_FAILED  = 3;
    /** 空间预警：剩余空间不足 */
    public static final int TYPE_SPACE_LOW        = 4;
    // endregion

    // region 样式常量（dp）
    /** 弹窗外层背景（深灰色圆角） */
    private static final int DIALOG_BG_COLOR         = 0xFF1A1A1A;
    /** 弹窗宽度 400dp */
    private static final int DIALOG_WIDTH_DP         = 400;
    /** 按钮统一宽度 95dp */
    private static final int BUTTON_WIDTH_DP         = 95;
    /** 按钮统一高度 35dp */
    private static final int BUTTON_HEIGHT_DP        = 35;
    /** 按钮圆角 8dp */
    private static final int BUTTON_RADIUS_DP        = 8;
    /** 按钮间距 12dp */
    private static final int BUTTON_GAP_DP           = 12;
    /** 按钮统一背景色（深灰） */
    private static final int BUTTON_BG_COLOR         = 0xFF333333;
    /** 按钮统一文字色（白） */
    private static final int BUTTON_TEXT_COLOR       = 0xFFFFFFFF;
    /** 正文统一颜色（浅灰） */
    private static final int CONTENT_TEXT_COLOR      = 0xFF999999;
    // endregion

    /** 动作回调（继续上机 / 下机） */
    private final OnActionListener actionListener;

    /** 剩余空间阈值 GB */
    private int thresholdGB = 10;

    /**
     * 根据 eventType 字符串映射到异常类型常量
     *
     * @param eventType 事件类型字符串（如 space_full / mount_failed 等）
     * @return 对应的 TYPE 常量；未知类型返回 -1
     */
    public static int eventTypeToErrorType(String eventType) {
        // Null and any unlisted string give -1. Matching is exact and case-sensitive.
        // "redirect_failed" maps to TYPE_REDIRECT_FAILED.
        if (eventType == null) return -1;
        switch (eventType) {
            case "space_full":        return TYPE_DISK_FULL;
            case "space_low":         return TYPE_SPACE_LOW;
            case "mount_failed":      return TYPE_MOUNT_FAILED;
            case "redirect_failed":   return TYPE_REDIRECT_FAILED;
            default:                  return -1;
        }
    }

    /**
     * 构造弹窗
     *
     * @param context         上下文
     * @param errorType       异常类型（TYPE_* 常量）
     * @param thresholdGB     剩余空间阈值（GB），供 TYPE_SPACE_LOW 使用
     * @param actionListener  动作回调
     */
    public DiskErrorDialog(Context context, int errorType, int thresholdGB,
                           OnActionListener actionListener) {
        // Theme_Translucent_NoTitleBar：隐藏系统标题栏 + 透明背景
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Negative thresholds are clamped to zero, so -5 becomes 0 and a space-low body would read
        // "不足0GB". This must run before initDialog, because the body text reads the field while
        // the view is being built.
        this.thresholdGB    = Math.max(0, thresholdGB);
        this.actionListener = actionListener;
        // The whole view tree is built inside the constructor, so the error type and threshold
        // cannot be changed after construction.
        initDialog(errorType);
    }

    /** 初始化 Dialog 基本属性与布局 */
    private void initDialog(int errorType) {
        // Back cancels the dialog but a touch outside does not. Cancelling only dismisses it;
        // neither listener method runs.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        Window window = getWindow();
        if (window != null) {
            // 400dp is converted to pixels for the width, and the height wraps the content. For
            // example, at density 1.5 the width is 600px.
            window.setLayout(dp(DIALOG_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            // 不自己管理 window 背景，由 Theme_Translucent_NoTitleBar 的透明背景为底，
            // 内容区 LinearLayout 自带深灰圆角背景作为可视边界
        }

        setContentView(buildContent(errorType));
    }

    /**
     * 构建弹窗内容（外层容器 + 标题 + 正文 + 按钮区）
     *
     * @param errorType 异常类型
     * @return 完整的内容根视图
     */
    private LinearLayout buildContent(int errorType) {
        String title = getTitleByType(errorType);
        String content = getContentByType(errorType);
        // Only the disk-full and space-low types get a single button. Every other value, including
        // -1 from an unknown event, falls through to the two-button layout.
        boolean singleButton = errorType == TYPE_DISK_FULL || errorType == TYPE_SPACE_LOW;

        // 根容器：深灰圆角背景 + 内边距
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(createDialogBackground());
        // This 20dp padding on the rounded background keeps the text and buttons clear of the
        // corners.
        int padding = dp(20);
        root.setPadding(padding, padding, padding, padding);

        // 标题
        TextView tvTitle = createTitleView(title);
        root.addView(tvTitle);

        // 正文
        TextView tvContent = createContentView(content);
        root.addView(tvContent);

        // 按钮区：空间满/空间预警仅"我知道了"，其余展示"继续上机"/"下机"
        LinearLayout buttonLayout = singleButton
                ? createSingleButtonLayout()
                : createDoubleButtonLayout();
        root.addView(buttonLayout);

        return root;
    }

    // region 正文内容
    /**
     * 根据异常类型返回对应正文
     */
    private String getContentByType(int errorType) {
        switch (errorType) {
            case TYPE_DISK_FULL:
                return "当前数据盘空间已满，为保障游玩体验，请及时清理磁盘空间。\n"
                        + "若已开启数据盘存储，系统将会自动停止保存数据。";
            case TYPE_MOUNT_FAILED:
                return "数据盘挂载异常，游戏数据无法持久保存至数据盘，为避免影响数据存储使用，建议下机后重新上机。";
            case TYPE_REDIRECT_FAILED:
                return "数据盘定向失败，游戏数据无法持久保存至数据盘，为避免影响数据存储使用，建议下机后重新上机。";
            case TYPE_SPACE_LOW:
                // The clamped threshold is inserted directly into the text, so the default value
                // of 10 shows as "不足10GB".
                return "您的个人盘剩余空间不足" + thresholdGB + "GB，为避免游戏数据保存失败，请及时清理无用文件";
            default:
                // For an unknown type the body is empty, but the body view's 20dp bottom padding
                // still leaves space above the buttons.
                return "";
        }
    }
    // endregion

    // region 子视图创建

    /** 创建统一标题视图（16sp，白色，加粗，居中） */
    private TextView createTitleView(String title) {
        TextView tv = new TextView(getContext());
        tv.setText(title);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(BUTTON_TEXT_COLOR);
        // This keeps the TextView's current typeface and only adds the bold style.
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        // The title's bottom padding reuses the 12dp button-gap constant to space it from the
        // body.
        tv.setPadding(0, 0, 0, dp(BUTTON_GAP_DP));
        return tv;
    }

    /** 创建统一正文视图（14sp，浅灰色，左对齐，允许多行） */
    private TextView createContentView(String content) {
        TextView tv = new TextView(getContext());
        tv.setText(content);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(CONTENT_TEXT_COLOR);
        tv.setGravity(Gravity.START);
        // 正文底部留白，避免与按钮区挤在一起
        tv.setPadding(0, 0, 0, dp(20));
        return tv;
    }

    /**
     * 创建单按钮布局
     * - TYPE_DISK_FULL / TYPE_SPACE_LOW：仅"我知道了"
     */
    private LinearLayout createSingleButtonLayout() {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);

        TextView btnKnow = createButton("我知道了");
        // These two lines replace the white-on-dark style that createButton applied with black
        // text on a bright green background. The accent styling therefore depends on running after
        // createButton.
        btnKnow.setTextColor(0xFF000000);
        btnKnow.setBackground(createColoredButtonBackground(0xFF97FF4F));
        // Unlike the two-button layout, this button never calls actionListener; it only closes the
        // dialog.
        btnKnow.setOnClickListener(v -> dismiss());
        container.addView(btnKnow, buttonLayoutParams());

        return container;
    }

    /**
     * 创建双按钮布局（挂载失败/重定向失败）
     * - 左：继续上机（深灰背景、白字）  - 右：下机（绿色背景、黑字）
     */
    private LinearLayout createDoubleButtonLayout() {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);

        // 左按钮：继续上机
        TextView btnContinue = createButton("继续上机");
        btnContinue.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, so the callback sees the dialog
            // already closed.
            dismiss();
            actionListener.onConfirm();
        });
        LinearLayout.LayoutParams leftParams = buttonLayoutParams();
        // Only the left button gets a right margin, which gives a single 12dp gap between the two
        // 95dp buttons.
        leftParams.rightMargin = dp(BUTTON_GAP_DP);
        container.addView(btnContinue, leftParams);

        // 右按钮：下机
        TextView btnQuit = createButton("下机");
        btnQuit.setTextColor(0xFF000000);
        btnQuit.setBackground(createColoredButtonBackground(0xFF97FF4F));
        btnQuit.setOnClickListener(v -> {
            dismiss();
            actionListener.onShutdown();
        });
        // The right button gets a fresh params object with no margin, so the gap is not doubled.
        container.addView(btnQuit, buttonLayoutParams());

        return container;
    }

    /**
     * 创建统一按钮（TextView）
     * 14sp；圆角 8dp；深色背景；白色文字
     */
    private TextView createButton(String label) {
        TextView btn = new TextView(getContext());
        btn.setText(label);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setTextColor(BUTTON_TEXT_COLOR);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(createButtonBackground());
        return btn;
    }

    /**
     * 按钮 LayoutParams：宽 95dp * 高 35dp
     */
    private LinearLayout.LayoutParams buttonLayoutParams() {
        return new LinearLayout.LayoutParams(
                dp(BUTTON_WIDTH_DP), dp(BUTTON_HEIGHT_DP));
    }
    // endregion

    // region Drawable / 尺寸工具

    /** 弹窗外层背景：深灰色圆角 */
    private GradientDrawable createDialogBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(DIALOG_BG_COLOR);
        gd.setCornerRadius(dp(12));
        return gd;
    }

    /** 按钮背景：深灰色圆角 8dp */
    private GradientDrawable createButtonBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(BUTTON_BG_COLOR);
        gd.setCornerRadius(dp(BUTTON_RADIUS_DP));
        return gd;
    }

    /**
     * 按钮背景：自定义纯色圆角矩形（用于下机/我知道了按钮）
     * 与 createButtonBackground() 区别在于颜色参数化
     *
     * @param color 按钮背景色（ARGB）
     */
    private GradientDrawable createColoredButtonBackground(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(dp(BUTTON_RADIUS_DP));
        return gd;
    }

    /** dp 转 px */
    private int dp(float dpValue) {
        // applyDimension returns float pixels and the result is rounded to the nearest pixel. At
        // density 2.0, 95dp gives 190px and 35dp gives 70px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue,
                getContext().getResources().getDisplayMetrics()));
    }
    // endregion

    /** 按异常类型返回对应标题文案 */
    private String getTitleByType(int errorType) {
        switch (errorType) {
            case TYPE_DISK_FULL:
                return "数据盘磁盘满容";
            case TYPE_MOUNT_FAILED:
                return "数据盘挂载失败";
            case TYPE_REDIRECT_FAILED:
                return "数据盘定向失败";
            case TYPE_SPACE_LOW:
                return "数据盘空间不足";
            default:
                return "数据盘异常";
        }
    }

    /** 动作回调接口（由挂载失败/重定向失败的双按钮触发） */
    public interface OnActionListener {
        /** 点击「继续上机」 */
        void onConfirm();
        /** 点击「下机」 */
        void onShutdown();
    }
}
