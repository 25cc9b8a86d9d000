// Stand-in for the Mapbox Maps SDK v9 CannotAddLayerException (a layer id added twice).
package com.mapbox.mapboxsdk.style.layers;

public class CannotAddLayerException extends RuntimeException {

    public CannotAddLayerException(String message) {
        super(message);
    }
}
