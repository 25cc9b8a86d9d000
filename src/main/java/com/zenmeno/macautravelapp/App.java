/*
 * Keeps the application object in a static field for getInstance, sets up the utility and download
 * libraries once per process, and holds the language texts that later lookups read.
 */
package com.zenmeno.macautravelapp;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.zenmeno.macautravelapp.model.AppLanguageEntity;

public class App extends Application {
    private static App instance;
    private AppLanguageEntity appLanguageEntity = new AppLanguageEntity();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
        FileDownloader.setup(this);
    }

    public AppLanguageEntity getAppLanguageEntity() {
        return appLanguageEntity;
    }

    /**
     * The language texts arrive from Dart as JSON (synchronize_language).
     */
    public void setAppLanguageEntity(String json) {
        // Each call replaces the whole object, so keys missing from the JSON make their getters
        // return null rather than keep earlier texts.
        appLanguageEntity = new Gson().fromJson(json, AppLanguageEntity.class);
    }
}
