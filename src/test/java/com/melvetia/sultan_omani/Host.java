/*
 * Static harness shared by the test classes. reset() is called before each test, run() loops until
 * no work of any kind is left, and service() gives a test the live instance of a started service.
 * All state is static: the paused executor, a map from service class to its controller, and a
 * start id counter that keeps growing across tests. Because deliver() builds a controller only on
 * the first start of a class, later starts reach the same instance until it is destroyed.
 */
package com.melvetia.sultan_omani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric, where startService only records the intent: each
 * recorded intent goes to its service (one instance a class while it runs, built with
 * Robolectric.buildService), and the loopers and AsyncTasks run until nothing is left. A service
 * that stopped itself is destroyed once its work is done.
 */
final class Host {
    /**
     * AsyncTasks queue here and run only in runAll.
     */
    private static final PausedExecutorService asyncTasks = new PausedExecutorService();
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Never reset, so each startCommand gets a new id even across tests.
     */
    private static int startId;

    private Host() {
    }

    /* Called before a test: AsyncTasks wait for run(), and no service survives an earlier test */
    static void reset() {
        // Controllers are dropped without being destroyed.
        running.clear();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    /* The running instance of a service class, or null */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> serviceClass) {
        final ServiceController<? extends Service> controller = running.get(serviceClass);
        // The cast holds because deliver() stores each controller under the class it was built
        // from.
        return controller == null ? null : (T) controller.get();
    }

    /* Runs recorded service starts, loopers and AsyncTasks until all are idle */
    static void run() {
        boolean busy = true;
        while (busy) {
            // Idling the main looper first records startService calls that were posted as messages
            // before start() looks for them.
            ShadowLooper.idleMainLooper();
            busy = start();
            // The other loopers, such as a service's worker thread, are idled here.
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            }
            busy |= asyncTasks.runAll() > 0;
            // The steps above may have posted to the main looper, which needs another pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            if (!busy)
                busy = destroyStopped();
        }
    }

    /* Delivers the recorded service starts only: loopers and AsyncTasks are left alone, so work
       on a service's own thread (an IntentService) goes on running while the test acts */
    static boolean start() {
        boolean delivered = false;
        Intent intent;
        // Drains the queue, including starts made by services delivered in this same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            deliver(intent);
            delivered = true;
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final Intent intent) {
        try {
            // The intent must name a component; without one, getComponent() is null and this
            // throws a NullPointerException.
            final Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = running.get(serviceClass);
            if (controller == null) {
                // create() runs onCreate once per instance, before its first start command.
                controller = Robolectric.buildService(serviceClass, intent).create();
                running.put(serviceClass, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean destroyStopped() {
        boolean destroyed = false;
        // Copied to an array because removing from running while iterating over it would throw
        // ConcurrentModificationException.
        for (final ServiceController<? extends Service> controller : running.values().toArray(new ServiceController[0])) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                running.values().remove(controller);
                controller.destroy();
                destroyed = true;
            }
        }
        return destroyed;
    }
}
