// Stand-in for Flutter's io.flutter.plugin.common.StandardMessageCodec; the host gives values as this
// codec decodes them (Map, List, Integer/Long, Double, String, Boolean, byte[]).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
