/*
 * Shows the given message as a long-duration toast in one static call.
 */
package com.zenmeno.macautravelapp.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
