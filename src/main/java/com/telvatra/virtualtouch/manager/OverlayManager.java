/*
 * Manages overlay views that fill a single container. show first starts fading out every open
 * overlay and then builds the requested one. It wires that overlay's listener to report to the
 * OverlayCallback and to dismiss it, and adds it at full size with a fade-in. Each overlay type
 * has one field. A dismissal fades the view out and only removes it and clears the field in the
 * animation's end action, so isAnyOverlayShowing stays true until the fade ends. The visibility
 * callback fires on every add and every completed removal. The input bridge kept from the
 * custom-mode panel is handed to the scheme editor opened from it.
 */
package com.telvatra.virtualtouch.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.manager.GamepadSchemeManager;
import com.telvatra.virtualtouch.model.CustomScheme;
import com.telvatra.virtualtouch.ui.views.CustomSchemeEditorView;
import com.telvatra.virtualtouch.ui.views.InputModeControlView;
import com.telvatra.virtualtouch.ui.views.OperationCustomModeSettingsView;
import com.telvatra.virtualtouch.ui.views.OperationModeSettingsView;
import com.telvatra.virtualtouch.ui.views.StreamSettingsView;

/**
 * 叠加层管理器
 *
 * 统一管理所有叠加层视图：
 * - OperationModeSettingsView (操作模式导览全屏覆盖层)
 * - InputModeControlView (输入模式控制区域)
 * - OperationCustomModeSettingsView (自定义模式说明面板)
 * - CustomSchemeEditorView (自定义方案编辑器)
 */
public class OverlayManager {

    /**
     * Duration in milliseconds used for both the fade-in on show and the fade-out before removal.
     */
    private static final int ANIM_DURATION = 300;

    private final Context context;
    /**
     * addViewToContainer builds FrameLayout.LayoutParams for each child, so this container is used
     * as a FrameLayout.
     */
    private final ViewGroup overlayContainer;

    // 叠加层视图引用
    private OperationModeSettingsView operationModeView;
    /**
     * Each of these fields holds the latest view shown of its type; it is set before the view is
     * added and cleared only when that same view's fade-out completes.
     */
    private InputModeControlView inputModeView;
    private OperationCustomModeSettingsView customModeView;
    private CustomSchemeEditorView schemeEditorView;

    // 输入桥接
    private GamePadInputBridge inputBridge;

    // 回调接口
    private OverlayCallback callback;

    /**
     * 叠加层类型
     */
    public enum OverlayType {
        /**
         * Each constant maps to exactly one view field and one dismiss helper.
         */
        OPERATION_MODE_GUIDE,   // 操作模式导览（全屏）
        INPUT_MODE_GUIDE,       // 输入模式控制区域
        CUSTOM_MODE_GUIDE,      // 自定义模式说明
        CUSTOM_SCHEME_EDITOR    // 自定义方案编辑器
    }

    /**
     * 叠加层回调接口
     */
    public interface OverlayCallback {
        /**
         * 操作模式选择完成
         * @param controlMode 选择的控制模式
         */
        void onOperationModeSelected(int controlMode);

        /**
         * 输入模式区域关闭
         */
        void onInputModeClosed();

        /**
         * 自定义模式设置面板关闭
         */
        default void onCustomModeSettingsClosed() {}

        /**
         * 方案编辑器关闭
         */
        default void onSchemeEditorClosed() {}

        /**
         * 方案编辑完成
         */
        default void onSchemeEditorComplete(CustomScheme scheme) {}

        /**
         * 叠加层可见性变化
         * @param hasOverlay 是否有叠加层正在显示
         */
        default void onOverlayVisibilityChanged(boolean hasOverlay) {}

        /**
         * 编辑器中应用全局不透明度时回调
         * @param gamepadMode 是否为手柄方案的按键透明度（否则为鼠标/自定义按键）
         * @param opacity 不透明度
         */
        default void onEditorGlobalOpacityApplied(boolean gamepadMode, int opacity) {}

        /**
         * 手柄方案编辑器关闭
         */
        default void onGamepadSchemeEditorClosed() {}

        /**
         * 手柄方案编辑器完成
         * @param scheme 编辑后的方案
         */
        default void onGamepadSchemeEditorComplete(CustomScheme scheme) {}
    }

    /**
     * Nothing is created or added here; views are built only when show or one of the editor
     * methods is called.
     */
    public OverlayManager(Context context, ViewGroup overlayContainer) {
        this.context = context;
        this.overlayContainer = overlayContainer;
    }

    /**
     * 设置回调
     */
    public void setCallback(OverlayCallback callback) {
        // The callback may be null or replaced at any time; every use below checks it first.
        this.callback = callback;
    }

