/*
 * Builds the native map view for one Flutter platform view type and adds the factory to the plugin
 * registry. The messenger given to the constructor is kept and passed to every view that create
 * builds, together with the Android context, the view id and the decoded creation arguments.
 * registerWith has to run before Flutter asks for a view of this type.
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
 * Creates the native map view for the Flutter platform view type
 * "com.zenmeno.macaotravel/sign_up_mapbox"; creation arguments are decoded with the standard
 * message codec.
 */
public class SignUpBoxViewFactory extends PlatformViewFactory {

    private static final String MAP_VIEW_TYPE_ID = "com.zenmeno.macaotravel/sign_up_mapbox";
    private BinaryMessenger binaryMessenger;

    public SignUpBoxViewFactory(BinaryMessenger binaryMessenger) {
        super(StandardMessageCodec.INSTANCE);
        this.binaryMessenger = binaryMessenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The cast assumes Flutter sent a map; any other argument type fails here with a
        // ClassCastException.
        Map<String, Object> creationParams = (Map<String, Object>) args;
        return new SignUpMapBoxView(context, binaryMessenger, viewId, creationParams);
    }


    public static void registerWith(PluginRegistry registry) {
        final String key = SignUpBoxViewFactory.class.getCanonicalName();
        // The canonical class name is the registry key, so a repeat call on the same registry
        // returns early and the view type is registered only once.
        if (registry.hasPlugin(key)) return;
        PluginRegistry.Registrar registrar = registry.registrarFor(key);
        registrar.platformViewRegistry().registerViewFactory(
                MAP_VIEW_TYPE_ID,
                new SignUpBoxViewFactory(registrar.messenger()));
    }
}
