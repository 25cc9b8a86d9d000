/*
 * Carries a download's source URL and the local path to save it to.
 */
package com.zenmeno.macautravelapp.model;

/** Arguments of download_source. */
public class SourceEntity {
    private String url;
    private String savePath;

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }
}