    /**
     * 显示指定类型的叠加层
     * @param type 叠加层类型
     * @param param 额外参数
     *              - INPUT_MODE_GUIDE: StreamSettingsView.ControlMode
     *              - CUSTOM_MODE_GUIDE: GamePadInputBridge
     *              - CUSTOM_SCHEME_EDITOR: CustomScheme
     */
    public void show(OverlayType type, Object param) {
        // 先关闭所有叠加层
        dismissAll();

        // dismissAll has already run, so a CUSTOM_MODE_GUIDE or CUSTOM_SCHEME_EDITOR call with a
        // wrong or null param closes the current overlays and shows nothing. INPUT_MODE_GUIDE
        // instead falls back to MOUSE.
        switch (type) {
            case OPERATION_MODE_GUIDE:
                showOperationModeGuide();
                break;
            case INPUT_MODE_GUIDE:
                if (param instanceof StreamSettingsView.ControlMode) {
                    showInputModeGuide((StreamSettingsView.ControlMode) param);
                } else {
                    showInputModeGuide(StreamSettingsView.ControlMode.MOUSE);
                }
                break;
            case CUSTOM_MODE_GUIDE:
                if (param instanceof GamePadInputBridge) {
                    // Kept in the field so that an editor opened later from this panel, or from
                    // the private showCustomSchemeEditor, receives the same bridge.
                    this.inputBridge = (GamePadInputBridge) param;
                    showCustomModeSettings(inputBridge);
                }
                break;
            case CUSTOM_SCHEME_EDITOR:
                if (param instanceof CustomScheme) {
                    showCustomSchemeEditor((CustomScheme) param);
                }
                break;
        }
    }

    /**
     * 显示操作模式导览（全屏）
     */
    private void showOperationModeGuide() {
        operationModeView = new OperationModeSettingsView(context);
        // The chosen mode is reported to the callback before this guide starts fading out.
        operationModeView.setOnExperienceClickListener((controlMode) -> {
            if (callback != null) {
                callback.onOperationModeSelected(controlMode);
            }
            // 关闭自身
            dismiss(OverlayType.OPERATION_MODE_GUIDE);
        });

        addViewToContainer(operationModeView);
    }

    /**
     * 显示输入模式控制区域
     */
    private void showInputModeGuide(StreamSettingsView.ControlMode controlMode) {
        inputModeView = new InputModeControlView(context);
        // Any mode other than TOUCH, including MOUSE, selects MODE_MOUSE.
        int modeIndex = (controlMode == StreamSettingsView.ControlMode.TOUCH)
                ? InputModeControlView.MODE_TOUCH : InputModeControlView.MODE_MOUSE;
        inputModeView.selectMode(modeIndex);

        inputModeView.setOnCloseClickListener(() -> {
            if (callback != null) {
                callback.onInputModeClosed();
            }
            dismiss(OverlayType.INPUT_MODE_GUIDE);
        });

        addViewToContainer(inputModeView);

        // 入场动画：淡入
        inputModeView.setAlpha(0f);
        // The view is attached first and made fully transparent, then animated from alpha 0 to 1
        // over ANIM_DURATION.
        inputModeView.animate()
                .alpha(1f)
                .setDuration(ANIM_DURATION)
                .start();
    }

    /**
     * 显示自定义模式设置面板
     */
    private void showCustomModeSettings(GamePadInputBridge inputBridge) {
        customModeView = new OperationCustomModeSettingsView(context);
        customModeView.setInputBridge(inputBridge);
        customModeView.setOnCustomModeActionListener(
                new OperationCustomModeSettingsView.OnCustomModeActionListener() {
            @Override
            public void onClose() {
                if (callback != null) {
                    callback.onCustomModeSettingsClosed();
                }
                dismiss(OverlayType.CUSTOM_MODE_GUIDE);
            }

            @Override
            public void onOpenSchemeEditor(CustomScheme scheme) {
                // 关闭设置面板，打开方案编辑器
                dismiss(OverlayType.CUSTOM_MODE_GUIDE);
                // show runs dismissAll again before building the editor. A null scheme fails
                // show's instanceof check, so the panel closes and no editor opens.
                show(OverlayType.CUSTOM_SCHEME_EDITOR, scheme);
            }
        });

        addViewToContainer(customModeView);

        // 入场动画：淡入
        customModeView.setAlpha(0f);
        customModeView.animate()
                .alpha(1f)
                .setDuration(ANIM_DURATION)
                .start();
    }

