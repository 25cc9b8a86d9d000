// Stand-in for the Mapbox Maps SDK v9 renderer class MapboxMap (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Holds the style, camera and listeners; the camera moves at once (animations end where asked).
public final class MapboxMap {

    // How far (in pixels) a feature's point may lie from a queried point.
    private static final float NEAR_PIXELS = 10;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> onMapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> onMoveListeners = new CopyOnWriteArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(0).tilt(0).bearing(0).build();
    private LatLngBounds targetBounds;
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private Style style;

    MapboxMap(MapView mapView, CameraPosition initialCamera) {
        this.mapView = mapView;
        projection = new Projection(this, mapView);
        if (initialCamera != null) {
            setCamera(initialCamera);
        }
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        mapView.handler.post(() -> {
            List<MapView.OnDidFinishLoadingStyleListener> listeners = new ArrayList<>(mapView.styleListeners);
            style = builder.build();
            if (callback != null) {
                callback.onStyleLoaded(style);
            }
            for (Style.OnStyleLoaded waiter : new ArrayList<>(styleWaiters)) {
                waiter.onStyleLoaded(style);
            }
            styleWaiters.clear();
            for (MapView.OnDidFinishLoadingStyleListener listener : listeners) {
                listener.onDidFinishLoadingStyle();
            }
        });
    }

    // The loaded style, or null while one is loading.
    public Style getStyle() {
        return style;
    }

    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            styleWaiters.add(onStyleLoaded);
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * durationMs is ignored, and the camera jumps straight to the new position, unlike Mapbox,
     * which animates over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        setCamera(cameraPosition);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
        setCamera(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
        setCamera(cameraPosition);
    }

    // Unset parts (null target, negative values) keep the current ones; the result is kept inside
    // the zoom preferences and the target bounds.
    private void setCamera(CameraPosition position) {
        LatLng target = position.target != null ? position.target : cameraPosition.target;
        if (targetBounds != null) {
            target = new LatLng(
                    Math.max(targetBounds.latitudeSouth, Math.min(targetBounds.latitudeNorth, target.getLatitude())),
                    Math.max(targetBounds.longitudeWest, Math.min(targetBounds.longitudeEast, target.getLongitude())));
        }
        double zoom = position.zoom >= 0 ? position.zoom : cameraPosition.zoom;
        cameraPosition = new CameraPosition.Builder()
                .target(target)
                .zoom(Math.max(minZoom, Math.min(maxZoom, zoom)))
                .tilt(position.tilt >= 0 ? position.tilt : cameraPosition.tilt)
                .bearing(position.bearing >= 0 ? position.bearing : cameraPosition.bearing)
                .build();
    }

    // The features of the named layers drawn within a few pixels of the point, top layer first.
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        if (style == null) {
            return new ArrayList<>();
        }
        // Only point features of GeoJSON sources within NEAR_PIXELS of the point match here,
        // unlike Mapbox, which also returns vector-tile, line and polygon features under the
        // point.
        return style.queryRenderedFeatures(cameraPosition.zoom, p -> {
            PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            return Math.hypot(screen.x - point.x, screen.y - point.y) <= NEAR_PIXELS;
        }, layerIds);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        onMoveListeners.add(listener);
    }

    // Removes annotations; this map draws none.
    public void clear() {
    }

    // A tap on the view: listeners in turn until one handles it.
    boolean onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : onMapClickListeners) {
            if (listener.onMapClick(latLng)) {
                return true;
            }
        }
        return false;
    }

    // A drag on the view moves the camera with the finger while scrolling is enabled.
    final MoveGestureDetector.OnMoveGestureListener moveGestureListener = new MoveGestureDetector.OnMoveGestureListener() {
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            if (!uiSettings.isScrollGesturesEnabled()) {
                return false;
            }
            for (OnMoveListener listener : onMoveListeners) {
                listener.onMoveBegin(detector);
            }
            return true;
        }

        @Override
        public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
            PointF center = new PointF(projection.getWidth() / 2 + distanceX, projection.getHeight() / 2 + distanceY);
            setCamera(new CameraPosition.Builder().target(projection.fromScreenLocation(center)).build());
            for (OnMoveListener listener : onMoveListeners) {
                listener.onMove(detector);
            }
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
            for (OnMoveListener listener : onMoveListeners) {
                listener.onMoveEnd(detector);
            }
        }
    };

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }
}
