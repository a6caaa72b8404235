/*
 * Shows the stored custom schemes as a column of radio buttons, previews the checked one in a
 * content container, and lets the user create, edit or delete schemes. Construction inflates the
 * layout, reads the saved index from SchemeManager, builds the buttons and wires the listeners;
 * the preview only starts once setInputBridge supplies a bridge. The field currentSchemeIndex is
 * used by every handler and is kept equal to the checked button's position and to the index saved
 * in SchemeManager on each selection. Creating and editing are not done here: both hand a
 * CustomScheme to the listener's onOpenSchemeEditor, while deletion goes through SchemeManager
 * directly.
 */
package com.telvatra.virtualtouch.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;
import com.telvatra.virtualtouch.model.CustomScheme;

import java.util.List;

/**
 * 操作方式 - 自定义方案设置视图。
 * 展示所有方案，并支持新建、编辑、删除方案。
 */
public class OperationCustomModeSettingsView extends FrameLayout {

    private RadioGroup radioGroupNav;
    private FrameLayout contentContainer;
    private Button btnNewScheme;
    private ImageView btnBack;
    private LinearLayout llActionButtons;
    private Button btnDeleteScheme;
    private Button btnEditScheme;

    private SchemeManager schemeManager;
    private InputControlManager inputControlManager;
    private GamePadInputBridge inputBridge;

    /**
     * Position of the checked radio button, which is also the scheme's index in getAllSchemes();
     * index 0 is never edited or deleted by this view and hides the action buttons.
     */
    private int currentSchemeIndex = 0;
    private OnCustomModeActionListener actionListener;

    public interface OnCustomModeActionListener {
        /** 打开方案编辑（新建/编辑方案） */
        void onOpenSchemeEditor(CustomScheme scheme);
        /** 关闭（返回上一层） */
        void onClose();
    }

    public OperationCustomModeSettingsView(Context context) {
        this(context, null);
    }

