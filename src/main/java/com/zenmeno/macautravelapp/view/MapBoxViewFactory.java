/*
 * Creates the Flutter platform views that host the Mapbox map, handing each one the messenger, its
 * view id, the creation arguments, and the map view and saved state supplied at registration.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.os.Bundle;

import com.mapbox.mapboxsdk.maps.MapView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class MapBoxViewFactory extends PlatformViewFactory {

    /**
     * View type string under which the factory is registered; the Flutter side must request this
     * exact id.
     */
    private static final String MAP_VIEW_TYPE_ID = "com.zenmeno.macaotravel/mapbox";


    private BinaryMessenger binaryMessenger;
    private MapView mapView;
    private Bundle savedInstanceState;

    public MapBoxViewFactory(BinaryMessenger messenger, MapView mapView, Bundle savedInstanceState) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = messenger;
        this.mapView = mapView;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Creation arguments arrive decoded by StandardMessageCodec and are cast unchecked to a
        // map; every created view gets the same mapView and saved state.
        Map<String, Object> params = (Map<String, Object>) args;
        return new MapBoxView(context, binaryMessenger, id, params, mapView, savedInstanceState);
    }

    public static void registerWith(PluginRegistry registry, MapView mapView, Bundle savedInstanceState) {
        String key = MapBoxViewFactory.class.getCanonicalName();
        // Registering twice under the class name returns early.
        if (registry.hasPlugin(key)) {
            return;
        }
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        registrar.platformViewRegistry().registerViewFactory(MAP_VIEW_TYPE_ID,
                new MapBoxViewFactory(registrar.messenger(), mapView, savedInstanceState));

    }
}