    /**
     * 显示自定义方案编辑器
     */
    private void showCustomSchemeEditor(CustomScheme scheme) {
        // The editor works on a copy, so closing it without completing leaves the saved scheme as it was.
        scheme = GamepadSchemeManager.getInstance(context).cloneScheme(scheme);
        // The editor gets whatever bridge is in the field, set by an earlier CUSTOM_MODE_GUIDE
        // show or by the public overload; it is null if neither has run.
        schemeEditorView = new CustomSchemeEditorView(context);

        // 设置输入桥接
        schemeEditorView.setInputBridge(inputBridge);

        // 加载方案
        schemeEditorView.setScheme(scheme);

        // 设置编辑器动作回调
        schemeEditorView.setOnEditorActionListener(
                new CustomSchemeEditorView.OnEditorActionListener() {
            @Override
            public void onClose() {
                // On close the fade-out starts before the callback fires, while onComplete below
                // fires the callback first. In both cases the field is cleared only after the fade
                // ends.
                dismiss(OverlayType.CUSTOM_SCHEME_EDITOR);
                if (callback != null) {
                    callback.onSchemeEditorClosed();
                }
            }

            @Override
            public void onComplete(CustomScheme scheme) {
                if (callback != null) {
                    callback.onSchemeEditorComplete(scheme);
                }
                dismiss(OverlayType.CUSTOM_SCHEME_EDITOR);
            }

            @Override
            public void onGlobalOpacityApplied(boolean gamepadMode, int opacity) {
                // 通知 overlay callback
                if (callback != null) {
                    callback.onEditorGlobalOpacityApplied(gamepadMode, opacity);
                }
            }
        });

        addViewToContainer(schemeEditorView);

        // 入场动画：淡入
        schemeEditorView.setAlpha(0f);
        schemeEditorView.animate()
                .alpha(1f)
                .setDuration(ANIM_DURATION)
                .start();
    }

    /**
     * 显示自定义方案编辑器
     *
     * @param scheme 要编辑的方案
     * @param inputBridge 输入桥接
     */
    public void showCustomSchemeEditor(CustomScheme scheme, GamePadInputBridge inputBridge) {
        // 关闭现有视图
        dismissAll();

        // The bridge is stored before delegating, so the private overload passes it to the editor;
        // that overload also clones the scheme.
        this.inputBridge = inputBridge;

        showCustomSchemeEditor(scheme);
    }

    /**
     * 显示手柄方案编辑器
     *
     * @param scheme 要编辑的方案
     * @param inputBridge 输入桥接
     */
    public void showGamepadSchemeEditor(CustomScheme scheme, GamePadInputBridge inputBridge) {
        // 关闭现有视图
        dismissAll();

        this.inputBridge = inputBridge;

        // Unlike the private overload, this path does not call cloneScheme, so setScheme receives
        // the caller's object as passed.
        schemeEditorView = new CustomSchemeEditorView(context);

        // 设置输入桥接
        schemeEditorView.setInputBridge(this.inputBridge);

        // 启用手柄方案编辑模式
        schemeEditorView.enableGamepadSchemeEditMode(scheme.getSchemeName());

        // 加载方案
        schemeEditorView.setScheme(scheme);

        // 设置编辑器动作回调
        schemeEditorView.setOnEditorActionListener(
                new CustomSchemeEditorView.OnEditorActionListener() {
                    @Override
                    public void onClose() {
                        // Closing and completing report through the gamepad-specific callback
                        // methods, while opacity changes use the same callback as the other
                        // editor.
                        dismiss(OverlayType.CUSTOM_SCHEME_EDITOR);
                        if (callback != null) {
                            callback.onGamepadSchemeEditorClosed();
                        }
                    }

                    @Override
                    public void onComplete(CustomScheme scheme) {
                        if (callback != null) {
                            callback.onGamepadSchemeEditorComplete(scheme);
                        }
                        dismiss(OverlayType.CUSTOM_SCHEME_EDITOR);
                    }

                    @Override
                    public void onGlobalOpacityApplied(boolean gamepadMode, int opacity) {
                        // 通知 overlay callback
                        if (callback != null) {
                            callback.onEditorGlobalOpacityApplied(gamepadMode, opacity);
                        }
                    }
                });

        addViewToContainer(schemeEditorView);

        // 入场动画：淡入
        schemeEditorView.setAlpha(0f);
        schemeEditorView.animate()
                .alpha(1f)
                .setDuration(ANIM_DURATION)
                .start();
    }

    /**
     * 关闭指定类型的叠加层
     */
    public void dismiss(OverlayType type) {
        // Only starts the fade-out; the view and its field stay in place for ANIM_DURATION more
        // milliseconds.
        switch (type) {
            case OPERATION_MODE_GUIDE:
                dismissOperationModeView();
                break;
            case INPUT_MODE_GUIDE:
                dismissInputModeView();
                break;
            case CUSTOM_MODE_GUIDE:
                dismissCustomModeView();
                break;
            case CUSTOM_SCHEME_EDITOR:
                dismissCustomSchemeEditorView();
                break;
        }
    }

