/*
 * Creates a SameTagMapView for each platform view Dart requests and registers this factory under a
 * fixed view type id. Creation arguments are decoded with StandardMessageCodec, cast to a map and
 * handed, together with the shared messenger, to the view, which reads its language index from
 * them.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class SameTagMapViewFactory extends PlatformViewFactory {
    //注册到Flutter的ID
    private static final String MAP_VIEW_TYPE_ID = "com.zenmeno.macaotravel/same_tag_mapbox";
    //主要提供BasicMessageChannel、 MethodChannel and EventChannel，用来和Dart通信
    private BinaryMessenger binaryMessenger;

    public SameTagMapViewFactory(BinaryMessenger binaryMessenger) {
        // StandardMessageCodec decodes the Dart creation params, so a Dart map arrives here as a
        // Java Map.
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
    }

    /**
     * 真正创建出SameTagMapView的地方
     */
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The Dart side must send a map as creation params; any other type fails this cast, and
        // null passes through only to fail when the view reads its language key.
        Map<String, Object> params = (Map<String, Object>) args;
        return new SameTagMapView(context,binaryMessenger,viewId,params);
    }

    /**
     * 静态注册方法
     */
    public static void registerWith(PluginRegistry registry) {
        final String key = SameTagMapViewFactory.class.getCanonicalName();
        // Returns early when the key is already registered, so repeated calls add the factory only
        // once.
        if (registry.hasPlugin(key)) {
            return;
        }
        PluginRegistry.Registrar registrar = registry.registrarFor(key);

        //注册Flutter
        registrar.platformViewRegistry().registerViewFactory(
                SameTagMapViewFactory.MAP_VIEW_TYPE_ID, new SameTagMapViewFactory(registrar.messenger()));
    }
}
