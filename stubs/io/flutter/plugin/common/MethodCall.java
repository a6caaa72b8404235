// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter embedding is not in this
// repository): one call on a channel, its method name and decoded arguments.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
