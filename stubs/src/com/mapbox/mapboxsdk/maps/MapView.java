// Stand-in for the Mapbox Maps SDK v9 renderer class MapView (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.StandardGestureDetector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// A plain view: touches go through Mapbox's gesture detectors to the map's click and move listeners.
public class MapView extends FrameLayout {

    final Handler handler = new Handler(Looper.getMainLooper());
    final List<OnDidFinishLoadingStyleListener> styleListeners = new CopyOnWriteArrayList<>();
    private final MapboxMap mapboxMap;
    private final AndroidGesturesManager gesturesManager;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        mapboxMap = new MapboxMap(this, options.getCamera());
        gesturesManager = new AndroidGesturesManager(context);
        gesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return mapboxMap.onTap(new PointF(event.getX(), event.getY()));
            }
        });
        gesturesManager.setMoveGestureListener(mapboxMap.moveGestureListener);
    }

    // The map is handed over later on the main thread, as when the real map has initialised.
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(mapboxMap));
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gesturesManager.onTouchEvent(event);
        return true;
    }

    /**
     * The lifecycle calls do nothing here, while Mapbox's MapView uses them to run its renderer
     * and save state.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    // Pending map and style deliveries are dropped.
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
