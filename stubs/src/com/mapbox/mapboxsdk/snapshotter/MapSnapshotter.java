// Stand-in for the Mapbox Maps SDK v9 renderer class MapSnapshotter (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.snapshotter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;

// Nothing can be rendered: whatever the style, region and camera, the snapshot is a plain bitmap of
// the asked size in the map's land colour.
public class MapSnapshotter {

    private static final int LAND_COLOR = Color.rgb(0xF8, 0xF4, 0xF0);

    private final Options options;

    public MapSnapshotter(Context context, Options options) {
        this.options = options;
    }

    public void start(SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(LAND_COLOR);
            callback.onSnapshotReady(new MapSnapshot(bitmap));
        });
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(MapSnapshot snapshot);
    }

    public static class Options {

        private final int width;
        private final int height;

        public Options(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public Options withStyleBuilder(Style.Builder builder) {
            return this;
        }

        public Options withRegion(LatLngBounds region) {
            return this;
        }

        public Options withCameraPosition(CameraPosition cameraPosition) {
            return this;
        }
    }
}
