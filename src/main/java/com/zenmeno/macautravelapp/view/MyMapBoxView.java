package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

/**
 * MapView that turns an ACTION_UP arriving within 500 ms of the previous one into an ACTION_CANCEL.
 */
public class MyMapBoxView extends MapView {

    private long firstClick = 0;

    public MyMapBoxView(Context context, MapboxMapOptions mapboxMapOptions) {
        super(context,mapboxMapOptions);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            long lastClick = System.currentTimeMillis();
            // Every ACTION_UP updates firstClick, even a cancelled one, so a steady run of taps
            // under 500 ms apart is cancelled after the first one. For example, ups at 0, 400 and
            // 800 ms: only the one at 0 reaches the map as an up.
            if (lastClick - firstClick > 500) {
                firstClick = lastClick;
                return super.onTouchEvent(event);
            } else {
                firstClick = lastClick;
                // The map sees this up as a cancel, so its gestures end without a tap; the event
                // is given back as an up and consumed.
                event.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(event);
                event.setAction(MotionEvent.ACTION_UP);
                return true;
            }
        } else {
            return super.onTouchEvent(event);
        }
    }
}
