/*
 * Stands in for the Android system in Robolectric tests. It keeps one RadioServer on port 8765 for
 * the JVM, creates AudioService and AudioCacheService, and registers them as the services that
 * answer the app's bind intents. setUp must run before each test, because it also clears
 * process-wide state: the LocalBroadcastManager instance, the current playlist and the registered
 * cache maps. run alternates between idling the main looper and delivering the next started
 * intent, so work that starts further work is followed to its end.
 */
package com.Minevia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.Minevia.music.radio.RadioServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, which Android does for a real app: the radio stand-in, the two bound services,
 * and running every service the app starts (an IntentService's work on the calling thread).
 */
final class Host {
    /**
     * Static, so the server survives across tests in the same class loader, while the services are
     * replaced by each setUp.
     */
    static RadioServer radio;
    static AudioService audio;
    static AudioCacheService cache;
    /**
     * One IntentService per class, so every intent for a class reaches the same instance, as it
     * would with a running service.
     */
    static final Map<Class<?>, IntentService> intentServices = new HashMap<>();

    private Host() {
    }

    /** Fresh services and static state for one test; tracks last 60 s unless a test says otherwise. */
    static void setUp() throws Exception {
        // The server is created only once; a failed bind is ignored, and the field keeps the
        // server that did not bind.
        if (radio == null) {
            radio = new RadioServer(8765);
            try {
                radio.start();
            } catch (BindException e) {
                // another sandbox of this JVM already serves the port
            }
        }
        // LocalBroadcastManager is a process-wide singleton: drop it, with the receivers of earlier tests
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The private static field mInstance is cleared by reflection, so the next getInstance
        // builds an empty manager.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Audio592368_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio592368_cache.dat", null);
        intentServices.clear();
        // doInBackground of every AsyncTask runs synchronously on the thread that executes the
        // task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // Binding with either the START or the PLAY action connects to the same AudioService
        // instance; a bind with any other action is not registered here.
        for (String action : new String[] {"START", "PLAY"}) {
            Intent bind = new Intent("com.Minevia.music.audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, audioName, audio.onBind(bind));
        }
        // The cache bind intent carries no action, which is why deliver skips action-less intents
        // for AudioCacheService.
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    /** Opens the screen and runs what it starts until nothing is left. */
    static ActivityController<Audio592368> open() {
        ActivityController<Audio592368> controller = Robolectric.buildActivity(Audio592368.class).setup();
        run();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services, in order, until none is left. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The 200 rounds bound the loop, so services that keep starting each other fail the test
        // instead of hanging it.
        for (int round = 0; round < 200; round++) {
            // Idling before each step runs posted work, such as broadcasts and callbacks, which
            // may start further services.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    /** Hands one started intent to its service. */
    static void deliver(Intent intent) {
        // Dispatch goes by component class name, so every intent handed in must be explicit.
        String name = intent.getComponent().getClassName();
        try {
            if (name.equals(AudioService.class.getName())) {
                // Every intent is given flags 0 and startId 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the bind intent (no action) among the started ones; it starts nothing.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other class is treated as an IntentService: its onHandleIntent is called
                // directly on this thread, skipping the worker thread that IntentService would
                // use.
                Class<?> type = Class.forName(name);
                IntentService service = intentServices.get(type);
                if (service == null) {
                    service = (IntentService) Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
                    intentServices.put(type, service);
                }
                // getDeclaredMethod finds only a method that the class itself declares, so
                // onHandleIntent must be declared in that class and not just inherited.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            // Reflective failures become assertion errors, so callers need not declare checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    /** The titles the list shows, row by row. */
    static List<String> rows(Audio592368 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A measure with spec 0 is unspecified, and the layout at 1080x4000 makes the list bind
        // rows, so only rows that fit in 4000 px appear.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
