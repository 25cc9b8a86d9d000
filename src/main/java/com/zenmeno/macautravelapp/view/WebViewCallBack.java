/*
 * Callback through which a caller is given a height as an int.
 */
package com.zenmeno.macautravelapp.view;

public interface WebViewCallBack {
    void onHeight(int height);
}
