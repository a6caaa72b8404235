/*
 * Hosts the streaming session screen. It reads the launch extras, builds the input bridge and
 * control manager, wires the settings panel and overlays, and sends physical keyboard, mouse and
 * gamepad input to the stream through LPEventHandler. A weak static reference to the live instance
 * lets static entry points act on the page directly, or store their data in static fields that the
 * next onCreate applies. Notifications to Flutter go through one static listener and are dropped
 * when none is set. The page closes through finishWithResult with one of three result codes, or
 * through finishIfRunning without one.
 */
package com.telvatra.virtualtouch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.draletro.core.datacenter.DataCenter;
import com.draletro.core.datacenter.PlayConfig;
import com.draletro.core.datacenter.StreamConfig;
import com.draletro.core.datacenter.entity.DeviceResourceInfo;
import com.draletro.core.gameFlow.GameFlowManager;
import com.draletro.play.binding.video.LPEventHandler;
import com.draletro.play.gamepadcontroller.GamePadInput;
import com.google.gson.Gson;
import com.telvatra.virtualtouch.R;
import com.telvatra.virtualtouch.input.bridge.GamePadInputBridge;
import com.telvatra.virtualtouch.input.listener.ScaleGestureListener;
import com.telvatra.virtualtouch.input.manager.GamepadSchemeManager;
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.input.manager.InputModeManager;
import com.telvatra.virtualtouch.input.manager.SchemeManager;
import com.telvatra.virtualtouch.manager.OverlayManager;
import com.telvatra.virtualtouch.model.CustomScheme;
import com.telvatra.virtualtouch.model.ConnectInfo;
import com.telvatra.virtualtouch.model.StreamParams;
import com.telvatra.virtualtouch.ui.views.DiskErrorDialog;
import com.telvatra.virtualtouch.ui.views.StreamBalanceReminderView;
import com.telvatra.virtualtouch.ui.views.StreamSettingsView;
import com.telvatra.virtualtouch.ui.views.StreamSettingsView.ControlMode;
import com.telvatra.virtualtouch.ui.widget.PerformanceFloatingButton;
import com.telvatra.virtualtouch.utils.AppPreferences;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 串流游戏页：由 Flutter 壳（MainActivity）以 startActivityForResult 拉起。
 * 结果码 1001 返回应用、1002 结束会话、1003 挂机；所有通往 Flutter 的调用都经 OnNotifyFlutterListener。
 */
public class GameActivity extends Activity implements OverlayManager.OverlayCallback {

    private static final String TAG = "GameActivity";

    public static final int RESULT_BACK_TO_APP = 1001;
    public static final int RESULT_END_SESSION = 1002;
    public static final int RESULT_HANG_UP = 1003;
    public static final String ACTION_END_SESSION = "com.telvatra.virtualtouch.ACTION_END_SESSION";
    public static final String EXTRA_RESOURCE_JSON = "extra_resource_json";
    public static final String EXTRA_CONNECT_JSON = "extra_connect_json";
    public static final String EXTRA_SHOW_INFO = "extra_show_info";
    public static final String EXTRA_CGAME_INFO = "extra_cgame_info";
    public static final String EXTRA_SCENE = "scene";
    public static final String EXTRA_IS_DESKTOP = "is_desktop";

    /** 从后台回到前台时回调，参数为在后台停留的毫秒数 */
    public interface OnResumeFromBackgroundListener {
        void onResumeFromBackground(long backgroundDurationMs);
    }

    /** GameActivity 通知 Flutter 的唯一通道 */
    public interface OnNotifyFlutterListener {
        void onNotifyFlutter(String method, Object args);
    }

    /**
     * Weak so the static holder does not keep a destroyed page alive. It is set in onCreate and
     * cleared in onDestroy only while it still points at that instance.
     */
    private static WeakReference<GameActivity> sInstance = new WeakReference<>(null);
    private static OnResumeFromBackgroundListener sResumeListener;
    private static OnNotifyFlutterListener sNotifyListener;
    /** 当前（或最近一次）会话是否为云桌面；finish 之后仍保留，供 MainActivity.onActivityResult 读取 */
    private static boolean sDesktopSession = true;

    // Flutter 在没有页面时下发的数据，留给下一个页面
    private static long sRemainTime = -1;
    /**
     * These pending values are used once by applyPendingFlutterRequests and then reset; each new
     * call from Flutter overwrites the previous one.
     */
    private static boolean sBalanceReminderRequested;
    private static String sDiskEventType;
    private static int sDiskThresholdGb;
    /**
     * The latest synced products and account are kept across pages and read by every
     * requestStreamMallPay; they stay null until Flutter has synced them.
     */
    private static Object sMallProducts;
    private static Object sStreamAccount;
    /**
     * Set by requestStreamMallPay and cleared by whichever arrives first: the Flutter pay result
     * or the native WeChat callback.
     */
    private static boolean sPendingStreamMallPay;

