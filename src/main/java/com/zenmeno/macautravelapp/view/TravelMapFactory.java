/*
 * Registers a factory that produces a TravelMapView for each Flutter request of its platform view
 * type. Every view it creates gets the messenger captured at construction, plus the context, the
 * view id and the creation arguments decoded as a map. registerWith must run before Flutter
 * creates a view of this type.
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
 * Creates the native travel map for the platform view type "com.zenmeno.macaotravel/travel_map";
 * creation arguments use the standard message codec.
 */
public class TravelMapFactory extends PlatformViewFactory {

    private static final String MAP_VIEW_TYPE_ID = "com.zenmeno.macaotravel/travel_map";
    private BinaryMessenger binaryMessenger;

    public TravelMapFactory(BinaryMessenger binaryMessenger) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Assumes the arguments decode to a map; TravelMapView then reads mapCreateLang and
        // signInfo from it.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new TravelMapView(context, binaryMessenger, viewId, creationParams);
    }


    public static void registerWith(PluginRegistry registry) {
        final String key = TravelMapFactory.class.getCanonicalName();
        // The key is the class's canonical name, so a second call on the same registry returns
        // here and nothing is registered twice.
        if (registry.hasPlugin(key)) return;
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        registrar.platformViewRegistry().registerViewFactory(
                MAP_VIEW_TYPE_ID,
                new TravelMapFactory(registrar.messenger()));
    }
}
