/*
 * TextView subclass that adds only the single-context constructor.
 */
package com.zenmeno.macautravelapp.view;

import android.content.Context;
import android.widget.TextView;

public class MyTextView extends TextView {
    public MyTextView(Context context) {
        super(context);
    }
}
