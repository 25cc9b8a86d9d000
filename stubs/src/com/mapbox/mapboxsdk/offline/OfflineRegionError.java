// Stand-in for the Mapbox Maps SDK v9 renderer class OfflineRegionError (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    public static final String REASON_OTHER = "REASON_OTHER";

    private final String reason;
    private final String message;

    OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
