package com.velsatro.laguminang.andrarespatimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the system's part for services under Robolectric, which creates none by itself: it
 * creates each service once, answers the screen's bind intents with the service's own binder,
 * hands started intents to the service, and waits for background work to finish.
 */
final class ServiceHost {
    static final String AUDIO_START = "com.velsatro.laguminang.andrarespatimp3.audio.action.START";
    static final String AUDIO_PLAY = "com.velsatro.laguminang.andrarespatimp3.audio.action.PLAY";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class is created once per host.
     */
    private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Counts tasks handed to the pool that have not finished; settle waits until it falls back to
     * zero.
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * Compared with filterEquals rules (action, data, type, component, categories), so an equal
     * intent matches even if its extras differ.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Increases across every delivery, so the first command gets start id 1.
     */
    private int startId;

    ServiceHost() {
        // The broadcast manager is a static singleton that Robolectric does not reset: one made
        // for an earlier test's application is dropped, so no screen or service of an earlier
        // test hears this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            appContext.setAccessible(true);
            Object manager = instance.get(null);
            // Only a manager tied to a different application is dropped; one made for this test's
            // application is kept.
            if ((manager != null) && (appContext.get(manager) != app)) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            // Incremented before the task is queued, so settle cannot see zero while a task waits
            // to start.
            pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    // Decremented in finally, so a task that throws still lets settle finish.
                    pendingTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * The host for the screen: the player and the cache service answer its binds. Robolectric
     * also lists each bind as a started intent; the screen's bind-only intents are not delivered.
     */
    static ServiceHost forScreen() {
        ServiceHost host = new ServiceHost();
        host.bindable(AudioService.class, AUDIO_START, AUDIO_PLAY);
        // The cast makes varargs hold one null action instead of being a null array, so one
        // action-less intent is registered.
        host.bindable(AudioCacheService.class, (String)null);
        // These equal the screen's bind intents; Robolectric also lists them as started, and
        // deliver drops them.
        host.bindOnly.add(new Intent.FilterComparison(new Intent(AUDIO_START, null, host.app, AudioService.class)));
        host.bindOnly.add(new Intent.FilterComparison(new Intent(host.app, AudioCacheService.class)));
        return host;
    }

    /**
     * Calls onBind once per action at registration time, creating the service on first use, and
     * returns that binder for every later bind with an equal intent.
     */
    void bindable(Class<? extends Service> serviceClass, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), get(serviceClass).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = controllers.get(serviceClass.getName());
        if (controller == null) {
            // create runs only onCreate; commands arrive later through deliver.
            controller = Robolectric.buildService(serviceClass).create();
            controllers.put(serviceClass.getName(), controller);
        }
        return (T)controller.get();
    }

    /** Delivers started intents and runs the main looper and background work until all is idle. */
    void settle() {
        // At most 200 rounds, each of which drains started intents, idles the loopers, waits for
        // background tasks, and idles the main looper again for results the tasks posted.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                deliver(started);
            }
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of finished threads are skipped, since there is nothing left for them to
                // run.
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            while (pendingTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            ShadowLooper.idleMainLooper();
            // A round that delivered an intent or waited for a task sets busy, so another round
            // runs to catch work queued meanwhile.
            if (!busy && (shadowOf(app).peekNextStartedService() == null)) return;
        }
        throw new AssertionError("services did not settle");
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        if (bindOnly.contains(new Intent.FilterComparison(intent))) return;
        try {
            // The service class is taken from the intent's explicit component name.
            Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            get(serviceClass);
            // Flags 0 and a fresh start id; the intent goes to the same instance that answered
            // binds.
            controllers.get(serviceClass.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