    private DeviceResourceInfo resourceInfo;
    private ConnectInfo connectInfo;
    private boolean showInfo = true;
    /**
     * elapsedRealtime recorded in onStop when the page is not finishing; 0 means the page is not
     * in the background.
     */
    private long backgroundSince;

    private View streamView;
    private FrameLayout controlsContainer;
    private FrameLayout overlayContainer;

    private AppPreferences appPreferences;
    private GamePadInputBridge inputBridge;
    private InputControlManager inputControlManager;
    /** 当前控制模式（InputControlManager.MODE_*） */
    private int controlMode;

    private FrameLayout gameRoot;
    private PerformanceFloatingButton perfButton;
    private StreamSettingsView streamSettingsView;
    private StreamBalanceReminderView balanceReminderView;
    private DiskErrorDialog diskErrorDialog;
    private OverlayManager overlayManager;
    /** 剩余时长（分钟），-1 表示未知 */
    private long remainMinutes = -1;
    /** 声音关闭时本页静音了媒体音量 */
    private boolean mutedMedia;
    private LPEventHandler eventHandler;

    // ========== 供 MainActivity / WXPayEntryActivity 调用的静态入口 ==========

    public static boolean isCurrentDesktopSession() {
        return sDesktopSession;
    }

    public static void setOnResumeFromBackgroundListener(OnResumeFromBackgroundListener listener) {
        sResumeListener = listener;
    }

    public static void setOnNotifyFlutterListener(OnNotifyFlutterListener listener) {
        sNotifyListener = listener;
    }

