package com.mirera.android.droidproxyclient2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that runs what an app starts: Robolectric only records
 * startService and stopService, so this creates, starts and destroys those services, and runs
 * the main thread's messages while the app's background threads work. Call it on the main thread.
 */
public class AndroidSystem {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** Runs the services started and stopped so far and the main thread's due messages. */
    public void pump() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Robolectric keeps the two in separate lists: a stop and a start of the same service
        // within one pump are taken as a restart
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Pumps until the condition holds; false when it still does not after timeoutMillis. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        pump();
        return true;
    }

    public boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    public <T extends Service> T service(Class<T> service) {
        return service.cast(running.get(service.getName()).get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
