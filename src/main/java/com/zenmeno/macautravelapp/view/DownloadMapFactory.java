/*
 * Registers a factory under a fixed view type so Flutter can embed a native map view. Each view's
 * creation arguments are decoded with the standard codec and passed, with the shared messenger, to
 * a new DownloadMapView; registerWith is the entry point.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * 下載地圖的flutter嵌入物
 */
public class DownloadMapFactory extends PlatformViewFactory {

    private BinaryMessenger binaryMessenger;

    /**
     * Must equal the view type string the Flutter side requests, or no view is created for it.
     */
    private static final String MAP_VIEW_TYPE_ID = "com.zenmeno.macaotravel/download_mapbox";

    public DownloadMapFactory(BinaryMessenger binaryMessenger) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new DownloadMapView(context, binaryMessenger, viewId, creationParams);
    }

    public static void registerWith(PluginRegistry registry) {
        final String key = DownloadMapFactory.class.getCanonicalName();
        // Returning early when the key is already present keeps a second factory from being
        // registered for the same view type.
        if (registry.hasPlugin(key)) return;
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        registrar
                .platformViewRegistry()
                .registerViewFactory(
                        MAP_VIEW_TYPE_ID, new DownloadMapFactory(registrar.messenger()));
    }
}