    public OperationCustomModeSettingsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperationCustomModeSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_custom_operation_settings, this, false);
        rootView.setBackgroundColor(0x80000000);
        addView(rootView);

        radioGroupNav = findViewById(R.id.radio_group_nav);
        contentContainer = findViewById(R.id.content_container);
        btnNewScheme = findViewById(R.id.btn_new_scheme);
        btnBack = findViewById(R.id.btn_back);
        llActionButtons = findViewById(R.id.ll_action_buttons);
        btnDeleteScheme = findViewById(R.id.btn_delete_scheme);
        btnEditScheme = findViewById(R.id.btn_edit_scheme);
        // 扩大返回按钮的点击区域
        btnBack.post(() -> {
            // Runs in a posted task because getHitRect only reports the button's real bounds in
            // its parent once the button has been laid out.
            Rect hitRect = new Rect();
            btnBack.getHitRect(hitRect);
            // Adds 12 dp on each side; at density 2.0 that is 24 px, so a 48×48 px button gets a
            // 96×96 px touch area.
            int extraPadding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12,
                    btnBack.getResources().getDisplayMetrics()
            );
            hitRect.left -= extraPadding;
            hitRect.top -= extraPadding;
            hitRect.right += extraPadding;
            hitRect.bottom += extraPadding;
            // The delegate is installed on the parent, which forwards touches inside the enlarged
            // rect to the button; a view holds only one delegate, so this replaces any the parent
            // already had.
            TouchDelegate touchDelegate = new TouchDelegate(hitRect, btnBack);
            ((View) btnBack.getParent()).setTouchDelegate(touchDelegate);
        });

        // Reading the saved index before the buttons are built keeps the first checked button in
        // step with the stored selection.
        schemeManager = SchemeManager.getInstance(context);
        currentSchemeIndex = schemeManager.getCurrentSchemeIndex();

        // The buttons are loaded before the checked-change listener is attached, so the initial
        // check neither writes back to SchemeManager nor loads a preview.
        loadSchemesToRadioGroup();
        setupRadioGroupListener();
        setupNewSchemeButton();
        setupBackButton();
        setupActionButtons();
        updateActionButtonsVisibility();
    }

    private void loadSchemesToRadioGroup() {
        // Rebuilds every button from scratch; ids come from generateViewId, so the group listener
        // turns a checked id back into a position by scanning the children, not from the id value.
        radioGroupNav.removeAllViews();
        List<CustomScheme> schemes = schemeManager.getAllSchemes();
        int savedIndex = schemeManager.getCurrentSchemeIndex();

        for (int i = 0; i < schemes.size(); i++) {
            CustomScheme scheme = schemes.get(i);
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setId(View.generateViewId());
            radioButton.setText(scheme.getSchemeName());
            radioButton.setButtonDrawable(R.drawable.selector_radio_button);
            radioButton.setTextColor(getContext().getColorStateList(R.color.selector_nav_text_color));
            radioButton.setTextSize(14);
            radioButton.setMaxLines(1);
            radioButton.setTypeface(null, android.graphics.Typeface.BOLD);

            // Converts 8 dp by hand: at density 3.0 this is 24 px on every side.
            int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
            radioButton.setPaddingRelative(padding, padding, padding, padding);
            // If the saved index is out of range, no button is checked.
            if (i == savedIndex) {
                radioButton.setChecked(true);
            }
            radioGroupNav.addView(radioButton);
        }
    }

    private void setupRadioGroupListener() {
        radioGroupNav.setOnCheckedChangeListener((group, checkedId) -> {
            // A linear search turns the checked view id into its position; the position is saved
            // to SchemeManager at once, then the preview and the button row follow it.
            for (int i = 0; i < radioGroupNav.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) radioGroupNav.getChildAt(i);
                if (radioButton.getId() == checkedId) {
                    currentSchemeIndex = i;
                    schemeManager.setCurrentSchemeIndex(currentSchemeIndex);
                    loadSchemePreview(currentSchemeIndex);
                    updateActionButtonsVisibility();
                    break;
                }
            }
        });
    }

    private void setupBackButton() {
        btnBack.setOnClickListener(v -> {
            // Writes the selection again before notifying; onClose is skipped when no listener is
            // set.
            schemeManager.setCurrentSchemeIndex(currentSchemeIndex);
            if (actionListener != null) {
                actionListener.onClose();
            }
        });
    }

    private void setupActionButtons() {
        btnDeleteScheme.setOnClickListener(v -> {
            // Index 0 cannot be deleted; the button row is also hidden for it.
            if (currentSchemeIndex == 0) {
                return;
            }
            CustomScheme scheme = schemeManager.getScheme(currentSchemeIndex);
            if (scheme == null) {
                return;
            }
            new CommonDialog(getContext())
                    .setTitleText("确认删除")
                    .setContentText("确定删除方案「" + scheme.getSchemeName() + "」吗？")
                    .setButtons("取消", null, "删除", v2 -> {
                        // Uses currentSchemeIndex as it is when the user confirms, not as it was
                        // when the dialog opened. Afterwards the selection returns to index 0, the
                        // buttons are rebuilt from the updated list so positions match
                        // SchemeManager again, and the preview and button row are refreshed.
                        schemeManager.deleteScheme(currentSchemeIndex);
                        currentSchemeIndex = 0;
                        schemeManager.setCurrentSchemeIndex(0);
                        loadSchemesToRadioGroup();
                        loadSchemePreview(0);
                        updateActionButtonsVisibility();
                    })
                    .show();
        });

        btnEditScheme.setOnClickListener(v -> {
            // Editing passes the stored scheme itself to the listener; nothing happens if the
            // scheme is missing or no listener is set.
            if (currentSchemeIndex == 0) {
                return;
            }
            CustomScheme scheme = schemeManager.getScheme(currentSchemeIndex);
            if (scheme != null && actionListener != null) {
                actionListener.onOpenSchemeEditor(scheme);
            }
        });
    }

    private void updateActionButtonsVisibility() {
        // GONE rather than INVISIBLE, so the row takes no space while index 0 is selected.
        llActionButtons.setVisibility(currentSchemeIndex == 0 ? GONE : VISIBLE);
    }

    /**
     * Each non-null bridge creates a new InputControlManager that draws into contentContainer in
     * preview mode, then loads the current scheme in a task posted to the container; a null bridge
     * leaves any earlier manager in place.
     */
    public void setInputBridge(GamePadInputBridge bridge) {
        this.inputBridge = bridge;
        if (inputBridge != null) {
            inputControlManager = new InputControlManager(getContext(), contentContainer, inputBridge);
            inputControlManager.enablePreviewMode();
            contentContainer.post(() -> loadSchemePreview(currentSchemeIndex));
        }
    }

    private void loadSchemePreview(int schemeIndex) {
        // Until setInputBridge has given a bridge, selections update the index only and show no
        // preview.
        if (inputControlManager == null) {
            return;
        }
        inputControlManager.loadCustomScheme(schemeIndex);
    }

    private void setupNewSchemeButton() {
        btnNewScheme.setOnClickListener(v -> showNewSchemeDialog());
    }

    /**
     * Only collects a name; the scheme itself is built in createNewScheme when Next is pressed.
     */
    public void showNewSchemeDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_new_scheme, null);
        EditText etSchemeName = dialogView.findViewById(R.id.et_scheme_name);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnNext = dialogView.findViewById(R.id.btn_next);

        // The first free default name is shown as the hint and is used if the field is left blank.
        String defaultName = nextDefaultSchemeName(schemeManager.getSchemeNames(), "按键方案");
        etSchemeName.setHint(defaultName);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setCancelable(true)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnNext.setOnClickListener(v -> {
            String schemeNameInput = etSchemeName.getText().toString().trim();
            // Whitespace-only input trims to empty and falls back to the default, so the name
            // passed on is never blank.
            String finalName = TextUtils.isEmpty(schemeNameInput) ? defaultName : schemeNameInput;
            createNewScheme(finalName);
            dialog.dismiss();
        });

        dialog.show();
        // Sized after show(), once the window is displayed; 345×230 dp becomes 690×460 px at
        // density 2.0.
        applyNewSchemeDialogSize(dialog);
    }

    private void applyNewSchemeDialogSize(AlertDialog dialog) {
        Window w = dialog.getWindow();
        if (w == null) return;
        int widthPx = dp(345);
        int heightPx = dp(230);
        w.setLayout(widthPx, heightPx);
    }

    private int dp(float dipValue) {
        // The cast truncates toward zero, so 12.5 px becomes 12.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dipValue,
                getResources().getDisplayMetrics());
    }

    /**
     * Returns the prefix followed by the lowest number from 1 upward that is not already a name:
     * with prefix1 and prefix2 taken it returns prefix3, with only prefix2 taken it returns
     * prefix1, and a null list gives prefix1.
     */
    private String nextDefaultSchemeName(List<String> existingNames, String prefix) {
        int index = 1;
        String candidate = prefix + index;
        while (existingNames != null && existingNames.contains(candidate)) {
            index++;
            candidate = prefix + index;
        }
        return candidate;
    }

    private void createNewScheme(String schemeName) {
        int newSchemeIndex = schemeManager.getSchemeCount();
        // The id starts from the current count, "scheme_3" with 3 schemes, and skips ids still taken
        // (after a delete the count can name an existing scheme). The scheme is not saved here; it
        // is only handed to the editor.
        String schemeId = "scheme_" + newSchemeIndex;
        while (schemeManager.getScheme(schemeId) != null) {
            schemeId = "scheme_" + ++newSchemeIndex;
        }
        CustomScheme newScheme = new CustomScheme();
        newScheme.setSchemeId(schemeId);
        newScheme.setSchemeName(schemeName);
        // The listener is the only place the new scheme is sent; if none is set, the scheme is
        // dropped.
        if (actionListener != null) {
            actionListener.onOpenSchemeEditor(newScheme);
        }
    }

    public void setOnCustomModeActionListener(OnCustomModeActionListener listener) {
        this.actionListener = listener;
    }

    public int getCurrentSchemeIndex() {
        return currentSchemeIndex;
    }

    /**
     * Indexes outside the current buttons are ignored. Checking a button that was not already
     * checked also fires the group listener, and that listener saves the index to SchemeManager;
     * this method does not save it itself.
     */
    public void setCurrentSchemeIndex(int index) {
        if (index >= 0 && index < radioGroupNav.getChildCount()) {
            currentSchemeIndex = index;
            RadioButton radioButton = (RadioButton) radioGroupNav.getChildAt(index);
            if (radioButton != null) {
                radioButton.setChecked(true);
            }
            loadSchemePreview(index);
            updateActionButtonsVisibility();
        }
    }

    /**
     * Turns an AT_MOST or UNSPECIFIED spec into EXACTLY with the same size, so the overlay fills
     * the space offered instead of wrapping its content; under UNSPECIFIED the size is whatever
     * value the parent passed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