    /** Flutter 请求关闭页面：不带结果码，避免 stopFlow 回传给 Flutter */
    public static void finishIfRunning() {
        GameActivity activity = sInstance.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** 剩余时长以分钟计；页面不在时留给下一个页面 */
    public static void updateRemainTimeFromFlutter(long remainTime, int billingType) {
        // Without a live page only the latest remaining time is stored, to be shown by the next
        // onCreate.
        GameActivity activity = sInstance.get();
        if (activity != null) {
            activity.updateRemainTime(remainTime);
        } else {
            sRemainTime = remainTime;
        }
    }

    public static void showBalanceReminderFromFlutter() {
        GameActivity activity = sInstance.get();
        if (activity != null) {
            activity.showBalanceReminder();
        } else {
            sBalanceReminderRequested = true;
        }
    }

    public static void showDiskErrorDialogFromFlutter(String eventType, int thresholdGb) {
        GameActivity activity = sInstance.get();
        if (activity != null) {
            activity.showDiskErrorDialog(eventType, thresholdGb);
        } else {
            // Only the most recent event type and threshold are kept for the next page.
            sDiskEventType = eventType;
            sDiskThresholdGb = thresholdGb;
        }
    }

    public static void syncMallProductsFromFlutter(Object args) {
        sMallProducts = args;
    }

    public static void syncStreamAccountFromFlutter(Object args) {
        sStreamAccount = args;
    }

    /** Flutter 告知商城支付结果：清除待支付标记并提示用户 */
    public static void notifyStreamMallPayResultFromFlutter(Object args) {
        // Cleared even when no page exists, so a later WeChat callback is no longer claimed as a
        // stream mall order.
        sPendingStreamMallPay = false;
        GameActivity activity = sInstance.get();
        if (activity == null) {
            return;
        }
        // A Map supplies its "message" entry and any other argument is shown as-is. A Map without
        // a message falls back to its "success" flag, where only Boolean true counts as success.
        Object message = args instanceof Map ? ((Map<?, ?>) args).get("message") : args;
        if (message == null && args instanceof Map) {
            message = Boolean.TRUE.equals(((Map<?, ?>) args).get("success")) ? "支付成功" : "支付失败";
        }
        Toast.makeText(activity, String.valueOf(message), Toast.LENGTH_SHORT).show();
    }

    public static boolean hasPendingStreamMallPay() {
        return sPendingStreamMallPay;
    }

    /**
     * 微信支付回调：是串流商城发起的待支付订单时，清除标记、通知 Flutter、提示用户并返回 true；
     * 否则返回 false，由 WXPayEntryActivity 交给 fluwx。
     */
    public static boolean notifyStreamMallWechatPayResultFromNative(Context context, int errCode, String errStr) {
        // Returning false here lets the caller pass the callback on.
        if (!sPendingStreamMallPay) {
            return false;
        }
        sPendingStreamMallPay = false;
        Map<String, Object> result = new HashMap<>();
        result.put("errCode", errCode);
        result.put("errStr", errStr);
        notifyFlutter("streamMallWechatPayResult", result);
        // errCode 0 shows success, -2 shows cancelled, and any other code shows failure.
        String text = errCode == 0 ? "支付成功" : errCode == -2 ? "支付已取消" : "支付失败";
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        return true;
    }

    /** 充值：标记串流商城待支付，请 Flutter 用已同步的套餐和账户发起支付 */
    private void requestStreamMallPay() {
        // The flag is set before notifying Flutter, so a WeChat callback that follows the payment
        // is recognised as this order.
        sPendingStreamMallPay = true;
        Map<String, Object> args = new HashMap<>();
        args.put("products", sMallProducts);
        args.put("account", sStreamAccount);
        notifyFlutter("streamMallPay", args);
    }

    /** 经 MainActivity 设置的监听把事件交给 Flutter；未设置时丢弃 */
    static void notifyFlutter(String method, Object args) {
        OnNotifyFlutterListener listener = sNotifyListener;
        if (listener != null) {
            listener.onNotifyFlutter(method, args);
        } else {
            Log.w(TAG, "notifyFlutter dropped, no listener: " + method);
        }
    }

    // ========== 生命周期 ==========

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From this point the static entry points act on this instance instead of storing pending
        // data.
        sInstance = new WeakReference<>(this);
        setContentView(R.layout.activity_game);
        gameRoot = findViewById(R.id.game_root);
        streamView = findViewById(R.id.stream_view);
        controlsContainer = findViewById(R.id.controls_container);
        overlayContainer = findViewById(R.id.overlay_container);
        // Must run before controlMode is read below, because it sets sDesktopSession, which
        // selects the stored mode for desktop or cloud-game sessions.
        readLaunchExtras(getIntent());

        appPreferences = new AppPreferences(this);
        inputBridge = new GamePadInputBridge(new GamePadInput());
        inputControlManager = new InputControlManager(this, controlsContainer, inputBridge);
        // Each time the manager reports a loaded mode, the zoom listener is attached to the new
        // touch layer.
        inputControlManager.setOnInputModeLoadedListener(mode -> attachZoom());
        // Saved opacities and display switches reach the manager before any controls are loaded.
        applyControlPreferences();
        // Reads the stored mode for the current session kind, with the general stored mode passed
        // as the second argument.
        controlMode = appPreferences.getOperationMode(sDesktopSession, appPreferences.getOperationMode());
        // 控件按容器尺寸摆放，等布局完成后再加载
        controlsContainer.post(() -> inputControlManager.loadControlsForMode(controlMode));

        perfButton = findViewById(R.id.perf_button);
        perfButton.setOnClickListener(v -> openSettings());
        streamSettingsView = findViewById(R.id.stream_settings);
        overlayManager = new OverlayManager(this, overlayContainer);
        overlayManager.setCallback(this);
        setupSettingsListeners();
        // On first launch the operation-mode guide opens after layout; choosing a mode arrives in
        // onOperationModeSelected, which marks first launch as done.
        if (appPreferences.isFirstLaunch()) {
            overlayContainer.post(() -> overlayManager.show(OverlayManager.OverlayType.OPERATION_MODE_GUIDE, null));
        }
        // With info hidden, the floating button shows a placeholder and updateStreamParams ignores
        // later stats.
        if (!showInfo) {
            perfButton.updatePerformance("--");
            streamSettingsView.findViewById(R.id.tvPerformanceStats).setVisibility(View.GONE);
        }
        if (connectInfo != null) {
            streamSettingsView.updateConnectionInfo(connectInfo.zone_name, formatMinutes(connectInfo.duration), null);
            // Only a positive remain_time is applied; otherwise the value stays unknown until
            // Flutter sends one.
            if (connectInfo.remain_time > 0) {
                updateRemainTime(connectInfo.remain_time);
            }
        }
        // Posted because applyDisplayMode needs gameRoot's measured height, which is 0 before
        // layout.
        gameRoot.post(() -> applyDisplayMode(appPreferences.getDisplayMode()));
        // Runs after the settings view and root are found, since updateRemainTime, the banner and
        // the dialog use them.
        applyPendingFlutterRequests();

        // 实体鼠标、键盘与手柄：由串流画面的 LPEventHandler 发往串流
        eventHandler = new LPEventHandler(this);
        eventHandler.setStreamView((SurfaceView) streamView);
        streamView.setOnTouchListener(eventHandler);
        streamView.setOnGenericMotionListener(eventHandler);
        // The shared play config is reset to accept input for the new page;
        // onOverlayVisibilityChanged toggles it later.
        DataCenter.getInstance().getPlayConfig().inputDisabled = false;
        fillPlayConfig();
        // Paired with setPlaying(false) in onDestroy.
        GameFlowManager.getInstance().setPlaying(true);
    }

