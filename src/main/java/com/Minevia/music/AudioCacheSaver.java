/*
 * Background service that saves a registered cache map to app-private storage. onHandleIntent
 * looks the map up by file name, writes it through write and announces the outcome by local
 * broadcast. AudioCacheUpdater also calls write directly, and startForeground is the shared
 * foreground helper of the loader, saver and updater.
 */
package com.Minevia.music;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that private
 * file, then broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED (no map registered) or ERROR,
 * with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Id of the notification channel that all three cache services post under.
     */
    private static final String CHANNEL = "audio_cache_tasks";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays CANCELLED when no map is registered under the name; nothing is written then.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Minevia.music.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.Minevia.music.extra.FILENAME", filename));
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queue is drained and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes the map as JSON to the named private file. It goes through a temporary file, so a
     * reader never sees half a map; synchronized, as the updater writes cache files too.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built in full before any file is touched, so a JSONException leaves the old
        // file as it was.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        File temporary = context.getFileStreamPath(filename + ".tmp");
        // openFileOutput takes a bare name, hence getName on the temporary path; MODE_PRIVATE
        // overwrites any leftover temporary file.
        try (OutputStream out = context.openFileOutput(temporary.getName(), Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
        // The rename swaps the new file in for the old one; if it fails, the temporary file is
        // removed and the old cache file is left unchanged.
        if (!temporary.renameTo(context.getFileStreamPath(filename))) {
            temporary.delete();
            throw new IOException("Cannot write " + filename);
        }
    }

    /**
     * Puts the service in the foreground, as a start with startForegroundService requires, under a
     * notification on a low-importance channel. Used by the saver, loader and updater.
     */
    static void startForeground(Service service, int id) {
        // Notification channels exist only from API 26 (Oreo); creating an existing channel again
        // is allowed, so it happens on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    service.getString(R.string.audio_cache_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Each service posts under its own id, so each has its own ongoing notification.
        service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_cache_updating))
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }
}
