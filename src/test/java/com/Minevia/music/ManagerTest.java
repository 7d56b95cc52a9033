/*
 * Runs the playlist manager of the Audio592368 screen under Robolectric and checks the broadcasts
 * it sends, the rows the screen shows and the JSON file it saves. setUp registers a local receiver
 * for the manager's five result actions and appends each one to events as the action suffix, plus
 * the STATUS extra when present, so each test can compare whole sequences. expandHeld parks a
 * queued EXPAND on a worker thread inside a replacement ProxySelector, which the connection
 * consults before it fetches. The thread stays there until go is counted down, which lets a test
 * act while an expansion is in flight. tearDown always releases go and restores the default
 * selector, so a held worker cannot outlive its test.
 */
package com.Minevia.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    /**
     * B is stripped from each received action before it is recorded. FILE is the name the manager
     * saves under in the app's private files, read back by saved() and edited directly in the
     * staleness check.
     */
    static final String B = "com.Minevia.music.Audio592368.PlaylistManager.broadcast.", FILE = "Audio592368_playlist.json";
    /**
     * The four row titles, in order, that the expanded playlist shows; the first and second starts
     * both expect the same list.
     */
    static final List<String> ALL = Arrays.asList("Morning Theme", "Evening Theme", "Remote Track", "Localhost Radio");
    /**
     * Filled on the main thread in the order the broadcasts arrive, with entries such as
     * "PLAYLIST_NOT_LOADED NOT_FOUND" or just "PLAYLIST_SAVED".
     */
    final List<String> events = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * fetching drops to zero when the worker reaches the proxy lookup. go is counted down by a
     * test or by tearDown to let the fetch continue.
     */
    final CountDownLatch fetching = new CountDownLatch(1), go = new CountDownLatch(1);
    /**
     * Captured once when the class loads, so tearDown can put back the platform selector after
     * expandHeld replaces it.
     */
    static final ProxySelector PROXIES = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(B + a);
        }
        // An intent whose categories are not all listed in the filter fails to match, so adding
        // DEFAULT keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra("com.Minevia.music.PlaylistManager.extra.STATUS");
                // The substring is safe because the filter admits only actions that begin with B.
                events.add(i.getAction().substring(B.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        go.countDown();
        ProxySelector.setDefault(PROXIES);
    }

    /** Runs the queued EXPAND on a worker thread, as the manager does, held at its fetch of the .pls until go. */
    private Thread expandHeld() throws InterruptedException {
        // The URL connection asks the default selector for a proxy on the worker thread. That
        // makes select the point where the fetch blocks until go opens.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                fetching.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the worker still sees an interruption after
                    // the wait gives up.
                    Thread.currentThread().interrupt();
                }
                // NO_PROXY makes the released fetch connect directly.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The refresh has queued EXPAND as the next started service. It is taken here so the
        // worker, not the main looper, delivers it.
        Intent expand = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> Host.deliver(expand));
        worker.start();
        // Fails the test instead of hanging if the expansion never reaches its network fetch
        // within 20 seconds.
        assertTrue(fetching.await(20, TimeUnit.SECONDS));
        return worker;
    }

    /**
     * Loads FILE fresh from storage, so the assertions see what was written rather than the
     * manager's in-memory playlist.
     */
    private Playlist saved() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return new Playlist(loader, app);
    }

    /** Hands the next intent the app sent the manager to it (the others are binds); returns its action. */
    private String manager() {
        // Drains the started-services queue, skipping intents for other components. It returns
        // null when nothing left is aimed at a class whose name ends in Manager.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().endsWith("Manager")) {
                Host.deliver(i);
                // The last dotted segment, e.g. an action ending ".SAVE" gives "SAVE".
                return i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            }
        }
        return null;
    }

    @Test
    public void firstStartExpandsTheRemotePlaylistAndSavesIt() throws Exception {
        Audio592368 activity = Host.open().get();

        // With no file yet the manager reports NOT_FOUND, then expands the remote playlist and
        // saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL, Host.rows(activity));
        Playlist file = saved();
        assertEquals(4, file.size());
        assertEquals("http://localhost:8765/stream", file.getItemUri(3));
        assertEquals(AudioItem.Type.STREAM, file.getItem(3).type);
    }

    @Test
    public void aPlayWaitingForThePlaylistStartsOnceItIsExpanded() {
        // The PLAY request reaches the audio service before any screen or playlist exists. The
        // service has to hold track index 3 until the expansion finishes, then play it.
        Host.deliver(new Intent("com.Minevia.music.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.Minevia.music.extra.TRACK_INDEX", 3)
                .putExtra("com.Minevia.music.extra.PLAYLIST_ID", "Audio592368/playlist_1031947_872899_592368"));

        Host.open();

        assertEquals("http://localhost:8765/stream", Host.audio.getCurrentItem().uri);
    }

    @Test
    public void nextStartShowsTheSavedFileWithTheScreensModesAndExpandsAStaleOne() throws Exception {
        // The first screen runs its whole lifecycle so its playlist is saved before the second
        // screen opens.
        Host.open().pause().stop().destroy();
        Host.run();
        events.clear();
        ActivityController<Audio592368> second = Robolectric.buildActivity(Audio592368.class).setup();
        // The mode change on the second screen is expected to produce the PLAYLIST_SAVED that
        // follows PLAYLIST_LOADED.
        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        Host.run();

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL, Host.rows(second.get()));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved().shuffleMode);

        second.pause().stop().destroy();
        Host.run();
        File f = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
        // Moves the saved time back one day plus one minute (86,400,000 + 60,000 ms), so the next
        // start reports STALE and expands again instead of loading.
        json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
        java.nio.file.Files.write(f.toPath(), json.toString().getBytes("UTF-8"));
        events.clear();
        Audio592368 third = Host.open().get();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(ALL, Host.rows(third));
    }

    @Test
    public void refreshShowsProgressUntilTheResult() {
        Audio592368 activity = Host.open().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        events.clear();

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded as a progress indicator until a result
        // broadcast arrives, whether the result is success or an error.
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // the process lost the manager's playlist before the manager ran
        Audio592368_PlaylistManager.setCurrentPlaylist(null);
        Host.run();
        assertEquals("ERROR ERROR_EXPANDING", events.get(events.size() - 1));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void stopSavesUnlessTheManagerIsBusyAndRestartReloadsOrExpands() throws Exception {
        ActivityController<Audio592368> screen = Host.open();
        Audio592368 activity = screen.get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.pause().stop();
        // An idle manager gets a SAVE on stop, and the file then holds the shuffle mode chosen
        // just before.
        assertEquals("SAVE", manager());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved().shuffleMode);
        screen.restart().resume();
        assertEquals("LOAD", manager());
        Host.run();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // While this expansion is held in its fetch, neither stop nor restart may queue a SAVE or
        // LOAD, so manager() finds nothing.
        Thread expansion = expandHeld();
        screen.pause().stop().restart().resume();
        assertNull(manager());
        go.countDown();
        expansion.join();
        Host.run();

        // refreshed, then left before the manager ran; the expansion is not saved
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Takes the refresh's EXPAND before it runs. Clearing the queue drops whatever the stop
        // queued.
        Intent expand = shadowOf(app).getNextStartedService();
        screen.pause().stop();
        shadowOf(app).clearStartedServices();
        // Without this extra the delivered expansion is not saved. The restart therefore cannot
        // simply load the file, and queues EXPAND instead.
        expand.removeExtra("com.Minevia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING");
        Host.deliver(expand);
        screen.restart().resume();
        assertEquals("EXPAND", manager());
    }

    @Test
    public void cancelDuringAnExpansionEndsIt() throws Exception {
        Audio592368 activity = Host.open().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        events.clear();
        Thread expansion = expandHeld();

        // CANCEL goes straight to onStartCommand on the main thread, because the queue is busy
        // with the held expansion and a queued cancel would only run after it.
        Host.intentServices.get(Audio592368_PlaylistManager.class)
                .onStartCommand(new Intent("com.Minevia.music.Audio592368.PlaylistManager.action.CANCEL"), 0, 9);
        go.countDown();
        expansion.join();
        Host.idle();

        // A cancelled expansion sends only the cancel error, with no PLAYLIST_EXPANDED or
        // PLAYLIST_SAVED, and the screen keeps the rows it already had.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        assertEquals(ALL, Host.rows(activity));
    }
}
