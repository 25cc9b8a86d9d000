// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (embedding v1): the host side of the
// channels, kept plain (method calls as Java objects, no byte encoding).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
