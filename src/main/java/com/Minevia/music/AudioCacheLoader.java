/*
 * Background service that loads a saved cache map from app-private storage on request. Each intent
 * names a file. onHandleIntent reads it through read, then either merges it into a map already
 * registered under that name or registers it. The outcome goes out as a local broadcast whose
 * action ends in the result word. The service stays in the foreground while it works, using
 * AudioCacheSaver's shared notification helper.
 */
package com.Minevia.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private cache file FILENAME and registers its map under that name
 * (AudioCacheService.registerCache); a map already registered there gets the file's items merged
 * in instead, so it keeps its own changes. Broadcasts AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, CANCELLED (no name) or ERROR with FILENAME and MERGE_AND_DELETE. For
 * MERGE_AND_DELETE, AudioCacheService's receiver merges the map into the current one and deletes
 * the file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered on every start command, before the intent is queued for the worker thread.
        AudioCacheSaver.startForeground(this, R.id.audio_cache_loader_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
        // Stays CANCELLED for a missing or empty file name; the broadcast is still sent, so
        // listeners always hear back.
        String result = "CANCELLED";
        if (filename != null && !filename.isEmpty()) {
            try {
                AudioCacheMap loaded = read(this, filename);
                if (loaded == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
                    // Merging keeps an existing map object, so those already holding it stay
                    // valid; only a fresh name gets the loaded map itself.
                    if (registered != null) registered.mergeFrom(loaded);
                    else AudioCacheService.registerCache(filename, loaded);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Minevia.music.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.Minevia.music.extra.FILENAME", filename)
                .putExtra("com.Minevia.music.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.Minevia.music.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /** The map saved in the named private file, or null when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // A missing file, or a directory of that name, gives null, which onHandleIntent reports as
        // FILE_NOT_FOUND.
        if (!file.isFile()) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        // Bytes are collected first and decoded in one go, so a multi-byte UTF-8 character split
        // across two buffer reads is not garbled.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
