package com.torrodor.christmas.song.lagu.natal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The part of the device that Robolectric leaves to the tests: services that the app binds or
 * starts run as the system would run them (one instance per class), and the media player knows
 * every track as TRACK_MILLIS long.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /**
     * Hands each intent that the app started a service with to that service. Robolectric lists
     * bind intents among them; the cache service's is no start, as it has no action.
     */
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue;
            }
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Lets the given time pass on the main thread, running what the app starts meanwhile. */
    void idle(long millis) throws Exception {
        runStartedServices();
        ShadowLooper.idleMainLooper();
        if (millis > 0) {
            ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        }
        runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for work on other threads (services' workers, the network) until done holds, then
     * lets the main thread take what they sent meanwhile.
     */
    void await(BooleanSupplier done) throws Exception {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.nanoTime() < end);
            idle(0);
        }
        idle(0);
    }

    /** Starts the app from its launcher and opens the screen at that entry, as a tap would. */
    <T extends Activity> ActivityController<T> openScreen(Class<T> type) throws Exception {
        Activity launcher = AppStartTest.launch();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.dashboard_classes);
        int position = java.util.Arrays.asList(classes).indexOf(type.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return screen;
    }
}
