package com.syvatec.lagusedihbanget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the services the app starts (startService, startForegroundService) as the framework
 * would: one instance per class, created on its first start, each intent passed to
 * onStartCommand, destroyed once it stops itself (stopSelf(), or stopSelf(id) with its latest
 * start id). Intents for services it was not told to run are kept in {@link #others}.
 */
final class ServiceDriver {
    final List<Intent> others = new ArrayList<>();
    private final List<Class<? extends Service>> runs;
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    @SafeVarargs
    ServiceDriver(Class<? extends Service>... runs) {
        this.runs = Arrays.asList(runs);
    }

    /** The running instance of a service, created if needed. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = controllers.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            controllers.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /** Delivers started intents and runs the main looper until neither has anything left. */
    void pump() {
        Intent next;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            stopStoppedServices();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                deliver(next);
            }
        } while (next != null);
    }

    private void stopStoppedServices() {
        for (Class<?> cls : new ArrayList<>(controllers.keySet())) {
            ShadowService shadow = shadowOf(controllers.get(cls).get());
            int id = shadow.getStopSelfId();
            if (shadow.isStoppedBySelf() && (id == 0 || lastStartIds.get(cls) == id)) {
                controllers.remove(cls).destroy();
            }
        }
    }

    private void deliver(Intent intent) {
        for (Class<? extends Service> cls : runs) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                service(cls);
                lastStartIds.put(cls, ++startId);
                controllers.get(cls).withIntent(intent).startCommand(0, startId);
                stopStoppedServices();
                return;
            }
        }
        others.add(intent);
    }

    /** Pumps until done holds; fails after 10 seconds. */
    void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        pump();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
            pump();
        }
    }

    /** Destroys every service it created, so none still listens in the next test. */
    void close() {
        for (ServiceController<? extends Service> controller : controllers.values()) {
            controller.destroy();
        }
        controllers.clear();
    }
}
