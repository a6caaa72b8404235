package com.telvatra.virtualtouch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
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
import com.telvatra.virtualtouch.input.manager.InputControlManager;
import com.telvatra.virtualtouch.model.ConnectInfo;
import com.telvatra.virtualtouch.utils.AppPreferences;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * 串流游戏页：由 Flutter 壳（MainActivity）以 startActivityForResult 拉起。
 * 结果码 1001 返回应用、1002 结束会话、1003 挂机；所有通往 Flutter 的调用都经 OnNotifyFlutterListener。
 */
public class GameActivity extends Activity {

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

    private static WeakReference<GameActivity> sInstance = new WeakReference<>(null);
    private static OnResumeFromBackgroundListener sResumeListener;
    private static OnNotifyFlutterListener sNotifyListener;
    /** 当前（或最近一次）会话是否为云桌面；finish 之后仍保留，供 MainActivity.onActivityResult 读取 */
    private static boolean sDesktopSession = true;

    // Flutter 在没有页面时下发的数据，留给下一个页面
    private static long sRemainTime = -1;
    private static int sBillingType = -1;
    private static boolean sBalanceReminderRequested;
    private static String sDiskEventType;
    private static int sDiskThresholdGb;
    private static Object sMallProducts;
    private static Object sStreamAccount;
    private static Object sLastPayResult;
    private static boolean sPendingStreamMallPay;

    private DeviceResourceInfo resourceInfo;
    private ConnectInfo connectInfo;
    private boolean showInfo = true;
    private long backgroundSince;

    private View streamView;
    private FrameLayout controlsContainer;
    private FrameLayout overlayContainer;

    private AppPreferences appPreferences;
    private GamePadInputBridge inputBridge;
    private InputControlManager inputControlManager;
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

    public static void updateRemainTimeFromFlutter(long remainTime, int billingType) {
        sRemainTime = remainTime;
        sBillingType = billingType;
    }

    public static void showBalanceReminderFromFlutter() {
        sBalanceReminderRequested = true;
    }

    public static void showDiskErrorDialogFromFlutter(String eventType, int thresholdGb) {
        sDiskEventType = eventType;
        sDiskThresholdGb = thresholdGb;
    }

    public static void syncMallProductsFromFlutter(Object args) {
        sMallProducts = args;
    }

    public static void syncStreamAccountFromFlutter(Object args) {
        sStreamAccount = args;
    }

    public static void notifyStreamMallPayResultFromFlutter(Object args) {
        sLastPayResult = args;
    }

    public static boolean hasPendingStreamMallPay() {
        return sPendingStreamMallPay;
    }

    public static boolean notifyStreamMallWechatPayResultFromNative(Context context, int errCode, String errStr) {
        return false;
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
        sInstance = new WeakReference<>(this);
        setContentView(R.layout.activity_game);
        streamView = findViewById(R.id.stream_view);
        controlsContainer = findViewById(R.id.controls_container);
        overlayContainer = findViewById(R.id.overlay_container);
        readLaunchExtras(getIntent());

        appPreferences = new AppPreferences(this);
        inputBridge = new GamePadInputBridge(new GamePadInput());
        inputControlManager = new InputControlManager(this, controlsContainer, inputBridge);
        applyControlPreferences();
        // 控件按容器尺寸摆放，等布局完成后再加载
        controlsContainer.post(() -> inputControlManager.loadControlsForMode(
                appPreferences.getOperationMode(sDesktopSession, appPreferences.getOperationMode())));

        // 实体鼠标、键盘与手柄：由串流画面的 LPEventHandler 发往串流
        eventHandler = new LPEventHandler(this);
        eventHandler.setStreamView((SurfaceView) streamView);
        streamView.setOnTouchListener(eventHandler);
        streamView.setOnGenericMotionListener(eventHandler);
        fillPlayConfig();
        GameFlowManager.getInstance().setPlaying(true);
    }

    /** 按本页所知填写串流 SDK 的播放配置与画面尺寸（资源 JSON 不带分辨率，取串流画面的尺寸） */
    private void fillPlayConfig() {
        PlayConfig play = DataCenter.getInstance().getPlayConfig();
        play.context = getApplicationContext();
        play.relativeMouse = appPreferences.getOperationMode(sDesktopSession, appPreferences.getOperationMode())
                == InputControlManager.MODE_MOUSE;
        play.mouseSensitivity = appPreferences.getRelativeMouseSensitivityPercent() / 100.0;
        streamView.post(() -> {
            StreamConfig stream = DataCenter.getInstance().getStreamConfig();
            stream.width = streamView.getWidth();
            stream.height = streamView.getHeight();
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return eventHandler.handleKeyDown(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return eventHandler.handleKeyUp(event) || super.onKeyUp(keyCode, event);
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
        boolean cloudGame = intent.hasExtra(EXTRA_CGAME_INFO);
        sDesktopSession = !cloudGame;
        showInfo = intent.getBooleanExtra(EXTRA_SHOW_INFO, true);
        String resourceJson;
        String connectJson;
        if (cloudGame) {
            String cgameJson = intent.getStringExtra(EXTRA_CGAME_INFO);
            JSONObject cgame = null;
            try {
                cgame = cgameJson != null ? new JSONObject(cgameJson) : null;
            } catch (Exception e) {
                Log.w(TAG, "extra_cgame_info is not a JSON object: " + e.getMessage());
            }
            resourceJson = cgame != null && cgame.has("resource_ipv4_address") ? cgameJson : null;
            connectJson = cgame != null && cgame.has("zone_name") ? cgameJson : null;
        } else {
            resourceJson = intent.getStringExtra(EXTRA_RESOURCE_JSON);
            connectJson = intent.getStringExtra(EXTRA_CONNECT_JSON);
            if (TextUtils.isEmpty(resourceJson)) {
                tellUser(R.string.game_resource_invalid);
            }
            if (TextUtils.isEmpty(connectJson)) {
                tellUser(R.string.game_connect_invalid);
            }
        }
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
        if (!isFinishing()) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    protected void onDestroy() {
        inputControlManager.cleanup();
        GameFlowManager.getInstance().setPlaying(false);
        eventHandler.release();
        if (sInstance.get() == this) {
            sInstance = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    // ========== 会话结束 ==========

    /** 以结果码结束页面；结束会话（1002）带上场景与是否桌面 */
    void finishWithResult(int resultCode) {
        Intent data = new Intent();
        if (resultCode == RESULT_END_SESSION) {
            data.putExtra(EXTRA_SCENE, sDesktopSession ? "desktop" : "cloud_game");
            data.putExtra(EXTRA_IS_DESKTOP, sDesktopSession);
        }
        setResult(resultCode, data);
        finish();
    }

    public DeviceResourceInfo getResourceInfo() {
        return resourceInfo;
    }

    public ConnectInfo getConnectInfo() {
        return connectInfo;
    }
}
