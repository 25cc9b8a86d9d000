// Stand-in for the Mapbox Maps SDK v9 renderer class OfflineRegionStatus (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(long completedResourceCount, long requiredResourceCount) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }
}
