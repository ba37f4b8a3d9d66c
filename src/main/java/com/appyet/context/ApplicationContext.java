/*
 * Builds the shared managers once, when the process starts, after configuring the Fresco image
 * library. Screens reach these managers by casting the application context.
 */
package com.appyet.context;

import android.app.Application;

import com.appyet.manager.ConfigManager;
import com.appyet.manager.ForumManager;
import com.appyet.manager.KeyStore;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.ToolbarHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import analytics.Analytics;

/**
 * The app's Application: creates and holds the managers that the screens share.
 */
public class ApplicationContext extends Application {
    public ModuleManager moduleManager;
    public KeyStore keyStore;
    public ForumManager forumManager;
    public ThemeManager themeManager;
    public ConfigManager configManager;
    public ToolbarHelper toolbarHelper;
    public ForumState forumState;
    public Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco in Java only: no native libraries are loaded.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Fresco is set up before anything else, so image views inflated later find it
        // initialized.
        Fresco.initialize(this, config, null, false);

        this.moduleManager = new ModuleManager(this);
        this.keyStore = new KeyStore(this);
        // The module manager and key store are built first because the forum manager takes both in
        // its constructor.
        this.forumManager = new ForumManager(this.moduleManager, this.keyStore);
        this.themeManager = new ThemeManager(this);
        this.configManager = new ConfigManager(this);
        this.toolbarHelper = new ToolbarHelper();
        // forumState starts with no current topic or conversation.
        this.forumState = new ForumState();
        this.analytics = new Analytics();
    }
}