    /**
     * 关闭所有叠加层
     */
    public void dismissAll() {
        // Starts up to four independent fades; each removes its own view and sends its own
        // visibility notification when it ends.
        dismissOperationModeView();
        dismissInputModeView();
        dismissCustomModeView();
        dismissCustomSchemeEditorView();
    }

    /**
     * 移除操作模式视图
     */
    private void dismissOperationModeView() {
        // The current view is captured in a local variable so the end action removes this exact
        // view even if show has reassigned the field in the meantime.
        OperationModeSettingsView view = operationModeView;
        // Skips a field that is null or a view that is no longer attached.
        if (view != null && view.getParent() != null) {
            view.animate()
                    .alpha(0f)
                    .setDuration(ANIM_DURATION)
                    .withEndAction(() -> {
                        overlayContainer.removeView(view);
                        // 期间可能已显示新的视图，只清除被移除的那个
                        if (operationModeView == view) {
                            operationModeView = null;
                        }
                        // In that example this reports true, because B is still set.
                        notifyVisibilityChanged();
                    })
                    .start();
        }
    }

    /**
     * 移除输入模式视图
     */
    private void dismissInputModeView() {
        // This dismisses the input-mode view in the same way as the operation-mode view above.
        InputModeControlView view = inputModeView;
        if (view != null && view.getParent() != null) {
            view.animate()
                    .alpha(0f)
                    .setDuration(ANIM_DURATION)
                    .withEndAction(() -> {
                        overlayContainer.removeView(view);
                        if (inputModeView == view) {
                            inputModeView = null;
                        }
                        notifyVisibilityChanged();
                    })
                    .start();
        }
    }

    /**
     * 移除自定义模式视图
     */
    private void dismissCustomModeView() {
        // This dismisses the custom-mode view in the same way, using the same identity check.
        OperationCustomModeSettingsView view = customModeView;
        if (view != null && view.getParent() != null) {
            view.animate()
                    .alpha(0f)
                    .setDuration(ANIM_DURATION)
                    .withEndAction(() -> {
                        overlayContainer.removeView(view);
                        if (customModeView == view) {
                            customModeView = null;
                        }
                        notifyVisibilityChanged();
                    })
                    .start();
        }
    }

    /**
     * 移除方案编辑器视图
     */
    private void dismissCustomSchemeEditorView() {
        // Both editors share this field, so this path removes either the custom scheme editor or
        // the gamepad scheme editor.
        CustomSchemeEditorView view = schemeEditorView;
        if (view != null && view.getParent() != null) {
            view.animate()
                    .alpha(0f)
                    .setDuration(ANIM_DURATION)
                    .withEndAction(() -> {
                        overlayContainer.removeView(view);
                        if (schemeEditorView == view) {
                            schemeEditorView = null;
                        }
                        notifyVisibilityChanged();
                    })
                    .start();
        }
    }

    /**
     * 添加视图到容器（FrameLayout布局）
     */
    private void addViewToContainer(View view) {
        // MATCH_PARENT in both dimensions makes each overlay cover the whole container.
        // FrameLayout draws later children on top, so a new overlay sits above any that are still
        // fading out.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        overlayContainer.addView(view, lp);
        // Every caller assigns the view field before adding the view, so this call always reports
        // true.
        notifyVisibilityChanged();
    }

    /**
     * 通知叠加层可见性变化
     */
    private void notifyVisibilityChanged() {
        if (callback != null) {
            // The value comes from the fields alone, not from what is attached to the container.
            callback.onOverlayVisibilityChanged(isAnyOverlayShowing());
        }
    }

    /**
     * 是否有任何叠加层正在显示
     */
    public boolean isAnyOverlayShowing() {
        // A view that is still fading out counts as showing, because its field is cleared only in
        // the end action.
        return operationModeView != null
                || inputModeView != null
                || customModeView != null
                || schemeEditorView != null;
    }

    /**
     * 当 customModeView 已显示时，触发新建方案对话框
     */
    public void showNewSchemeDialogIfCustomModeVisible() {
        // Once a panel's removal has completed it no longer has a parent, but a panel that is
        // still fading out passes this check.
        if (customModeView != null && customModeView.getParent() != null) {
            customModeView.showNewSchemeDialog();
        }
    }

    /**
     * 销毁资源
     */
    public void destroy() {
        // The fades start first and the callback is cleared right after, so their end actions
        // still remove the views but send no visibility notification.
        dismissAll();
        callback = null;
    }
}
