package com.zenmeno.macautravelapp;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 注意这个注释
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    /**
     * 不需要重写任何代码
     */
}
