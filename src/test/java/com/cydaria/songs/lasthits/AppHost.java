package com.cydaria.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What Android does for the app here: creates the services it starts or binds, hands them their
 * intents, and runs the main looper, the services' worker threads and AsyncTasks until all is
 * quiet.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Class<?>> boundTypes = new HashSet<>();
    private int startId;

    AppHost() {
        // A new process: no receivers, playlists or cache maps left from an earlier test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
            registry.setAccessible(true);
            registry.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio523084_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        bind(new Intent("com.cydaria.songs.lasthits.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.cydaria.songs.lasthits.audio.action.PLAY", null, app, AudioService.class));
        bind(new Intent("com.cydaria.songs.lasthits.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** Lets bindService with this intent reach the real service. */
    void bind(Intent intent) {
        Service service = service(resolve(intent));
        boundTypes.add(resolve(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private Class<? extends Service> resolve(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers one start intent now, as Android would. */
    void start(Intent intent) {
        service(resolve(intent));
        lastStartIds.put(resolve(intent), ++startId);
        services.get(resolve(intent)).withIntent(intent).startCommand(0, startId);
    }

    /** Destroys the services that stopped themselves after their last start, unless bound. */
    private void destroyStopped() {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(type).get());
            Integer last = lastStartIds.get(type);
            if (!boundTypes.contains(type) && (shadow.isStoppedBySelf() || (last != null && shadow.getStopSelfId() == last))) {
                services.remove(type).destroy();
            }
        }
    }

    /**
     * Destroys every service made so far, as when the app's process ends. Their receivers go too:
     * LocalBroadcastManager is static, so they would hear a later test's broadcasts.
     */
    void stopAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Runs everything the app has set going until nothing is left to do (at most 20 s). */
    void run() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            destroyStopped();
            while (pendingTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Destroying a service idles the main looper, which may start another service.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }
}
