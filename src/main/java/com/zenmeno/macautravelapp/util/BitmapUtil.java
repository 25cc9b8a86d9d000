package com.zenmeno.macautravelapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.zenmeno.macautravelapp.view.MapBoxOperator;

public class BitmapUtil {
    /**
     * Draws the view at its natural size into a bitmap (MapBoxOperator holds the one body).
     */
    public static Bitmap generate(View view) {
        return MapBoxOperator.generate(view);
    }

    /**
     * Returns null when the file is missing or cannot be decoded, rather than throwing.
     */
    public static Bitmap openImage(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
