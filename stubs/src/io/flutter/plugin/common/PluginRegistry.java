// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry (embedding v1).
package io.flutter.plugin.common;

import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * Offers two registry lookups and two registrar accessors, fewer than Flutter's v1 registrar,
 * which also gives activity() and context().
 */
public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    boolean hasPlugin(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();

        PlatformViewRegistry platformViewRegistry();
    }
}
