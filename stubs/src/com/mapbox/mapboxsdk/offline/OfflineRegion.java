// Stand-in for the Mapbox Maps SDK v9 renderer class OfflineRegion (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

// No tiles can be fetched: while active, the definition's tiles are counted off as completed, a
// batch per main-looper tick, each batch reported to the observer.
public class OfflineRegion {

    public static final int STATE_ACTIVE = 1;

    // Status reports for a whole download.
    private static final int STEPS = 20;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OfflineTilePyramidRegionDefinition definition;
    private OfflineRegionObserver observer;
    private long completed;

    OfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.definition = definition;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        handler.removeCallbacksAndMessages(null);
        if (state == STATE_ACTIVE) {
            handler.post(this::download);
        }
    }

    private void download() {
        String invalid = definition.invalidReason();
        if (invalid != null) {
            if (observer != null) {
                observer.onError(new OfflineRegionError(OfflineRegionError.REASON_OTHER, invalid));
            }
            return;
        }
        // Unlike Mapbox, mapboxTileCountLimitExceeded is never called here, however many tiles are
        // required.
        long required = definition.tileCount();
        completed = Math.min(required, completed + Math.max(1, required / STEPS));
        if (observer != null) {
            observer.onStatusChanged(new OfflineRegionStatus(completed, required));
        }
        if (completed < required) {
            handler.post(this::download);
        }
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }
}
