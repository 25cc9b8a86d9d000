/*
 * Reports a download's progress as a double, or its failure with a message.
 */
package com.zenmeno.macautravelapp.util;

public interface MapDownloadCallback {
    void downloadSuccess(double progress);

    void downloadFailed(String message);
}
