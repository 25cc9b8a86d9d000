// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec (the host passes Java objects as decoded).
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
