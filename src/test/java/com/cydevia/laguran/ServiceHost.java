package com.cydevia.laguran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's and the device's part under Robolectric, which only records started services:
 * each recorded intent goes to its service's onStartCommand (one instance per class, created on
 * first use and destroyed once it stops itself, unless it is bound), bound services hand their
 * binder to the bind call, and the players' media sources last one second.
 */
final class ServiceHost {

    private final Application app;
    /**
     * Insertion order keeps the order in which services are pumped stable across rounds.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Boolean> bound = new LinkedHashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * One counter for all services, so every onStartCommand gets a new id.
     */
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
        // Each test is a new process: the support library's singleton would keep earlier screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Async tasks wait in this executor until settle runs them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every media source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Creates the service now, so that binding to it connects with its binder. */
    <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        // Bound services are never destroyed by settle, even after they stop themselves.
        bound.put(cls, true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // Only onCreate runs here. Starts are delivered only by settle.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs started services, their workers, background tasks and the main looper until all is done. */
    void settle() {
        // Each round can start more work. After 100 rounds that still do work, the test fails
        // instead of hanging.
        for (int round = 0; round < 100; round++) {
            boolean worked = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                worked = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, which has to be
                    // idled for them to run.
                    shadowOf(workerLooper((IntentService) controller.get())).idle();
                }
            }
            worked |= background.runAll() > 0;
            // Checked before idling so that pending main-thread messages count as work done this
            // round.
            worked |= !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper();
            // A copy of the keys, since removing from the map while iterating over it would throw.
            for (Class<?> cls : services.keySet().toArray(new Class<?>[0])) {
                if (!bound.containsKey(cls) && shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                    // The next start of this class creates a new instance.
                    services.remove(cls).destroy();
                    worked = true;
                }
            }
            if (!worked) {
                return;
            }
        }
        throw new AssertionError("services did not settle");
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // The worker looper is only reachable through this private field.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
