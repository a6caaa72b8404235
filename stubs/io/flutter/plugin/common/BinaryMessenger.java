// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: routes calls between the Dart
// side and the native handlers set per channel name, already decoded (no binary codec here).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler that gets Dart's calls for this channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: hands a call to the Dart side. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);

    /** Dart side: delivers a call to the channel's handler, or answers notImplemented. */
    void callNative(String channel, MethodCall call, MethodChannel.Result result);
}
