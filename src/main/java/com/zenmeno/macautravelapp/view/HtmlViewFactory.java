/*
 * Builds an HtmlView for each Flutter platform view of this type. Each view gets the messenger the
 * factory was made with and the creation arguments, which StandardMessageCodec decodes into a map.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class HtmlViewFactory extends PlatformViewFactory {
    /**
     * Must equal the view type the Flutter side asks for, or this factory is never used.
     */
    private final static String MAP_VIEW_TYPE_ID = "com.zenmeno.macaotravel/html_android";
    private BinaryMessenger binaryMessenger;

    public HtmlViewFactory(BinaryMessenger binaryMessenger) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Unchecked cast. Arguments that are not a map throw ClassCastException, and null
        // arguments fail later when HtmlView reads the map.
        Map<String, Object> map = (Map<String, Object>) args;
        return new HtmlView(context, binaryMessenger, viewId, map);
    }

    /**
     * 用來自動註冊原生與Flutter進行通訊工具
     */
    public static void registerWith(PluginRegistry registry) {
        // find之前註冊過的plugin
        String key = HtmlViewFactory.class.getCanonicalName();
        // The early return makes registerWith idempotent, so a second call on the same registry
        // does not register the factory twice.
        if (registry.hasPlugin(key)) return;
        // 找到新註冊的plugin
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        // register
        registrar.platformViewRegistry().registerViewFactory(
                MAP_VIEW_TYPE_ID, new HtmlViewFactory(registrar.messenger()));
    }
}
