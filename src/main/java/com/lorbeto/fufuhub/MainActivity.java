/*
 * Connects the Flutter UI to a native game screen, running in an activity that reuses a cached
 * Flutter engine. configureFlutterEngine creates two method channels on that engine. The main
 * channel dispatches Flutter requests: it starts GameActivity with JSON extras, forwards timer,
 * dialog and mall data to GameActivity's static entry points, checks install permission and saves
 * PNGs to MediaStore. The cgame channel handles only startCGame. Game outcomes come back through
 * onActivityResult and an end-session broadcast, and each is turned into a stopFlow, backToApp or
 * hangUpFlow call on the main channel. The main channel is also stored in a static field so that
 * GameActivity listeners and notifyFlutterFromNative can reach Flutter.
 */
package com.lorbeto.fufuhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.telvatra.virtualtouch.ui.GameActivity;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Flutter 与 Android 通信：通过 MethodChannel。
 * Flutter 调用用 channel.invokeMethod(method, args, Result)；
 * Native 调用用 channel.invokeMethod(method, args)。
 * 非 Flutter 触发的 Native 调用，可通过 {@link #notifyFlutterFromNative(String, Object)} 发送（如 GameActivity）。
 */
public class MainActivity extends FlutterActivity {

  private static final String TAG = "MainActivity";
  /**
   * Both names must equal the channel names used on the Flutter side, because the engine's binary
   * messenger matches handlers by name.
   */
  private static final String CHANNEL = "com.lorbeto.fufuhub/native";
  private static final String CGAME_CHANNEL = "com.lorbeto.fufuhub/cgame";

  /**
   * Both startGame and startCGame pass this request code to startActivityForResult, and
   * onActivityResult ignores results carrying any other code.
   */
  private static final int REQUEST_START_GAME = 1001;

  /** GSON实例 */
  private final Gson gson = new Gson();

  /** 缓存的 MethodChannel，供 GameActivity 等非 Flutter 触发的调用使用 */
  private MethodChannel methodChannel;
  /** CGame 通道（与 Flutter cgameMethodChannel 对应） */
  private MethodChannel cgameMethodChannel;

  /** 供外部获取 Flutter 通道 */
  private static MethodChannel sMethodChannel;

  /** 会话结束广播接收器，收到后通知 Flutter stopFlow */
  private BroadcastReceiver endSessionReceiver;

  /** 获取 MainActivity 的 MethodChannel */
  public static MethodChannel getSharedChannel() {
    // Returns the channel stored by configureFlutterEngine, which is null until that method has
    // run.
    return sMethodChannel;
  }

  /**
   * 供任意 Native 侧（如 GameActivity）直接向 Flutter 发送事件，无需先获取 Channel。
   * 通过 MainActivity 的 MethodChannel 在主线程转发。
   *
   * @param method Flutter 侧已注册的 handler 方法名
   * @param args   可传参数，与 Flutter 参数类型一致
   * @return true 表示已发起发送；false 表示 Channel 未就绪
   */
  public static boolean notifyFlutterFromNative(String method, Object args) {
    // The null check runs on the caller's thread. A true return therefore means only that the call
    // was queued, and a later delivery failure is only logged.
    if (sMethodChannel == null) {
      Log.w(TAG, "notifyFlutterFromNative skipped, sMethodChannel is null, method=" + method);
      return false;
    }
    // A new Handler is created on the main looper for every call, so callers on any thread can use
    // this method while invokeMethod still runs on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        sMethodChannel.invokeMethod(method, args);
        Log.d(TAG, "notifyFlutterFromNative sent: method=" + method);
      } catch (Exception e) {
        Log.w(TAG, "notifyFlutterFromNative failed: " + method + ", " + e.getMessage());
      }
    });
    return true;
  }

  @Override
  public FlutterEngine provideFlutterEngine(@NonNull Context context) {
    // Hands back the engine cached under MainApplication's id instead of building a new one. If
    // nothing is cached under that id, the result is null and FlutterActivity creates its own
    // engine.
    return FlutterEngineCache.getInstance().get(MainApplication.getCachedEngineId());
  }

  @Override
  protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Any other action is ignored, and nothing is sent while the main channel is null.
    endSessionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!"com.telvatra.virtualtouch.ACTION_END_SESSION".equals(intent.getAction()))
          return;
        if (methodChannel == null)
          return;
        runOnUiThread(() -> {
          // The broadcast intent itself goes to buildStopFlowPayload, so its is_desktop and scene
          // extras take precedence over GameActivity's static desktop flag.
          methodChannel.invokeMethod("stopFlow", buildStopFlowPayload(intent), new MethodChannel.Result() {
            @Override public void success(Object result) { Log.d(TAG, "stopFlow 已发送至 Flutter"); }
            @Override public void error(String code, String message, Object details) { Log.e(TAG, "stopFlow 调用 Flutter 失败: " + code + " " + message); }
            @Override public void notImplemented() { Log.w(TAG, "stopFlow 未在 Flutter 端实现"); }
          });
        });
      }
    };
    // From API 33, a receiver registered at runtime must say whether it is exported.
    // RECEIVER_NOT_EXPORTED accepts only broadcasts sent from inside this app.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(endSessionReceiver,
          new IntentFilter("com.telvatra.virtualtouch.ACTION_END_SESSION"),
          Context.RECEIVER_NOT_EXPORTED);
    } else {
      // Versions before API 33 have no export flag in this overload.
      registerReceiver(endSessionReceiver,
          new IntentFilter("com.telvatra.virtualtouch.ACTION_END_SESSION"));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result from another request code, or one that arrives while the main channel is null, is
    // dropped without telling Flutter.
    if (requestCode != REQUEST_START_GAME || methodChannel == null) return;
    // 1002：结束会话
    if (resultCode == GameActivity.RESULT_END_SESSION) {
      Log.d(TAG, "收到 RESULT_END_SESSION，通知 Flutter stopFlow");
      runOnUiThread(() -> {
        // data is the result intent from GameActivity and may be null. In that case
        // buildStopFlowPayload falls back to the static desktop flag.
        methodChannel.invokeMethod("stopFlow", buildStopFlowPayload(data), new MethodChannel.Result() {
          @Override public void success(Object result) { Log.d(TAG, "stopFlow 已发送至 Flutter"); }
          @Override public void error(String code, String message, Object details) { Log.e(TAG, "stopFlow 调用 Flutter 失败: " + code + " " + message); }
          @Override public void notImplemented() { Log.w(TAG, "stopFlow 未在 Flutter 端实现"); }
        });
      });
      // Returning here keeps an end-session result from also being compared with the back-to-app
      // and hang-up codes.
      return;
    }
    // 1001：返回应用
    if (resultCode == GameActivity.RESULT_BACK_TO_APP) {
      // backToApp and hangUpFlow are both sent without arguments.
      runOnUiThread(() -> {
        methodChannel.invokeMethod("backToApp", null, new MethodChannel.Result() {
          @Override public void success(Object result) { Log.d(TAG, "backToApp 已发送至 Flutter"); }
          @Override public void error(String code, String message, Object details) { Log.e(TAG, "backToApp 调用 Flutter 失败: " + code + " " + message); }
          @Override public void notImplemented() { Log.w(TAG, "backToApp 未在 Flutter 端实现"); }
        });
      });
    }
    // 1003：挂机
    if (resultCode == GameActivity.RESULT_HANG_UP) {
      runOnUiThread(() -> {
        methodChannel.invokeMethod("hangUpFlow", null, new MethodChannel.Result() {
          @Override public void success(Object result) { Log.d(TAG, "hangUpFlow 已发送至 Flutter"); }
          @Override public void error(String code, String message, Object details) { Log.e(TAG, "hangUpFlow 调用 Flutter 失败: " + code + " " + message); }
          @Override public void notImplemented() { Log.w(TAG, "hangUpFlow 未在 Flutter 端实现"); }
        });
      });
    }
  }

  /** 构建 stopFlow 通知 Flutter 的 payload：场景、是否桌面 */
  private Map<String, Object> buildStopFlowPayload(Intent dataOrBroadcastIntent) {
    // The desktop flag is resolved in order: first GameActivity's static flag, then the is_desktop
    // extra, then a non-empty scene extra. Example: the static flag is false and the intent has
    // is_desktop=true and scene="cloud_game". isDesktop becomes true and scene "desktop", then the
    // scene extra sets scene back to "cloud_game" and isDesktop back to false.
    boolean isDesktop = GameActivity.isCurrentDesktopSession();
    if (dataOrBroadcastIntent != null && dataOrBroadcastIntent.hasExtra("is_desktop")) {
      isDesktop = dataOrBroadcastIntent.getBooleanExtra("is_desktop", isDesktop);
    }
    String scene = isDesktop ? "desktop" : "cloud_game";
    if (dataOrBroadcastIntent != null && dataOrBroadcastIntent.hasExtra("scene")) {
      String sceneFromIntent = dataOrBroadcastIntent.getStringExtra("scene");
      // A null or empty scene extra is ignored, so the scene derived from the flag is kept.
      if (sceneFromIntent != null && sceneFromIntent.length() > 0) {
        scene = sceneFromIntent;
        isDesktop = "desktop".equals(sceneFromIntent);
      }
    }
    // from and event are fixed values, so Flutter gets the same payload shape from both the
    // broadcast path and the activity-result path.
    Map<String, Object> payload = new HashMap<>();
    payload.put("scene", scene);
    payload.put("is_desktop", isDesktop);
    payload.put("from", "GameActivity");
    payload.put("event", "end_session");
    return payload;
  }

  @Override
  protected void onDestroy() {
    // 解注册会话结束广播接收器
    if (endSessionReceiver != null) {
      try {
        // unregisterReceiver throws if the receiver is not registered. The exception is caught and
        // logged so that onDestroy still goes on.
        unregisterReceiver(endSessionReceiver);
      } catch (Exception e) {
        Log.w(TAG, "unregisterReceiver endSessionReceiver: " + e.getMessage());
      }
    }
    // 清除回调引用
    GameActivity.setOnNotifyFlutterListener(null);
    // Clearing both static listeners stops GameActivity from calling the lambdas set in
    // configureFlutterEngine, which hold a reference to this destroyed activity.
    GameActivity.setOnResumeFromBackgroundListener(null);
    super.onDestroy();
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // Both channels use the cached engine's messenger. Setting a handler replaces any handler
    // already registered under the same name, so a later configure rebinds the channels to the
    // newest activity.
    methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
    cgameMethodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CGAME_CHANNEL);
    // Publishes the main channel for static callers such as notifyFlutterFromNative.
    sMethodChannel = methodChannel;
    // 设置 GameActivity 从后台恢复的回调，通知 Flutter 切换状态
    GameActivity.setOnResumeFromBackgroundListener(backgroundDurationMs -> {
      Log.d(TAG, "GameActivity resumed from background, notifying Flutter... durationMs=" + backgroundDurationMs);
      if (methodChannel != null) {
        // runOnUiThread makes sure invokeMethod runs on the main thread, whatever thread
        // GameActivity calls the listener from.
        runOnUiThread(() -> {
          try {
            Map<String, Object> payload = new HashMap<>();
            payload.put("backgroundDurationMs", backgroundDurationMs);
            methodChannel.invokeMethod("appResumedFromBackground", payload);
          } catch (Exception e) {
            Log.w(TAG, "Failed to invoke appResumedFromBackground: " + e.getMessage());
          }
        });
      }
    });

    // 设置 notifyFlutter 回调，让 GameActivity 能通知 Flutter
    GameActivity.setOnNotifyFlutterListener((method, args) -> {
      Log.d(TAG, "GameActivity notifyFlutter: method=" + method + ", args=" + (args != null ? args.toString() : "null"));
      // Goes through the static path, so the call is posted to the main looper and whether it was
      // sent is not checked here.
      notifyFlutter(method, args);
    });

    // CGame 通道：startCGame -> 发 onCGameLaunch 给 Flutter，再启动 GameActivity
    cgameMethodChannel.setMethodCallHandler((call, result) -> {
      Log.d(TAG, "收到 Flutter CGame 调用: method=" + call.method + ", arguments=" + (call.arguments != null ? call.arguments.toString() : "null"));
      if ("startCGame".equals(call.method)) {
        Log.d(TAG, "[cgame] startCGame 参数: " + (call.arguments != null ? call.arguments.toString() : "null"));
        String extraConnectJson = null;
        if (call.arguments != null) {
          // Gson turns the whole argument object into one JSON string. For example, a Flutter map
          // {"id": 7} becomes the text {"id":7}. Null arguments leave the extra null.
          extraConnectJson = gson.toJson(call.arguments);
        }

        // onCGameLaunch is sent on the main channel, not the cgame channel, and before
        // GameActivity starts. Flutter therefore hears about the launch even if
        // startActivityForResult then fails. Its arguments field holds the JSON string, not the
        // original map.
        if (methodChannel != null) {
          Map<String, Object> onLaunchPayload = new HashMap<>();
          onLaunchPayload.put("from", "MainActivity");
          onLaunchPayload.put("method", "startCGame");
          onLaunchPayload.put("arguments", extraConnectJson);
          methodChannel.invokeMethod("onCGameLaunch", onLaunchPayload);
        }

        final String finalExtraConnectJson = extraConnectJson;
        // The reply is sent only after the activity start, either as "ok" or as START_FAIL.
        runOnUiThread(() -> {
          try {
            Intent intent = new Intent(MainActivity.this, GameActivity.class);
            intent.putExtra("extra_cgame_info", finalExtraConnectJson);
            startActivityForResult(intent, REQUEST_START_GAME);
            result.success("ok");
          } catch (Exception e) {
            Log.e(TAG, "startGame startActivity error", e);
            result.error("START_FAIL", e.getMessage(), null);
          }
        });
      } else {
        // Any other method on the cgame channel is answered with notImplemented.
        result.notImplemented();
      }
    });

    // 主通道：按 method 分发 Flutter 调用
    methodChannel.setMethodCallHandler((call, result) -> {
      Log.d(TAG, "收到 Flutter 调用: method=" + call.method + ", arguments=" + (call.arguments != null ? call.arguments.toString() : "null"));
      if ("initEvent".equals(call.method)) {
        Log.d(TAG, "initEvent 参数: " + (call.arguments != null ? call.arguments.toString() : "null"));
        Map<String, Object> data = new HashMap<>();
        data.put("event", "native_demo_event");
        data.put("from", "MainActivity");
        data.put("timestamp", System.currentTimeMillis());
        // The event is posted to the main looper, so it goes out after this handler has already
        // replied.
        notifyFlutter("nativeReportEvent", data);
        result.success("Android 端已接收初始化事件");
      } else if ("launchFlow".equals(call.method)) {
        Log.d(TAG, "launchFlow 参数: " + (call.arguments != null ? call.arguments.toString() : "null"));
        // launchFlow only logs its arguments and acknowledges.
        result.success("launchFlow 已接收");
      } else if ("startGame".equals(call.method)) {
        // Both required values are turned into strings with toString, so non-string values are
        // accepted in their text form.
        if (!(call.arguments instanceof Map)) {
          result.error("INVALID_ARGS", "startGame 需要 Map 参数: resourceJson, extraconnectJson", null);
          return;
        }
        Map<?, ?> args = (Map<?, ?>) call.arguments;
        String resourceJson = args.get("resourceJson") != null ? args.get("resourceJson").toString() : null;
        String connectJson = args.get("extraconnectJson") != null ? args.get("extraconnectJson").toString() : null;
        // showInfo defaults to true. A String is read with Boolean.parseBoolean, so "yes" gives
        // false. Any other type, such as the number 1, keeps the default of true.
        boolean showInfo = true;
        if (args.get("showInfo") != null) {
          if (args.get("showInfo") instanceof Boolean) {
            showInfo = (Boolean) args.get("showInfo");
          } else if (args.get("showInfo") instanceof String) {
            showInfo = Boolean.parseBoolean((String) args.get("showInfo"));
          }
        }
        final boolean finalShowInfo = showInfo;
        // The checks run after showInfo is parsed, but an empty or missing resourceJson or
        // extraconnectJson still rejects the call before anything is logged or started.
        if (resourceJson == null || resourceJson.isEmpty()) {
          result.error("INVALID_ARGS", "resourceJson 不能为空", null);
          return;
        }
        if (connectJson == null || connectJson.isEmpty()) {
          result.error("INVALID_ARGS", "extraconnectJson 不能为空", null);
          return;
        }
        Log.d(TAG, "[startGame] Flutter 传过来的 extraconnectJson: " + connectJson);
        Log.d(TAG, "[startGame] Flutter 传过来的 resourceJson 完整内容:");
        // The JSON is logged in slices of 3000 characters because logcat cuts off long entries. A
        // 7000-character string logs as 0-3000, 3000-6000 and 6000-7000.
        final int chunkSize = 3000;
        for (int i = 0; i < resourceJson.length(); i += chunkSize) {
          int end = Math.min(i + chunkSize, resourceJson.length());
          Log.d(TAG, "resourceJson[" + i + "-" + end + "]: " + resourceJson.substring(i, end));
        }
        // GameActivity reads these extra keys. The request code routes its result back into
        // onActivityResult.
        runOnUiThread(() -> {
          try {
            logStreamingParams(resourceJson, connectJson);
            Intent intent = new Intent(MainActivity.this, GameActivity.class);
            intent.putExtra("extra_resource_json", resourceJson);
            intent.putExtra("extra_connect_json", connectJson);
            intent.putExtra("extra_show_info", finalShowInfo);
            startActivityForResult(intent, REQUEST_START_GAME);
            result.success("ok");
          } catch (Exception e) {
            Log.e(TAG, "startGame startActivity error", e);
            result.error("START_FAIL", e.getMessage(), null);
          }
        });
      } else if ("finishGame".equals(call.method)) {
        // Flutter 请求关闭 GameActivity
        Log.d(TAG, "finishGame: Flutter 请求关闭 GameActivity");
        runOnUiThread(() -> {
          try {
            // The reply is sent only after GameActivity.finishIfRunning returns without throwing.
            GameActivity.finishIfRunning();
            result.success("ok");
          } catch (Exception e) {
            Log.e(TAG, "finishGame error", e);
            result.error("FINISH_FAIL", e.getMessage(), null);
          }
        });
      } else if ("updateRemainTime".equals(call.method)) {
        // Flutter 更新 GameActivity 的剩余时间。参数可能是 int/String，或 Map 包含 remain_time + billing_type，统一按 long/int 解析
        long remainTime = 0;
        // billingType stays -1 when the arguments are not a map or when the billing value is
        // missing or not a number. Example: {"remainTime": "120", "billing_type": 2} has no
        // remain_time key, so remainTime is read and parsed to 120, and billingType is 2. A plain
        // 300 gives 300 and -1.
        int billingTypeFromMap = -1;
        if (call.arguments instanceof Map) {
          Map<?, ?> argsMap = (Map<?, ?>) call.arguments;
          Object timeObj = argsMap.get("remain_time");
          if (timeObj == null) timeObj = argsMap.get("remainTime");
          // The snake_case key is tried before the camelCase key.
          remainTime = parseLong(timeObj);
          Object bt = argsMap.get("billing_type");
          if (bt == null) bt = argsMap.get("billingType");
          billingTypeFromMap = parseInt(bt, -1);
        } else {
          remainTime = parseLong(call.arguments);
        }
        Log.d(TAG, "updateRemainTime from Flutter: " + remainTime + ", billingType: " + billingTypeFromMap);
        final long finalRemainTime = remainTime;
        final int finalBillingType = billingTypeFromMap;
        runOnUiThread(() -> {
          GameActivity.updateRemainTimeFromFlutter(finalRemainTime, finalBillingType);
          result.success("ok");
        });
      } else if ("showBalanceReminder".equals(call.method)) {
        // Flutter 请求显示余额提醒弹窗
        runOnUiThread(() -> {
          GameActivity.showBalanceReminderFromFlutter();
          result.success("ok");
        });
      } else if ("showDiskErrorDialog".equals(call.method)) {
        // Flutter 请求显示磁盘错误弹窗
        String eventType = "";
        // Defaults are an empty eventType and 10 GB. A thresholdGB value that is missing or not a
        // number also falls back to 10.
        int thresholdGb = 10;
        if (call.arguments instanceof Map) {
          Map<?, ?> argsMap = (Map<?, ?>) call.arguments;
          if (argsMap.get("eventType") != null) eventType = argsMap.get("eventType").toString();
          thresholdGb = parseInt(argsMap.get("thresholdGB"), 10);
        }
        final String finalEventType = eventType;
        final int finalThresholdGb = thresholdGb;
        runOnUiThread(() -> {
          GameActivity.showDiskErrorDialogFromFlutter(finalEventType, finalThresholdGb);
          result.success("ok");
        });
      } else if ("syncMallProductsToNative".equals(call.method)) {
        // Flutter 将商城套餐列表同步到原生
        runOnUiThread(() -> {
          // The raw channel arguments are passed on unparsed, and GameActivity interprets them.
          // The next two branches do the same.
          GameActivity.syncMallProductsFromFlutter(call.arguments);
          result.success("ok");
        });
      } else if ("syncStreamAccountToNative".equals(call.method)) {
        runOnUiThread(() -> {
          GameActivity.syncStreamAccountFromFlutter(call.arguments);
          result.success("ok");
        });
      } else if ("notifyStreamMallPayResult".equals(call.method)) {
        runOnUiThread(() -> {
          GameActivity.notifyStreamMallPayResultFromFlutter(call.arguments);
          result.success("ok");
        });
      } else if ("openInstallUnknownAppSettings".equals(call.method)) {
        // 打开"安装未知应用"设置页面
        try {
          // The package URI opens this app's own "install unknown apps" entry. If no activity can
          // handle the intent, the exception becomes OPEN_SETTINGS_FAIL.
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getPackageName()));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          result.success("ok");
        } catch (Exception e) {
          Log.e(TAG, "openInstallUnknownAppSettings error", e);
          result.error("OPEN_SETTINGS_FAIL", e.getMessage(), null);
        }
      } else if ("canRequestPackageInstalls".equals(call.method)) {
        // 查询“安装未知应用”权限是否已允许（Android 8.0+）
        try {
          // Before API 26 there is no per-app install permission, so true is reported.
          boolean canInstall = true;
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            canInstall = getPackageManager().canRequestPackageInstalls();
          }
          result.success(canInstall);
        } catch (Exception e) {
          Log.e(TAG, "canRequestPackageInstalls error", e);
          result.error("CHECK_INSTALL_PERMISSION_FAIL", e.getMessage(), null);
        }
      } else if ("saveImageToGallery".equals(call.method)) {
        if (!(call.arguments instanceof Map)) {
          result.error("INVALID_ARGS", "saveImageToGallery 需要 Map 参数: bytes, fileName", null);
          return;
        }
        Map<?, ?> args = (Map<?, ?>) call.arguments;
        Object bytesObj = args.get("bytes");
        // The Flutter standard codec delivers a Dart Uint8List as byte[], so any other type is
        // rejected.
        if (!(bytesObj instanceof byte[])) {
          result.error("INVALID_ARGS", "bytes 不能为空", null);
          return;
        }
        String fileName = args.get("fileName") != null ? args.get("fileName").toString() : "telvatra_new_user_gift.png";
        try {
          Uri uri = savePngBytesToGallery((byte[]) bytesObj, fileName);
          // The URI of the saved image is returned as text.
          result.success(uri != null ? uri.toString() : "");
        } catch (Exception e) {
          Log.e(TAG, "saveImageToGallery error", e);
          result.error("SAVE_IMAGE_FAIL", e.getMessage(), null);
        }
      } else {
        Log.w(TAG, "未知方法: " + call.method);
        result.notImplemented();
      }
    });
  }

  /**
   * 将 PNG 字节流保存到系统相册（Pictures/TelvatraBox）。
   * Android 10+ 使用 MediaStore.RELATIVE_PATH 并在写入期间标记 IS_PENDING。
   */
  private android.net.Uri savePngBytesToGallery(byte[] bytes, String displayName) throws Exception {
    // The display name is used as given, and the MIME type is fixed to PNG whatever the bytes
    // contain.
    android.content.ContentValues values = new android.content.ContentValues();
    values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName);
    values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
    // From API 29 the image goes into the Pictures/TelvatraBox folder. IS_PENDING=1 hides the
    // entry from other apps until it is cleared. Older versions use MediaStore's default location.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/TelvatraBox");
      values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
    }
    android.net.Uri collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    android.net.Uri uri = getContentResolver().insert(collection, values);
    // An insert that returns null becomes an exception, which the caller reports as
    // SAVE_IMAGE_FAIL.
    if (uri == null) throw new IllegalStateException("MediaStore insert returned null");
    // try-with-resources closes the stream before the pending flag is cleared.
    try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
      if (os == null) throw new IllegalStateException("openOutputStream returned null");
      os.write(bytes);
      os.flush();
    }
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      android.content.ContentValues done = new android.content.ContentValues();
      // Setting IS_PENDING back to 0 makes the finished image visible in the gallery.
      done.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
      getContentResolver().update(uri, done, null, null);
    }
    return uri;
  }

  /** 解析任意类型对象为 long（支持 Number、String、null） */
  private long parseLong(Object value) {
    // A Number is truncated, so 12.9 becomes 12. Text must be a whole number, so "12.5" fails to
    // parse and gives 0, and null also gives 0.
    if (value instanceof Number) return ((Number) value).longValue();
    if (value == null) return 0L;
    try {
      return Long.parseLong(value.toString());
    } catch (NumberFormatException e) {
      return 0L;
    }
  }

  /** 解析任意类型对象为 int（支持 Number、String、null） */
  private int parseInt(Object value, int defaultValue) {
    // Works like parseLong but returns the caller's default instead of 0. Example: "abc" with a
    // default of 10 gives 10.
    if (value instanceof Number) return ((Number) value).intValue();
    if (value == null) return defaultValue;
    try {
      return Integer.parseInt(value.toString());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * 使用 MethodChannel 向 Flutter 传值（Native 调用 Flutter）。
   * 需在 Flutter 侧注册对应 method 的 handler。
   *
   * @param method Flutter 侧已注册的 handler 方法名
   * @param args   可传参数，与 Flutter 参数类型一致（Map/String/Number/List 等）
   */
  private void notifyFlutter(String method, Object args) {
    // Delegates to the static method, so the call goes through sMethodChannel, not the instance
    // field, and the boolean result is discarded.
    notifyFlutterFromNative(method, args);
  }

  /**
   * 在 startGame 链路上输出本次从 Flutter 过来的推流参数（拉起串流前调用）。
   */
  private void logStreamingParams(String resourceJson, String connectJson) {
    // Called on the UI thread just before GameActivity starts. Only keys present in the JSON are
    // logged. cert is shown as its length and first 80 characters, and stream_config and
    // game_resource only as lengths.
    Log.d(TAG, "========== Flutter 传过来的串流参数（拉起串流前）==========");
    Log.d(TAG, "extraconnectJson: " + connectJson);
    Log.d(TAG, "resourceJson length: " + (resourceJson != null ? resourceJson.length() : 0));
    if (resourceJson != null && !resourceJson.isEmpty()) {
      // 从完整的 resource_info JSON 中提取关键字段（如 resource_ipv4_address 等）
      try {
        JSONObject json = new JSONObject(resourceJson);
        if (json.has("resource_ipv4_address")) {
          Log.d(TAG, "resource_ipv4_address: " + json.optString("resource_ipv4_address"));
        }
        if (json.has("resource_ipv4_portseg")) {
          Log.d(TAG, "resource_ipv4_portseg: " + json.opt("resource_ipv4_portseg"));
        }
        if (json.has("flow_id")) {
          Log.d(TAG, "flow_id: " + json.optString("flow_id"));
        }
        if (json.has("cert")) {
          String cert = json.optString("cert");
          Log.d(TAG, "cert length: " + (cert != null ? cert.length() : 0) + ", preview: " + (cert != null && cert.length() > 80 ? cert.substring(0, 80) + "..." : cert));
        }
        if (json.has("stream_config")) {
          Object streamConfig = json.opt("stream_config");
          Log.d(TAG, "stream_config: " + (streamConfig != null ? streamConfig.toString().length() + " chars" : "null"));
        }
        if (json.has("port_info")) {
          Log.d(TAG, "port_info: " + json.opt("port_info"));
        }
        if (json.has("game_resource")) {
          Object gameRes = json.opt("game_resource");
          Log.d(TAG, "game_resource length: " + (gameRes != null ? gameRes.toString().length() : 0) + " chars");
        }
        // The slicing repeats the logging done in the startGame handler. A JSON parse failure
        // skips it and logs only the first 500 characters.
        int chunkSize = 3000;
        for (int i = 0; i < resourceJson.length(); i += chunkSize) {
          int end = Math.min(i + chunkSize, resourceJson.length());
          Log.d(TAG, "resourceJson[" + i + "-" + end + "]: " + resourceJson.substring(i, end));
        }
      } catch (Exception e) {
        Log.w(TAG, "logStreamingParams parse resourceJson failed, raw preview: " + (resourceJson.length() > 500 ? resourceJson.substring(0, 500) + "..." : resourceJson), e);
      }
      // The end marker is written only when resourceJson is non-empty, matching the block above.
      Log.d(TAG, "========== 串流参数结束 ==========");
    }
  }
}