    /** 按本页所知填写串流 SDK 的播放配置与画面尺寸（资源 JSON 不带分辨率，取串流画面的尺寸） */
    private void fillPlayConfig() {
        PlayConfig play = DataCenter.getInstance().getPlayConfig();
        play.context = getApplicationContext();
        // Relative mouse is on only in mouse mode, so this must be refilled whenever the mode
        // changes.
        play.relativeMouse = controlMode == InputControlManager.MODE_MOUSE;
        // The stored percent becomes a factor, for example 150 gives 1.5.
        play.mouseSensitivity = appPreferences.getRelativeMouseSensitivityPercent() / 100.0;
        // Posted so the size is read after layout; read before layout, both would be 0.
        streamView.post(() -> {
            StreamConfig stream = DataCenter.getInstance().getStreamConfig();
            stream.width = streamView.getWidth();
            stream.height = streamView.getHeight();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the handler does not consume fall through to the default Activity handling.
        return eventHandler.handleKeyDown(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return eventHandler.handleKeyUp(event) || super.onKeyUp(keyCode, event);
    }

    /** 应用页面打开前 Flutter 下发的剩余时长、余额提醒和磁盘弹窗 */
    private void applyPendingFlutterRequests() {
        // -1 means nothing is pending, so a pending remaining time of 0 is still applied.
        if (sRemainTime >= 0) {
            updateRemainTime(sRemainTime);
            sRemainTime = -1;
        }
        if (sBalanceReminderRequested) {
            sBalanceReminderRequested = false;
            showBalanceReminder();
        }
        // The threshold is not reset, but it is read only while an event type is pending.
        if (sDiskEventType != null) {
            showDiskErrorDialog(sDiskEventType, sDiskThresholdGb);
            sDiskEventType = null;
        }
    }

    // ========== 设置面板 ==========

    private void setupSettingsListeners() {
        StreamSettingsView s = streamSettingsView;
        s.setOnExitSettingsListener(() -> s.setVisibility(View.GONE));
        s.setOnQualityChangeListener(level -> appPreferences.setQualityLevel(level));
        s.setOnDisplayModeChangeListener(mode -> {
            appPreferences.setDisplayMode(mode);
            applyDisplayMode(mode);
        });
        s.setOnSoundChangeListener(enabled -> {
            appPreferences.setSoundEnabled(enabled);
            applySound(enabled);
        });
        s.setOnMouseSensitivityChangeListener(percent -> {
            appPreferences.setRelativeMouseSensitivityPercent(percent);
            // fillPlayConfig reads the sensitivity back from preferences, so it must be saved
            // first.
            fillPlayConfig();
        });
        s.setOnKeyboardDisplayChangeListener(enabled -> {
            appPreferences.setKeyboardDisplayEnabled(enabled);
            inputControlManager.setGlobalKeyboardButtonEnabled(enabled);
        });
        s.setOnMouseButtonDisplayChangeListener(enabled -> {
            appPreferences.setMouseButtonDisplayEnabled(enabled);
            inputControlManager.setMouseButtonDisplayEnabled(enabled);
        });
        // The panel's mode order differs from the manager's numbering, so the mode is converted
        // before switching.
        s.setOnModeChangeListener(mode -> switchControlMode(toInputMode(mode)));
        s.setOnButtonOpacityChangeListener((mode, percent) -> {
            if (mode == ControlMode.GAMEPAD) {
                appPreferences.setGamepadButtonOpacityPercent(percent);
                inputControlManager.setGamepadButtonOpacityPercent(percent);
            } else {
                appPreferences.setMouseButtonOpacityPercent(percent);
                inputControlManager.setMouseButtonOpacityPercent(percent);
            }
        });
        // 面板已写入方案管理器的当前下标，这里按新方案重载按键
        s.setOnCustomSchemeChangeListener(position -> inputControlManager.loadControlsForMode(InputControlManager.MODE_CUSTOM));
        // The gamepad scheme is chosen by list position in the panel.
        s.setOnGamepadSchemeChangeListener(position -> inputControlManager.loadGamepadScheme(position));
        s.setOnTopUpListener(this::requestStreamMallPay);
        s.setOnReturnToLocalListener(() -> finishWithResult(RESULT_BACK_TO_APP));
        s.setOnEndSessionListener(() -> finishWithResult(RESULT_END_SESSION));
        s.setOnHangUpListener(() -> finishWithResult(RESULT_HANG_UP));
        s.setOnReturnToDesktopListener(this::showRemoteDesktop);

        // 教程与方案编辑以叠加层显示，打开时收起面板
        GamepadSchemeManager gamepadSchemes = GamepadSchemeManager.getInstance(this);
        s.setOnModeGuideClickListener(mode -> showOverlay(() ->
                overlayManager.show(OverlayManager.OverlayType.INPUT_MODE_GUIDE, mode)));
        s.setOnOpenCustomModeSettingsListener(() -> showOverlay(() ->
                overlayManager.show(OverlayManager.OverlayType.CUSTOM_MODE_GUIDE, inputBridge)));
        s.setOnEditCustomSchemeListener(() -> showOverlay(() ->
                overlayManager.showCustomSchemeEditor(SchemeManager.getInstance(this).getCurrentScheme(), inputBridge)));
        // The custom-mode guide is shown first, because the new-scheme dialog opens only while
        // that guide is visible.
        s.setOnNewSchemeRequestListener(() -> showOverlay(() -> {
            overlayManager.show(OverlayManager.OverlayType.CUSTOM_MODE_GUIDE, inputBridge);
            overlayManager.showNewSchemeDialogIfCustomModeVisible();
        }));
        // Edits to the scheme given to the editor are stored back through
        // onGamepadSchemeEditorComplete.
        s.setOnEditGamepadSchemeListener(() -> showOverlay(() -> overlayManager.showGamepadSchemeEditor(
                gamepadSchemes.cloneScheme(gamepadSchemes.getCurrentScheme()), inputBridge)));
        s.setOnNewGamepadSchemeListener(() -> showOverlay(() -> overlayManager.showGamepadSchemeEditor(
                gamepadSchemes.createNewEditableScheme("手柄方案" + gamepadSchemes.getSchemeCount()), inputBridge)));
    }

    private void showOverlay(Runnable show) {
        // The panel is hidden first so the overlay is not shown beneath it.
        streamSettingsView.setVisibility(View.GONE);
        show.run();
    }

    // ========== 叠加层回调 ==========

    /** 模式编号与 InputControlManager.MODE_* 相同 */
    @Override
    public void onOperationModeSelected(int mode) {
        // First launch is marked complete before switching, so the guide is not shown again on
        // later launches.
        appPreferences.setFirstLaunchCompleted();
        switchControlMode(mode);
    }

    @Override
    public void onInputModeClosed() {
    }

    /** 叠加层显示时收起悬浮球（它浮在最上层），实体键鼠手柄的输入也不发往串流 */
    @Override
    public void onOverlayVisibilityChanged(boolean hasOverlay) {
        perfButton.setVisibility(hasOverlay ? View.GONE : View.VISIBLE);
        // While an overlay is up, input from the physical keyboard, mouse and gamepad is not sent
        // to the stream.
        DataCenter.getInstance().getPlayConfig().inputDisabled = hasOverlay;
    }

    /** 方案管理里可能换了当前方案 */
    @Override
    public void onCustomModeSettingsClosed() {
        if (controlMode == InputControlManager.MODE_CUSTOM) {
            inputControlManager.loadControlsForMode(InputControlManager.MODE_CUSTOM);
        }
    }

    /** 完成编辑：新方案添加、已有方案更新，设为当前方案并按它重载按键 */
    @Override
    public void onSchemeEditorComplete(CustomScheme scheme) {
        InputModeManager.getInstance().exitEditMode();
        SchemeManager schemes = SchemeManager.getInstance(this);
        // An id not yet stored is added; a known id has only its elements replaced.
        if (schemes.getScheme(scheme.getSchemeId()) == null) {
            schemes.addScheme(scheme);
        } else {
            schemes.updateScheme(scheme.getSchemeId(), scheme.getElements());
        }
        List<CustomScheme> all = schemes.getAllSchemes();
        // Finds the saved scheme's position to make it current; if ids repeat, the last match
        // wins.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getSchemeId().equals(scheme.getSchemeId())) {
                schemes.setCurrentSchemeIndex(i);
            }
        }
        // Switching stores the mode, reloads the controls with the now-current scheme and
        // refreshes the play config.
        switchControlMode(InputControlManager.MODE_CUSTOM);
    }

    @Override
    public void onGamepadSchemeEditorComplete(CustomScheme scheme) {
        InputModeManager.getInstance().exitEditMode();
        GamepadSchemeManager schemes = GamepadSchemeManager.getInstance(this);
        schemes.updateScheme(scheme);
        // The index is looked up after updateScheme, so it reflects the stored list.
        schemes.setCurrentSchemeIndex(schemes.indexOf(scheme.getSchemeId()));
        switchControlMode(InputControlManager.MODE_GAMEPAD);
    }

    /** 编辑器的“应用到全部”透明度：手柄方案存为手柄按键透明度，否则为鼠标/自定义按键透明度 */
    @Override
    public void onEditorGlobalOpacityApplied(boolean gamepadMode, int opacity) {
        if (gamepadMode) {
            appPreferences.setGamepadButtonOpacityPercent(opacity);
            inputControlManager.setGamepadButtonOpacityPercent(opacity);
        } else {
            appPreferences.setMouseButtonOpacityPercent(opacity);
            inputControlManager.setMouseButtonOpacityPercent(opacity);
        }
    }

    /** 打开设置面板，并把当前设置放回面板 */
    private void openSettings() {
        StreamSettingsView s = streamSettingsView;
        s.setDesktopMode(sDesktopSession);
        s.setQualityLevel(appPreferences.getQualityLevel());
        s.setDisplayMode(appPreferences.getDisplayMode());
        s.setSoundEnabled(appPreferences.isSoundEnabled());
        s.setKeyboardDisplayEnabled(appPreferences.isKeyboardDisplayEnabled());
        s.setMouseButtonDisplayEnabled(appPreferences.isMouseButtonDisplayEnabled());
        s.setMouseSensitivityPercent(appPreferences.getRelativeMouseSensitivityPercent());
        s.setModeButtonOpacityPercent(ControlMode.MOUSE, appPreferences.getMouseButtonOpacityPercent());
        s.setModeButtonOpacityPercent(ControlMode.GAMEPAD, appPreferences.getGamepadButtonOpacityPercent());
        // Manager mode numbers map back to panel modes; any unknown number shows as CUSTOM.
        s.setCurrentMode(toControlMode(controlMode));
        s.refreshAccessSchemes();
        s.refreshGamepadSchemes();
        s.setVisibility(View.VISIBLE);
    }

    private void switchControlMode(int mode) {
        // The order matters: the field is read by fillPlayConfig, and the mode is saved under the
        // current session kind before controls are reloaded.
        controlMode = mode;
        appPreferences.setOperationMode(sDesktopSession, mode);
        inputControlManager.loadControlsForMode(mode);
        fillPlayConfig();
    }

    /** 设置面板的模式顺序与 InputControlManager 的编号不同，按含义对应 */
    private static int toInputMode(ControlMode mode) {
        // Any panel mode other than the three listed, including CUSTOM, maps to the custom mode.
        switch (mode) {
            case MOUSE:
                return InputControlManager.MODE_MOUSE;
            case TOUCH:
                return InputControlManager.MODE_TOUCH;
            case GAMEPAD:
                return InputControlManager.MODE_GAMEPAD;
            default:
                return InputControlManager.MODE_CUSTOM;
        }
    }

    private static ControlMode toControlMode(int mode) {
        switch (mode) {
            case InputControlManager.MODE_MOUSE:
                return ControlMode.MOUSE;
            case InputControlManager.MODE_TOUCH:
                return ControlMode.TOUCH;
            case InputControlManager.MODE_GAMEPAD:
                return ControlMode.GAMEPAD;
            default:
                return ControlMode.CUSTOM;
        }
    }

    /** 显示模式：0 铺满画面，1 按 16:9 原始比例居中 */
    private void applyDisplayMode(int mode) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) streamView.getLayoutParams();
        // With a root 1080 px tall the fit width is 1920. A 2400 px wide root centres a 1920 px
        // picture; a root 1920 px or narrower keeps MATCH_PARENT. Only the width changes.
        int fitWidth = gameRoot.getHeight() * 16 / 9;
        params.width = mode == 1 && fitWidth < gameRoot.getWidth() ? fitWidth : ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        streamView.setLayoutParams(params);
    }

    /** 声音关闭时把本页的媒体音量静音（串流音频与提示音都走媒体音量） */
    private void applySound(boolean enabled) {
        // Volume changes only on a real transition, tracked by mutedMedia, so repeated calls with
        // the same state do nothing.
        if (enabled == !mutedMedia) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                enabled ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
        mutedMedia = !enabled;
    }

    /** 云桌面会话：回到远端桌面（Win+D） */
    private void showRemoteDesktop() {
        streamSettingsView.setVisibility(View.GONE);
        // Sends four keyboard events: both keys with action 3 in order, then both with action 4 in
        // reverse order.
        inputBridge.sendKeyboardInput((short) 0x5B, (byte) 3, (byte) 0);
        inputBridge.sendKeyboardInput((short) 0x44, (byte) 3, (byte) 0);
        inputBridge.sendKeyboardInput((short) 0x44, (byte) 4, (byte) 0);
        inputBridge.sendKeyboardInput((short) 0x5B, (byte) 4, (byte) 0);
    }

    private static String formatMinutes(long minutes) {
        // 125 minutes gives "2小时5分钟", and 45 gives "45分钟".
        return minutes >= 60 ? (minutes / 60) + "小时" + (minutes % 60) + "分钟" : minutes + "分钟";
    }

    // ========== Flutter 驱动的视图 ==========

    private void updateRemainTime(long minutes) {
        // Kept so a banner created later starts with the latest value.
        remainMinutes = minutes;
        streamSettingsView.updateRemainingTimeMinutes(minutes);
        if (balanceReminderView != null) {
            balanceReminderView.setRemainingMinutes(minutes);
        }
    }

    /** 顶部余额提醒横幅，同时只显示一个 */
    private void showBalanceReminder() {
        // Returns while a banner is shown, so repeated requests do not stack banners.
        if (balanceReminderView != null) {
            return;
        }
        StreamBalanceReminderView banner = new StreamBalanceReminderView(this);
        // An unknown value (-1) is shown as 0.
        banner.setRemainingMinutes(Math.max(0, remainMinutes));
        banner.setOnGoNowClickListener(v -> requestStreamMallPay());
        banner.setOnCloseClickListener(v -> {
            // Clearing the field lets a later request show a new banner.
            gameRoot.removeView(banner);
            balanceReminderView = null;
        });
        balanceReminderView = banner;
        gameRoot.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private void showDiskErrorDialog(String eventType, int thresholdGb) {
        // Any earlier dialog is dismissed, so only the latest disk event is shown.
        if (diskErrorDialog != null) {
            diskErrorDialog.dismiss();
        }
        diskErrorDialog = new DiskErrorDialog(this, DiskErrorDialog.eventTypeToErrorType(eventType), thresholdGb,
                new DiskErrorDialog.OnActionListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onShutdown() {
                        // Shutting down from the dialog ends the session with the end-session
                        // result code.
                        finishWithResult(RESULT_END_SESSION);
                    }
                });
        diskErrorDialog.show();
    }

    /** 串流 SDK 上报的性能数据（JSON），显示在设置面板和悬浮球上 */
    public void updateStreamParams(String json) {
        // With info hidden, stats from the SDK are ignored.
        if (!showInfo) {
            return;
        }
        StreamParams params = StreamParams.fromJson(json);
        streamSettingsView.updatePerformanceStats(params.getFormattedLatency(), params.getFormattedFps(),
                params.getFormattedBitrate());
        perfButton.updatePerformance(params.getNetworkDelay());
    }

    /** 双指缩放与平移串流画面：触控层报告的变换应用到串流画面（缩放中心见 attachZoom） */
    private final ScaleGestureListener streamZoom = new ScaleGestureListener() {
        @Override
        public void onScaleBegin(float focusX, float focusY) {
        }

        @Override
        public void onScale(float scale, float focusX, float focusY) {
            // onScale multiplies the current scale by the step factor; onTransformUpdate sets
            // absolute values instead.
            streamView.setScaleX(streamView.getScaleX() * scale);
            streamView.setScaleY(streamView.getScaleY() * scale);
        }

        @Override
        public void onScaleEnd() {
        }

        @Override
        public void onTransformUpdate(float scale, float translateX, float translateY) {
            streamView.setScaleX(scale);
            streamView.setScaleY(scale);
            streamView.setTranslationX(translateX);
            streamView.setTranslationY(translateY);
        }

        @Override
        public void onTransformReset() {
            // Reset means scale 1 and no translation.
            onTransformUpdate(1f, 0f, 0f);
        }
    };

    /**
     * 每次加载按键后，把缩放监听挂到新的触控层上。多点容器按中心缩放；全屏触控层按左上角换算
     * 触点坐标，画面也以左上角为缩放中心，触点才落在画面的同一处。
     */
    private void attachZoom() {
        // The transform is reset before reattaching, so a zoom from the previous touch layer does
        // not carry over.
        streamZoom.onTransformReset();
        // The multi-touch container takes precedence; with neither layer present, no zoom listener
        // is attached.
        if (inputControlManager.getMultiTouchContainer() != null) {
            streamView.setPivotX(streamView.getWidth() / 2f);
            streamView.setPivotY(streamView.getHeight() / 2f);
            inputControlManager.getMultiTouchContainer().addScaleGestureListener(streamZoom);
        } else if (inputControlManager.getTouchElementWrapper() != null) {
            streamView.setPivotX(0f);
            streamView.setPivotY(0f);
            inputControlManager.getTouchElementWrapper().getVirtualTouchView().addScaleGestureListener(streamZoom);
        }
    }

    /** 把保存的按键透明度与显示开关应用到虚拟按键 */
    private void applyControlPreferences() {
        inputControlManager.setMouseButtonOpacityPercent(appPreferences.getMouseButtonOpacityPercent());
        inputControlManager.setGamepadButtonOpacityPercent(appPreferences.getGamepadButtonOpacityPercent());
        inputControlManager.setMouseButtonDisplayEnabled(appPreferences.isMouseButtonDisplayEnabled());
        inputControlManager.setGlobalKeyboardButtonEnabled(appPreferences.isKeyboardDisplayEnabled());
    }

    /** 读取启动参数：startGame 给出资源与连接 JSON，startCGame 给出 extra_cgame_info */
    private void readLaunchExtras(Intent intent) {
        // The presence of the cloud-game extra alone decides the session kind, which also selects
        // the stored operation mode and the end-session scene.
        boolean cloudGame = intent.hasExtra(EXTRA_CGAME_INFO);
        sDesktopSession = !cloudGame;
        showInfo = intent.getBooleanExtra(EXTRA_SHOW_INFO, true);
        String resourceJson;
        String connectJson;
        if (cloudGame) {
            String cgameJson = intent.getStringExtra(EXTRA_CGAME_INFO);
            JSONObject cgame = null;
            try {
                // Malformed JSON is only logged, leaving both strings null with no message to the
                // user.
                cgame = cgameJson != null ? new JSONObject(cgameJson) : null;
            } catch (Exception e) {
                Log.w(TAG, "extra_cgame_info is not a JSON object: " + e.getMessage());
            }
            // The same cloud-game JSON serves as both resource and connect data when it has the
            // matching field.
            resourceJson = cgame != null && cgame.has("resource_ipv4_address") ? cgameJson : null;
            connectJson = cgame != null && cgame.has("zone_name") ? cgameJson : null;
        } else {
            resourceJson = intent.getStringExtra(EXTRA_RESOURCE_JSON);
            connectJson = intent.getStringExtra(EXTRA_CONNECT_JSON);
            // Missing desktop extras show a message but creation continues with null info.
            if (TextUtils.isEmpty(resourceJson)) {
                tellUser(R.string.game_resource_invalid);
            }
            if (TextUtils.isEmpty(connectJson)) {
                tellUser(R.string.game_connect_invalid);
            }
        }
        // A parse failure shows a message and leaves the field null.
        if (!TextUtils.isEmpty(resourceJson)) {
            try {
                resourceInfo = new Gson().fromJson(resourceJson, DeviceResourceInfo.class);
            } catch (Exception e) {
                Log.w(TAG, "resource json parse failed: " + e.getMessage());
                tellUser(R.string.game_resource_invalid);
            }
        }
        if (!TextUtils.isEmpty(connectJson)) {
            try {
                connectInfo = ConnectInfo.fromJson(new JSONObject(connectJson));
            } catch (Exception e) {
                Log.w(TAG, "connect json parse failed: " + e.getMessage());
                tellUser(R.string.game_connect_invalid);
            }
        }
    }

    private void tellUser(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the saved sound setting, since onStop unmutes.
        applySound(appPreferences.isSoundEnabled());
        // The time away is measured only when onStop recorded it, and the mark is cleared so it is
        // reported once.
        if (backgroundSince > 0) {
            long away = SystemClock.elapsedRealtime() - backgroundSince;
            backgroundSince = 0;
            if (sResumeListener != null) {
                sResumeListener.onResumeFromBackground(away);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Media volume is unmuted while the page is not visible.
        applySound(true);
        // A finishing page is not counted as going to the background.
        if (!isFinishing()) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    protected void onDestroy() {
        inputControlManager.cleanup();
        streamSettingsView.release();
        overlayManager.destroy();
        if (diskErrorDialog != null) {
            diskErrorDialog.dismiss();
        }
        GameFlowManager.getInstance().setPlaying(false);
        eventHandler.release();
        // Only clears the reference if a newer instance has not replaced it.
        if (sInstance.get() == this) {
            sInstance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    // ========== 会话结束 ==========

    /** 以结果码结束页面；结束会话（1002）带上场景与是否桌面 */
    void finishWithResult(int resultCode) {
        Intent data = new Intent();
        // Scene and desktop extras are added only for ending the session.
        if (resultCode == RESULT_END_SESSION) {
            data.putExtra(EXTRA_SCENE, sDesktopSession ? "desktop" : "cloud_game");
            data.putExtra(EXTRA_IS_DESKTOP, sDesktopSession);
        }
        setResult(resultCode, data);
        finish();
    }

    /**
     * Null when the launch extras were missing or failed to parse.
     */
    public DeviceResourceInfo getResourceInfo() {
        return resourceInfo;
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }
}
