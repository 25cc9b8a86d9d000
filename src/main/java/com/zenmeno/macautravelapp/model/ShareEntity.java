/*
 * Carries the image file paths to share and the name of the target app, through getters only.
 */
package com.zenmeno.macautravelapp.model;

import java.util.List;

/** Arguments of start_share. */
public class ShareEntity {
    private List<String> imageFilePaths;
    private String shareApp;

    public List<String> getImageFilePaths() {
        return imageFilePaths;
    }

    public String getShareApp() {
        return shareApp;
    }
}
