/*
 * An Application subclass that installs MultiDex before anything else runs. On creation it stores
 * the app-wide resources and context in static fields and touches the startup singletons and the
 * ad manager.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    /**
     * The static fields stay null until onCreate has run.
     */
    private static Resources appResources;
    private a appSingleton;
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appSingleton = a.a;
        appResources = getResources();
        appContext = getApplicationContext();
        // Reading the singletons makes sure they are created at startup
        StartupService startupService = StartupService.Holder.INSTANCE;
        startupService = StartupService.Holder.INSTANCE;
        startupService = StartupService.Holder.INSTANCE;
        startupService = StartupService.Holder.INSTANCE;
        AdManager.initialize();
        StartupManager startupManager = StartupManager.Holder.INSTANCE;
        startupManager = StartupManager.Holder.INSTANCE;
    }
}
