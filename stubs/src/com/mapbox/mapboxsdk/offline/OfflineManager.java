// Stand-in for the Mapbox Maps SDK v9 renderer class OfflineManager (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OfflineManager {

    private static OfflineManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    // The new region, created inactive, is handed over later on the main thread.
    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata,
                                    CreateOfflineRegionCallback callback) {
        // Never fails here, unlike Mapbox, which can report onError.
        handler.post(() -> callback.onCreate(new OfflineRegion(definition, metadata)));
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
