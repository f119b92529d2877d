/*
 * Stands in for the device around screens run under Robolectric. The constructor clears the local
 * broadcast singleton, makes every media source report a TRACK_MILLIS track, and registers one
 * real service instance per class as the binder for each bind action the screens use. settle then
 * moves time forward in 50 ms steps. Before each step it delivers the intents queued by
 * startService to those same cached instances, so bound calls and started calls reach one object.
 * Create the Host before building an activity, so the bind mappings already exist when the screen
 * binds.
 */
package com.torlavel.dennycaknan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torlavel.dennycaknan.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part that Robolectric leaves out: the services that a screen binds or starts run
 * through their real classes (one instance each, as on a device), and the media player reports the
 * media info that the device's decoder would.
 */
final class Host {
    /**
     * PlaybackTest reads this back as the seek bar's maximum and expects the label "0:30" for it.
     */
    static final int TRACK_MILLIS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the same application, used to register binds and to take started intents off
     * its queue.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name, so each service class has exactly one instance for bind and start
     * alike; only the intent that first creates it reaches buildService.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Pre-incremented before each onStartCommand, so the first start gets 1 and the ids keep
     * rising across settle calls within one Host.
     */
    private int startId;

    /**
     * Starts the stub server on 8765, where the screens' arrays point. Null when another run's
     * server already answers there: stop only a server this returned.
     */
    static StubServer startServer() throws IOException {
        try {
            return StubServer.start(8765, new File("stubs/media"));
        } catch (BindException running) {
            // The port is taken, so the caller gets null and must not stop a server it does not
            // own.
            return null;
        }
    }

    /** A new host is a new process: earlier tests' services and their receivers are gone. */
    Host() throws ReflectiveOperationException {
        // Clearing the static instance drops every receiver that earlier tests registered; the
        // next getInstance builds an empty manager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Every data source becomes a TRACK_MILLIS-long track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Both AudioService actions resolve to the one cached instance, whose onBind runs once per
        // action.
        bindable(AudioService.class, "com.torlavel.dennycaknan.audio.action.START");
        bindable(AudioService.class, "com.torlavel.dennycaknan.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.torlavel.dennycaknan.AudioCache.action.START");
    }

    /** The screens bind each service with an intent of one of these actions. */
    private void bindable(Class<? extends Service> cls, String action) {
        // An explicit intent carrying the same action and component the screens bind with, so the
        // shadow can match it.
        Intent intent = new Intent(action, null, app, cls);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                service(cls, intent).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls, Intent intent) {
        // Created lazily on first use; after that the intent argument is ignored, which is why
        // callers can pass null for a service the constructor already built.
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls, intent).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Runs the started services' intents and lets the main looper's clock go on by millis. */
    void settle(long millis) throws Exception {
        // Runs millis/50 + 1 steps. For example, settle(100) takes steps at 0, 50 and 100, which
        // is 150 ms of looper time, and settle(0) still runs one step.
        for (long passed = 0; passed <= millis; passed += 50) {
            Intent intent;
            // Drains every queued start before the clock moves, including starts queued by the
            // previous step's callbacks.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // An intent without a component is taken off the queue and dropped.
                if (intent.getComponent() == null) {
                    continue;
                }
                // Throws ClassCastException if the named class is not a Service.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls, intent).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real 10 ms sleep gives background threads wall time. settle(3000) therefore sleeps
            // about 610 ms in total.
            Thread.sleep(10);
        }
    }
}
