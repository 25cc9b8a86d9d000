// Stand-in for the Mapbox Maps SDK v9 renderer class BubbleLayout (native GL cannot run on the JVM).
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// A plain LinearLayout (no bubble outline is drawn).
public class BubbleLayout extends LinearLayout {

    public BubbleLayout(Context context) {
        super(context);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
