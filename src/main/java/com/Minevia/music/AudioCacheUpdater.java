/*
 * Background service that marks one track as downloaded in a cache file, even when no map for that
 * file is loaded. It prefers the live registered map, so the app sees the change too. Otherwise it
 * reads the file or starts an empty map, then applies the change and writes the file through
 * AudioCacheSaver.write.
 */
package com.Minevia.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, that is in the map registered under that name or else in the file's own
 * map, and writes the file. Broadcasts AudioCacheUpdater.broadcast.SAVED, CANCELLED (incomplete
 * request) or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.Minevia.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.Minevia.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Minevia.music.extra.KEY");
        String path = intent.getStringExtra("com.Minevia.music.extra.PATH");
        String result = "CANCELLED";
        // All three extras must be present and non-empty; otherwise nothing is written and the
        // result stays CANCELLED.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) map = AudioCacheLoader.read(this, filename);
                // A file that does not exist yet starts as an empty map, so the first finished
                // download creates it.
                if (map == null) map = new AudioCacheMap(null);
                // Order matters: setPath clears the downloaded flag when the file changes, so
                // setFlag has to come after it.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Minevia.music.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
