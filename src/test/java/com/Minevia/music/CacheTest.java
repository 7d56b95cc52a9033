/*
 * Runs end-to-end tests of the audio cache: AudioCacheService handles DOWNLOAD, DELETE, SAVE_CACHE
 * and LOAD_CACHE intents, FileDownloader fetches from the local radio server, and the Audio592368
 * screen starts the same work through its context menu. Host stands in for Android and runs
 * started services on the test thread. A test sends an intent with Host.deliver, drains the
 * follow-up work with Host.run, then checks Host.cache, Host.audio, local broadcasts and
 * notifications. Every action and extra name begins with P, which listen strips from the names it
 * records.
 */
package com.Minevia.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.Minevia.music.radio.RadioServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P is the package prefix that every action and extra name built below starts with, and TRACK
     * is a track the local server offers.
     */
    static final String P = "com.Minevia.music.", TRACK = "http://localhost:8765/track.mp3";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the action names, without P, of the broadcasts that listen(String...) hears, in
     * arrival order.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Hands each local broadcast of the actions (P omitted) to then. */
    void listen(Consumer<Intent> then, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(P + action);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it, so adding
        // it lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered; Host.setUp throws away the LocalBroadcastManager
        // instance before the next test, and its receivers with it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                then.accept(intent);
            }
        }, filter);
    }

    void listen(String... actions) {
        listen(i -> heard.add(i.getAction().substring(P.length())), actions);
    }

    Intent cacheIntent(String action, String extra, String value) {
        // For example, ("DOWNLOAD", "FROM_URI", TRACK) gives the action
        // com.Minevia.music.AudioCache.action.DOWNLOAD with the extra
        // com.Minevia.music.extra.FROM_URI, addressed to AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    static void menu(Audio592368 screen, int group, int row) {
        // Builds a fake menu item with the given id and group and passes it straight to the
        // screen's context-menu handler, without showing a menu.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void downloadsTheRemoteTrackIntoTheMap() throws Exception {
        List<String> statuses = new ArrayList<>();
        listen(i -> {
            String status = i.getStringExtra(P + "extra.STATUS");
            // A status is recorded only when it differs from the last one, so repeated broadcasts
            // of the same status collapse into one entry.
            if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)) statuses.add(status);
        }, "AudioCache.broadcast.STATUS_CHANGE");
        // A one-element array lets the lambda below store the notification it sees.
        Notification[] shown = new Notification[1];
        NotificationManager manager = (NotificationManager) Host.cache.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each PROGRESS broadcast takes a snapshot of the download notification, so shown ends up
        // holding the last one posted.
        listen(i -> shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification), "FileDownloader.broadcast.PROGRESS");
        listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");

        Host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", TRACK));
        Host.run();

        // The cached file must match, byte for byte, what the radio server serves for the track.
        assertArrayEquals(RadioServer.trackBytes(), Files.readAllBytes(new File(Host.cache.getPath(TRACK)).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(Host.cache.isCached(TRACK));
        assertEquals("track.mp3", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum equals the track's length, so progress is counted in bytes.
        assertEquals(RadioServer.trackBytes().length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // A second DOWNLOAD of a track already cached answers ALREADY_IN_CACHE instead of
        // downloading again, and afterwards the service is out of the foreground.
        Host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", TRACK));
        Host.run();
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE"), heard);
        assertTrue(shadowOf(Host.cache).isForegroundStopped());

        // With no active network, a DOWNLOAD is dropped before the map records the URI and before
        // any downloader is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", "http://localhost:8765/other.mp3"));
        assertFalse(Host.cache.isTracked("http://localhost:8765/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(Host.cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        Audio592368 screen = Host.open().get();

        // Group 11 on row 2 has to leave the track cached, made current in AudioService and
        // playing once the started work has run.
        menu(screen, 11, 2);
        Host.run();

        assertTrue(Host.cache.isCached(TRACK));
        assertEquals(TRACK, Host.audio.getCurrentItem().uri);
        assertTrue(Host.audio.isPlaying());
    }

    @Test
    public void cancelDropsTheQueuedDownload() {
        Audio592368 screen = Host.open().get();
        menu(screen, 12, 2);
        menu(screen, 13, 2);

        // the host hands the cancel to the downloader's onStartCommand before the queued download
        Intent download = shadowOf(app).getNextStartedService(), cancel = shadowOf(app).getNextStartedService();
        // The download intent was started first and the cancel second, so they come off the queue
        // in that order. This downloader is put into Host.intentServices so that delivering the
        // download reaches the same instance that has already seen the cancel.
        IntentService downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Host.intentServices.put(FileDownloader.class, downloader);
        downloader.onStartCommand(cancel, 0, 2);
        Host.deliver(download);
        Host.run();

        // The cancelled download leaves the CANCELLED status and no file at the mapped path.
        assertEquals(CacheItem.Status.CANCELLED, Host.cache.getItem(TRACK).status);
        assertFalse(new File(Host.cache.getPath(TRACK)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        Audio592368 screen = Host.open().get();
        menu(screen, 12, 2);
        Host.run();
        File file = new File(Host.cache.getPath(TRACK));
        assertTrue(file.exists());

        // Group 19 deletes the file, clears the cached flag and returns the status to READY.
        menu(screen, 19, 2);
        Host.run();
        assertFalse(file.exists());
        assertFalse(Host.cache.isCached(TRACK));
        assertEquals(CacheItem.Status.READY, Host.cache.getItem(TRACK).status);

        // a directory that is not empty cannot be deleted
        assertTrue(new File(file, "inside").mkdirs());
        // The flag is set by hand so the service treats the track as cached; the delete that fails
        // must broadcast ERROR and leave the flag set.
        Host.cache.setFlag(TRACK, true);
        listen("AudioCache.broadcast.ERROR");
        Host.deliver(cacheIntent("DELETE", "FROM_URI", TRACK));
        Host.run();
        assertEquals(Arrays.asList("AudioCache.broadcast.ERROR"), heard);
        assertTrue(Host.cache.isCached(TRACK));
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        listen("AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        AudioCacheService cache = Host.cache;
        // The path is set on the map directly and the flag through the service; no file is
        // created, because only the map is saved.
        cache.cacheMap.setPath(TRACK, cache.getFilePath("track.mp3"));
        cache.setFlag(TRACK, true);
        cache.setStatus("http://localhost:8765/b.mp3", CacheItem.Status.PAUSED);
        // The position of 5000 ms is stored so that the saved data covers positions as well.
        cache.setPosition("http://localhost:8765/b.mp3", 5000);
        Host.deliver(cacheIntent("SAVE_CACHE", "FILENAME", "t.dat"));
        Host.run();
        // A JSON snapshot of the map after the save, compared later with the reloaded map.
        String saved = cache.cacheMap.toJson().toString();

        cache.onDestroy();
        // Drops the map registered for t.dat, as Host.setUp does for the shared names, and builds
        // a new service, so the reload cannot reuse the first service's state.
        AudioCacheService.registerCache("t.dat", null);
        Host.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // With currentFile set to t.dat, a LOAD_CACHE with an empty FILENAME must rebuild exactly
        // the saved JSON.
        Host.cache.currentFile = "t.dat";
        Host.deliver(cacheIntent("LOAD_CACHE", "FILENAME", ""));
        Host.run();
        assertEquals(saved, Host.cache.cacheMap.toJson().toString());

        // Loading a file that does not exist broadcasts FILE_NOT_FOUND instead of failing.
        Host.deliver(cacheIntent("LOAD_CACHE", "FILENAME", "missing.dat"));
        Host.run();
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"), heard);
    }

    @Test
    public void screenMergesTheOldCacheFileIntoTheShared() throws Exception {
        // Writes a cache file under the screen's own name in which TRACK is downloaded to
        // track.mp3.
        try (FileOutputStream out = app.openFileOutput("Audio592368_cache.dat", Context.MODE_PRIVATE)) {
            out.write(("{\"" + TRACK + "\":{\"status\":\"DOWNLOADED\",\"downloaded\":true,\"fileName\":\"track.mp3\"}}").getBytes("UTF-8"));
        }

        // Opening the screen must switch the service to audio_cache.dat, register the service's
        // map under that name, merge TRACK in and delete the screen's own file.
        Host.open();

        assertEquals("audio_cache.dat", Host.cache.currentFile);
        assertEquals(Host.cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(Host.cache.isCached(TRACK));
        assertFalse(app.getFileStreamPath("Audio592368_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        // The service is pointed at a.dat, and a DOWNLOAD is delivered without running the
        // downloader.
        Host.cache.setCurrentFile("a.dat", false);
        Host.deliver(cacheIntent("DOWNLOAD", "FROM_URI", TRACK));

        // Opening the screen switches the service to audio_cache.dat, yet the track is recorded in
        // a.dat on disk and not in the shared map.
        Host.open();

        assertEquals("audio_cache.dat", Host.cache.currentFile);
        assertFalse(Host.cache.isTracked(TRACK));
        assertTrue(AudioCacheLoader.read(app, "a.dat").isCached(TRACK));
    }

    @Test
    public void trackMenuPlaysPausesRestartsAndStops() {
        Audio592368 screen = Host.open().get();

        // Group 14 on row 2 starts playing the track.
        menu(screen, 14, 2);
        Host.run();
        assertTrue(Host.audio.isPlaying());
        assertEquals(TRACK, Host.audio.getCurrentItem().uri);

        // Idling the main looper for five seconds moves the shadow player's position, and each
        // track lasts 60 s as Host.setUp sets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(Host.audio.getCurrentPosition() >= 5000);
        // Group 18 restarts the track, so the position drops back below one second.
        menu(screen, 18, 2);
        Host.run();
        assertTrue(Host.audio.getCurrentPosition() < 1000);

        // Group 16 pauses the track and group 17 stops it.
        menu(screen, 16, 2);
        Host.run();
        assertTrue(Host.audio.isPaused());

        menu(screen, 17, 2);
        Host.run();
        assertTrue(Host.audio.isStopped());
    }
}
