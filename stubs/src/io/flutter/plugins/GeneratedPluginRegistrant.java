// Stand-in for io.flutter.plugins.GeneratedPluginRegistrant, which the Flutter tool generates from the
// Dart packages' plugins; this repository lists none, so it registers none.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
