// Stand-in for the Mapbox Maps SDK v9 CannotAddSourceException (a source id added twice).
package com.mapbox.mapboxsdk.style.sources;

public class CannotAddSourceException extends RuntimeException {

    public CannotAddSourceException(String message) {
        super(message);
    }
}
