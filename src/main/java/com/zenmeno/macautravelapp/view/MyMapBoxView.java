package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

/**
 * MapView that drops an ACTION_UP arriving within 500 ms of the previous one.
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
            // Every ACTION_UP updates firstClick, even a swallowed one, so a steady run of taps
            // under 500 ms apart is swallowed after the first one. For example, ups at 0, 400 and
            // 800 ms: only the one at 0 reaches the map.
            if (lastClick - firstClick > 500) {
                firstClick = lastClick;
                return super.onTouchEvent(event);
            } else {
                firstClick = lastClick;
                // Returning true consumes the event, so the map never sees this up.
                return true;
            }
        } else {
            return super.onTouchEvent(event);
        }
    }
}
