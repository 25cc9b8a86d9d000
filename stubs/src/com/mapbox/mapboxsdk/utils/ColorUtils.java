// Stand-in for the Mapbox Maps SDK v9 renderer class ColorUtils (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtils {

    // A colour int as the style's "rgba(r, g, b, a)" string, alpha from 0 to 1.
    public static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }
}
