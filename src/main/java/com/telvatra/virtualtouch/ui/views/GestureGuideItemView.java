/*
 * Provides a LinearLayout that inflates a row with an icon, a title and a description, filled
 * either from XML attributes or from public setters. During XML inflation the constructor chain
 * reaches initView, which reads the custom attributes and applies only the values that are
 * present. Highlighting colours substrings with ForegroundColorSpan. From XML, every occurrence of
 * each "|"-separated part is coloured with an int colour. The public highlight setters colour only
 * the first occurrence of each string and take the colour as a parseable colour string.
 */
package com.telvatra.virtualtouch.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatra.virtualtouch.R;

/**
 * 操作指引触屏操作项自定义控件
 * 用于显示单个触屏操作的图标、标题和描述
 */
public class GestureGuideItemView extends LinearLayout {

    // UI组件
    private ImageView ivGestureIcon;      // 操作图标
    private TextView tvGestureTitle;       // 操作名称
    private TextView tvGestureDescription; // 操作说明

    public GestureGuideItemView(Context context) {
        this(context, null);
    }

    public GestureGuideItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureGuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView must finish before any setter is used, because the setters dereference the
        // child views it binds.
        initView(context, attrs);
    }

    /**
     * 初始化视图
     */
    private void initView(Context context, AttributeSet attrs) {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.view_gesture_guide_item, this, true);

        // 绑定组件
        ivGestureIcon = findViewById(R.id.iv_gesture_icon);
        tvGestureTitle = findViewById(R.id.tv_gesture_title);
        tvGestureDescription = findViewById(R.id.tv_gesture_description);

        // 读取自定义属性
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GestureGuideItemView);

            // 设置图标
            int iconRes = a.getResourceId(R.styleable.GestureGuideItemView_gestureIcon, 0);
            // A resource id of 0 means the attribute was not set, so the icon defined in the
            // layout is kept.
            if (iconRes != 0) {
                ivGestureIcon.setImageResource(iconRes);
            }

            // 设置标题
            String title = a.getString(R.styleable.GestureGuideItemView_gestureTitle);
            if (title != null) {
                tvGestureTitle.setText(title);
            }

            // 设置描述（支持手动高亮）
            String description = a.getString(R.styleable.GestureGuideItemView_gestureDescription);
            String highlightText = a.getString(R.styleable.GestureGuideItemView_highlightText);
            // If no highlightColor attribute is given, the colour defaults to #92CC52.
            int highlightColor = a.getColor(R.styleable.GestureGuideItemView_highlightColor, 
                    Color.parseColor("#92CC52"));
            
            if (description != null) {
                // A highlight is applied only when both the description and a non-empty
                // highlightText are present; otherwise the plain text is set.
                if (highlightText != null && !highlightText.isEmpty()) {
                    applyHighlight(description, highlightText, highlightColor);
                } else {
                    tvGestureDescription.setText(description);
                }
            }

            // 设置标题大小
            float titleSize = a.getDimension(R.styleable.GestureGuideItemView_gestureTitleSize, -1);
            // The default of -1 marks an absent attribute, so only a positive size overrides the
            // layout. getDimension already returns pixels, which is why the unit is PX.
            if (titleSize > 0) {
                tvGestureTitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, titleSize);
            }

            // 设置描述大小
            float descSize = a.getDimension(R.styleable.GestureGuideItemView_gestureDescriptionSize, -1);
            if (descSize > 0) {
                tvGestureDescription.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, descSize);
            }

            // 设置图标大小
            float iconSize = a.getDimension(R.styleable.GestureGuideItemView_gestureIconSize, -1);
            if (iconSize > 0) {
                // The cast requires the icon's parent in the inflated layout to be a LinearLayout.
                // The float size is truncated to whole pixels for both width and height.
                LayoutParams params = (LayoutParams) ivGestureIcon.getLayoutParams();
                params.width = (int) iconSize;
                params.height = (int) iconSize;
                ivGestureIcon.setLayoutParams(params);
            }

            // The TypedArray is recycled only after every attribute has been read; reading from it
            // afterwards is not allowed.
            a.recycle();
        }
    }

    // ================== 公共方法 ==================

    /**
     * 设置图标
     */
    public void setGestureIcon(int drawableRes) {
        ivGestureIcon.setImageResource(drawableRes);
    }

    /**
     * 设置标题
     */
    public void setGestureTitle(String title) {
        tvGestureTitle.setText(title);
    }

    /**
     * 设置标题（使用资源ID）
     */
    public void setGestureTitle(int titleRes) {
        tvGestureTitle.setText(titleRes);
    }

    /**
     * 设置描述
     */
    public void setGestureDescription(String description) {
        tvGestureDescription.setText(description);
    }

    /**
     * 设置描述（使用资源ID）
     */
    public void setGestureDescription(int descriptionRes) {
        tvGestureDescription.setText(descriptionRes);
    }

    /**
     * 设置描述并高亮部分文字（仅高亮首次出现的位置）
     * @param fullText 完整文本
     * @param highlightText 需要高亮的文本
     * @param highlightColor 高亮颜色
     */
    public void setGestureDescriptionWithHighlight(String fullText, String highlightText, String highlightColor) {
        SpannableString spannableString = new SpannableString(fullText);
        
        // Only the first match is coloured. An empty highlightText matches at index 0 and produces
        // a zero-length span, so nothing is visibly coloured.
        int startIndex = fullText.indexOf(highlightText);
        if (startIndex >= 0) {
            int endIndex = startIndex + highlightText.length();
            // Color.parseColor throws IllegalArgumentException when highlightColor is not a
            // recognised colour string.
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor(highlightColor)),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        
        tvGestureDescription.setText(spannableString);
    }

    /**
     * 设置描述并高亮多处文字
     * @param fullText 完整文本
     * @param highlightTexts 需要高亮的文本数组
     * @param highlightColor 高亮颜色
     */
    public void setGestureDescriptionWithHighlights(String fullText, String[] highlightTexts, String highlightColor) {
        SpannableString spannableString = new SpannableString(fullText);
        
        for (String text : highlightTexts) {
            // Each entry colours only its first occurrence, and entries that are not found are
            // skipped. Spans from different entries may overlap.
            int startIndex = fullText.indexOf(text);
            if (startIndex >= 0) {
                int endIndex = startIndex + text.length();
                spannableString.setSpan(
                        new ForegroundColorSpan(Color.parseColor(highlightColor)),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
        
        tvGestureDescription.setText(spannableString);
    }

    /**
     * 一次性设置所有数据
     */
    public void setData(int iconRes, String title, String description) {
        setGestureIcon(iconRes);
        setGestureTitle(title);
        // This overload sets plain text with no highlight, replacing any spans set earlier.
        setGestureDescription(description);
    }

    /**
     * 一次性设置所有数据（带高亮）
     */
    public void setData(int iconRes, String title, String description, String highlightText, String highlightColor) {
        setGestureIcon(iconRes);
        setGestureTitle(title);
        setGestureDescriptionWithHighlight(description, highlightText, highlightColor);
    }

    /**
     * 应用文字高亮
     * @param fullText 完整文本
     * @param highlightPart 需要高亮的部分（支持多个，用|分隔）
     * @param highlightColor 高亮颜色
     */
    private void applyHighlight(String fullText, String highlightPart, int highlightColor) {
        SpannableString spannableString = new SpannableString(fullText);
        
        // 支持多个高亮部分，用|分隔
        String[] parts = highlightPart.split("\\|");
        
        for (String part : parts) {
            // Empty parts are skipped; indexOf("") would keep returning the same index, so
            // startIndex would never advance and the loop would not end.
            if (part == null || part.isEmpty()) continue;
            
            // 查找所有出现的位置
            int startIndex = 0;
            while (startIndex < fullText.length()) {
                int index = fullText.indexOf(part, startIndex);
                if (index < 0) break;
                
                spannableString.setSpan(
                        new ForegroundColorSpan(highlightColor),
                        index,
                        index + part.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                
                // The search resumes after the end of the match, so occurrences are found without
                // overlap. For "双指缩放，双指拖动" with part "双指", the spans cover index 0 to 2 and index
                // 5 to 7.
                startIndex = index + part.length();
            }
        }
        
        tvGestureDescription.setText(spannableString);
    }
}
