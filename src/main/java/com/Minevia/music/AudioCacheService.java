package com.Minevia.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map of the current cache file
 *  and downloads audio files into it.
 */

public class AudioCacheService extends Service implements AudioCacheInterface {

    /* contains all other cached audio cacheMaps by filename for
       reference */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty until setCurrentFile runs. It is the fallback name for save and load requests and the
     * tag put on downloads.
     */
    String currentFile = "";

    /* timestamp of the last change to the cache map */
    private long mSaveRequested;

    /* tracks timestamp of last successful save */
    private long mLastSaved;

    /* the file being written to */
    private String mSavingCache;

    /* Receivers for all of the broadcasts */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* local broadcaster */
    LocalBroadcastManager broadcaster;

    /* Notifications */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads held under the foreground notification; it is never left below 0 after a
     * decrement.
     */
    private int activeDownloads;

    /* keeps a list of downloading files */
    private Set<String> downloadingUris;

    /* listens for changes in status */
    private AudioCacheInterface.StatusListener statusCallback;

    /* the cache file being loaded */
    private String mLoadedCache;

    /* a cache file to load once the running save has finished */
    private String pendingFile = "";

    /**
     * On-bind callback
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Callback for when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one in getNotificationBuilder. Channels exist only
            // from Android O; below that, the builder's channel id is not used.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Download notifications stay silent and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Field initializers run in declaration order. removalListener is declared above cacheMap,
        // so the default map already holds it. statusChangeListener is declared after cacheMap, so
        // it has to be attached here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(removalListener);
        }
        cacheMap.statusListener = statusChangeListener;

        /* register the downloader receiver */
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Minevia.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Minevia.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Minevia.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Minevia.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Minevia.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        /* register the saver receiver */
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Minevia.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Minevia.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Minevia.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts empty so comparisons against it work before any save.
                mSavingCache = "";
            }
        }

        /* register the loader receiver */
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Minevia.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Minevia.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Minevia.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Minevia.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Starts empty so comparisons against it work before any load.
                mLoadedCache = "";
            }
        }

        /* register the updater receiver */
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Minevia.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Minevia.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Minevia.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Removal Listener responsible for taking action when a downloaded
     *  file is removed from the AudioCacheMap
     */
    private AudioCacheMap.RemovalListener removalListener = (key, path, result) -> {
        // Reports the outcome of a file removal made by the cache map: DELETED on success, ERROR
        // with the path otherwise.
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastError(key,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /* Cache Map details for currentFile */
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);

    /**
     * Status Change Listener that gets triggered based on operations
     *  on the cache map
     */
    private AudioCacheInterface.StatusListener statusChangeListener = (key, status) -> {
        // Any status change marks the map as unsaved.
        mSaveRequested = System.currentTimeMillis();
        broadcastStatusChanged(key, status);
        if (statusCallback != null) statusCallback.onStatusChanged(key, status);
    };

    /**
     * Callback for when the service is destroyed
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset so the final save below is not treated as a duplicate.
            mSavingCache = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            mLoadedCache = "";
       }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This runs after mSavingCache was reset above, so the duplicate check in saveCache cannot
        // block it. The saver receiver is already unregistered, so the result of this save is not
        // seen and mLastSaved does not advance.
        saveIfChanged();   /* force a save of the cache if it hasn't saved */

       /* clear listeners */
        if (cacheMap != null) {
            // Listeners are detached because the map may stay registered in the static cacheMaps
            // after this service is gone.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * On-Low-Memory callback
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * On-Task-Removed Callback
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * On-Start-Command Callback
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        /* Process the given action */
        if (action.equals("com.Minevia.music.AudioCache.action.START")) {
            /* Start Audio Cache Service */
            /* Intentional - Do Nothing */;
        } else if (action.equals("com.Minevia.music.AudioCache.action.SAVE_CACHE")) {
            /* start the saving process */
            String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
            // An empty or missing filename falls back to currentFile. If that is empty too,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Minevia.music.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless a status change is newer than the
            // last completed save.
            if (!onlyIfChanged || needsSave()) saveCache(filename);
        } else if (action.equals("com.Minevia.music.AudioCache.action.LOAD_CACHE")) {
            /* start the loading process */
            String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
            // An empty result is ignored by loadCache.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.Minevia.music.AudioCache.action.SET_ITEM")) {
            /* nothing to do for setting an item */;
        } else if (action.equals("com.Minevia.music.AudioCache.action.DOWNLOAD")) {
            /* start the process of downloading a file */
            String key = intent.getStringExtra("com.Minevia.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Minevia.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Minevia.music.extra.AUTOPLAY", false);
            PendingIntent intentToRun = intent.getParcelableExtra("com.Minevia.music.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, intentToRun);
        } else if (action.equals("com.Minevia.music.AudioCache.action.DELETE")) {
            /* Delete a downloaded item */
            deleteCache(intent.getStringExtra("com.Minevia.music.extra.FROM_URI"));
        }

        // If the process is killed, the system does not recreate the service until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current cache map to the given file
     */
    final void saveCache(String cacheFile) {
        saveCache(cacheFile, cacheMap);
    }

    /**
     * Registers the cache map under the given filename, or removes
     *  the registration if the map is null
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        // Empty names are ignored; a null map removes the registration.
        if (filename == null || filename.length() == 0) return;
        // The registry is static, so registrations outlive one service instance while the process
        // lives.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cacheMap != null) cacheMaps.put(filename, cacheMap);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Gets the registered cache map for the given filename
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name or a name with nothing registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Gets the file path for the key provided
     */
    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Checks whether or not the item is cached based on the
     * given key
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Sets the flag of the item for the given key
     */
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Checks if the given file was previously marked as not
     *  found (i.e. does not exist)
     */
    static boolean isNotFound(Context context, String filename) {
        // Reads the flag markNotFound stores under "notfound_" + filename, e.g.
        // "notfound_a.cache". Returns false when the name was never marked or is empty.
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", AudioCacheService.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Marks given file as not found
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply writes to disk later, but the in-memory preferences change at once, so
                // isNotFound sees the mark immediately.
                editor.apply();
            }
        }
    }

    /**
     * Saves the cache map if it has changed since the last save
     */
    private void saveIfChanged() {
        if (needsSave()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Store a cacheMap to disk
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMap == null) return;

        /* check for duplicates */
       if (filename.equals(mSavingCache)) return;

        /* Kick off a save request in an intent service */
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering first makes this map reachable by filename through getCacheMap before the
        // saver starts.
        registerCache(filename, cacheMap);
        intent.putExtra("com.Minevia.music.extra.FILENAME", filename);
        // Set only once the request is about to start. It blocks further saves of the same name
        // until the saver receiver sees SAVED, CANCELLED or ERROR for it.
        mSavingCache = filename;
        // On Android O and later, a service started this way must call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Loads an audio cache file by name into a working map
     */
    final void loadCache(String cacheFile) {
        if (cacheFile == null || cacheFile.length() == 0) return;

        /* check for duplicates */
        if (cacheFile.equals(mLoadedCache)) return;

        /* Kick off a load request in an intent service */
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Minevia.music.extra.FILENAME", cacheFile);
        // Set before the loader starts, so a repeat request for the same name returns early. It is
        // cleared when the loader reports LOADED for the current file, or CANCELLED,
        // FILE_NOT_FOUND or ERROR for this name.
        mLoadedCache = cacheFile;
        startService(intent);

        /* if the requested file is the pending file, clear it since it has been loaded */
        if (cacheFile.equals(pendingFile)) pendingFile = "";
    }

    /**
     * Makes the given cache file the current one. Uses its registered
     *  cache map if there is one, otherwise starts loading it.
     */
    final void setCurrentFile(String filename, boolean merge) {
        // With no registered map, an empty map stands in at once and is registered under the name
        // while the loader runs.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(removalListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.removalListener = removalListener;
            map.statusListener = statusChangeListener;
            // The maps are compared so a map never merges into itself. Entries of the previous map
            // are carried into the registered one before it becomes current.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Start a request to download from the given URI without overwriting
     *  and without autoplay
     */
    public final boolean startDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Start a request to download from the given URI to the given path
     *
     * @param uri The location of the file on the web server
     * @param overwrite Whether or not to overwrite an existing file
     * @param autoplay Whether or not the audio will automatically start after downloaded
     * @param playbackIntent The intent to trigger playback if autoplay is true
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent playbackIntent) {

        /* is the uri currently being downloaded? If so, no need to
         *  add it again
         */
        if (isPendingDownload(uri)) {
            // A uri already in downloadingUris is treated as started and is not counted again.
            return true;
        }

        /* Check if the uri is already in the cacheMap */
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite && cacheMap.isCached(uri)) {
                    /* it exists... has it been downloaded and removed? */
                    String outPath = cacheMap.getPath(uri);
                    File outFile = new File(outPath);
                    // An entry whose file still exists is reported READY and ALREADY_IN_CACHE
                    // without downloading. If the file is gone, it is downloaded again to a fresh
                    // path.
                    if (outFile.exists()) {
                        /* it hasn't been downloaded and removed yet */
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, outPath);
                        return true;
                    }
                }

                /* file isn't cached or no longer available, start downloading */
                if (NetworkChecker.isConnected()) {
                    /* show the notification */
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Only a download that starts is counted and shown in the foreground. The
                    // receivers decrement the count and leave the foreground when it reaches zero.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    /* ensure the cache map has the right status */
                    /* create the directory if it doesn't yet exist */
                    cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                    File outputDir = new File(cacheMap.getDirectory());
                    outputDir.mkdirs();

                    /* get the path for the output file */
                    String outPath = cacheMap.newPath(uri);
                    // A new path is taken on every download, overwrite included. It replaces the
                    // stored path before the downloader is told where to write.
                    cacheMap.setPath(uri, outPath);

                    /* kick off the download */
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Minevia.music.extra.FROM_URI", uri);
                    intent.putExtra("com.Minevia.music.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.Minevia.music.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Minevia.music.extra.AUTOPLAY", autoplay);
                    // This tag lets the downloader receiver decide, after a later switch of file,
                    // whether a result belongs to the current map.
                    intent.putExtra("com.Minevia.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.Minevia.music.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playbackIntent != null) intent.putExtra("com.Minevia.music.extra.AUTOPLAY_INTENT", playbackIntent);
                    // The downloader always gets false here. The overwrite argument only decides,
                    // above, whether an existing file is reused.
                    intent.putExtra("com.Minevia.music.extra.OVERWRITE", false);
                    ArrayList<String> invalidMIMEs = new ArrayList<>();
                    invalidMIMEs.add("text/html");
                    intent.putStringArrayListExtra("com.Minevia.music.extra.UNACCEPTABLE_MIME_TYPES", invalidMIMEs);
                    startService(intent);

                    /* add the key to downloading uris */
                    addDownloading(uri);

                    // The DOWNLOADING broadcast adds the uri again, which the set absorbs.
                    return true;
                }
            }
        }

        // Returns false when there is no map, the uri is empty or there is no network connection.
        return false;
    }

    /**
     * Starts a request to delete a downloaded file of the cache map.
     *  The item itself stays in the map with its status set to ready.
     */
    public final boolean deleteCache(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Without a connection this returns false and leaves both the map and the file
                // untouched.
                if (NetworkChecker.isConnected()) {
                    if (cacheMap.isCached(key)) {
                        /* start a task the removes the actual file */
                        final String filePath = cacheMap.getPath(key);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            // If the file is already gone, the flag is cleared and the status set
                            // READY at once, with no task.
                            if (file.exists()) {
                                // The map is updated only after the file is actually deleted. On
                                // failure the item keeps its flag and an error is broadcast.
                                FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                    /* complete removal from the cache map if deleted */
                                    if (result) {
                                        cacheMap.setFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                });
                                // Returns true once the delete is started, before it finishes.
                                deleteTask.execute(filePath);
                                return true;
                            }

                            /* remove it from the cache map's tracking list */
                            cacheMap.setFlag(key, false);

                            /* change status to ready */
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }

                        /* either way, it is a success... no need to do anything else */
                        return true;
                    }
                }
            }
        }
        // Also false for an empty key or an entry that is not cached.
        return false;
    }

    /**
     * Gets the item associated with the given metadata key
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true if the given metadata is tracked by the cache map
     */
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    /**
     * When loading the cache has completed
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When loading or saving the cache was cancelled
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a general error without a file
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When a file has been successfully downloaded
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.FROM_URI", uri);
        intent.putExtra("com.Minevia.music.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When a file is already downloaded
     */
    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.FROM_URI", uri);
        intent.putExtra("com.Minevia.music.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When a file has been deleted from the cache map
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.FROM_URI", uri);
        intent.putExtra("com.Minevia.music.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When an error has occurred for the given file
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Minevia.music.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When the status of the cache has changed
     */
    final void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Minevia.music.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Minevia.music.extra.STATUS", status.name());
        intent.putExtra("com.Minevia.music.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets whether or not the cache map needs to be saved to disk
     */
    private boolean needsSave() {
        // Every status change stamps mSaveRequested, and a SAVED result for the save in flight
        // stamps mLastSaved. So this is true only while some change is newer than the last
        // completed save. Both start at 0, so a fresh service needs no save until something
        // changes.
        return mSaveRequested > mLastSaved;
    }

    /**
     * Gets a notification builder for display of download notifications
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused. Content text and progress are overwritten on each use, and
            // setOnlyAlertOnce keeps updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
    .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce( true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Adds a key to the Downloading uris list
     */
    private void addDownloading(String key) {
        if (downloadingUris == null) downloadingUris = new ArraySet<>();
        downloadingUris.add(key);
    }

    /**
     * Gets whether or not the URI is in the pending downloads set
     */
    final boolean isPendingDownload(String key) {
        // False when nothing is downloading or the key is null.
        return downloadingUris != null && key != null && downloadingUris.contains(key);
    }

    /**
     * Sets the status of the item represented by the
     * given metadata key
     */
    public final void setStatus(String metadataKey, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(metadataKey, status);
        }
    }

    /**
     * Sets the download progress for the item represented
     * by the given metadata key
     */
    public final void setProgress(String metadataKey, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(metadataKey, progress);
        }
    }

    /**
     * Sets the playback position in milliseconds for the item represented
     * by the given metadata key
     */
    public final void setPosition(String metadataKey, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(metadataKey, position);
        }
    }

    /**
     * Gets the full path of the given file name in the cache directory
     */
    public final String getFilePath(String fileName) {
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
    }

    /**
     * Class for handling requests to update the files after download
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Minevia.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                /* saving has completed for the given key.
                 * Broadcast a notification that the item has been downloaded
                 * and remove it from the downloading list */
                String uri = intent.getStringExtra("com.Minevia.music.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.Minevia.music.extra.PATH");

                    /* start the audio player if autoplay was requested for this item */
                    boolean autoplay = intent.getBooleanExtra("com.Minevia.music.extra.AUTOPLAY", false);
                    // Playback is triggered before the pending check, so it runs even for a
                    // download not counted by this service.
                    if (autoplay) {
                        PendingIntent playbackIntent = intent.getParcelableExtra("com.Minevia.music.extra.AUTOPLAY_INTENT");
                        if (playbackIntent != null) {
                            // A cancelled PendingIntent is ignored and the download is still
                            // recorded.
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* ignored */;
                            }
                        }
                    }

                    /* check this is a pending download */
                    if (isPendingDownload(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            // The set is dropped when empty; addDownloading recreates it on
                            // demand.
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        /* update the active download count and save the cache map if needed */
                        activeDownloads--;
                        // The count is clamped to zero. Any changed map is saved before the
                        // notification is removed with stopForeground(true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        /* not a pending download, only broadcast it */
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.Minevia.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                /* saving has been cancelled for the given key */
                String uri = intent.getStringExtra("com.Minevia.music.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    /* check this is a pending download */
                    if (isPendingDownload(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        /* update the active download count and save the cache map if needed */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Minevia.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                /* saving has failed for the given key */
                String uri = intent.getStringExtra("com.Minevia.music.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    /* check this is a pending download */
                    if (isPendingDownload(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        /* update the active download count and save the cache map if needed */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Class for handling the broadcasts of the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.Minevia.music.extra.AUDIO_CACHE_FILENAME");
            // Each download is tagged with the cache file that was current when it started. A
            // result for another file is still handled here if the current map tracks the uri.
            final boolean isCurrentFile = (file != null && file.equals(currentFile));

            if ("com.Minevia.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                /* Download has started */
                String uri = intent.getStringExtra("com.Minevia.music.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.isTracked(uri))) {
                    String path = intent.getStringExtra("com.Minevia.music.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addDownloading(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Minevia.music.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Minevia.music.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.Minevia.music.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.Minevia.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                /* Download has completed */
                String uri = intent.getStringExtra("com.Minevia.music.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    /* End here if we aren't tracking this map */
                    if (isCurrentFile || cacheMap.isTracked(uri)) {
                        final String path = intent.getStringExtra("com.Minevia.music.extra.TO_PATH");
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        /* start the audio player if autoplay was requested for this item */
                        boolean autoplay = intent.getBooleanExtra("com.Minevia.music.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playbackIntent = intent.getParcelableExtra("com.Minevia.music.extra.AUTOPLAY_INTENT");
                            if (playbackIntent != null) {
                                try {
                                    playbackIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* ignored */;
                                }
                            }
                        }

                        /* check this is another pending download or was tracked in the map */
                        final boolean isPendingDownload = isCurrentFile || isPendingDownload(uri);
                        // isPendingDownload was read above, before the uri is removed from the set
                        // here. For downloads of another cache file, swapping the two steps would
                        // make every completion look uncounted, and the count below would never
                        // drop.
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        /* update the active download count and save the cache map if needed */
                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    /* if this is not for the current file, let the updater
                     * record the download in its own cache file */
                    if (!isCurrentFile) {
                        /* get and validate file and path */
                        String filename = intent.getStringExtra("com.Minevia.music.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.Minevia.music.extra.TO_PATH");
                        // All three values are required; otherwise the download is not recorded in
                        // the other cache file.
                        if (filename != null && !filename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            /* fire off the updating service */
                            Intent updateIntent = new Intent("com.Minevia.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The filename, KEY and PATH put after them take
                            // precedence.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.Minevia.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.Minevia.music.extra.KEY", uri);
                            updateIntent.putExtra("com.Minevia.music.extra.PATH", path);
                            // On Android O and later, the updater must call startForeground
                            // shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.Minevia.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                /* Download progress was made */
                String key = intent.getStringExtra("com.Minevia.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isTracked(key))) {
                    long totalBytesWritten = intent.getLongExtra("com.Minevia.music.extra.PROGRESS_BYTES", 0);
                    long totalExpectedBytes = intent.getLongExtra("com.Minevia.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Minevia.music.extra.TO_PATH");
                    if (path == null) path = "";
                    if (path != null && path.length() > 0) {
                        // Only the file name is shown, e.g. "/sdcard/music/track.mp3" becomes
                        // "track.mp3". A backslash is tried only when no slash is present.
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) path = path.substring(index + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)totalExpectedBytes, (int)totalBytesWritten, false)
                            .build();
                    // This uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }

            if ("com.Minevia.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                /* Download has been cancelled */
                String uri = intent.getStringExtra("com.Minevia.music.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    // For the current file the count is decremented even when the uri was not in
                    // the pending set.
                    final boolean isPendingDownload = isCurrentFile || isPendingDownload(uri);
                    if (isPendingDownload) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        /* update the active download count and save the cache map if needed */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Minevia.music.FileDownloader.broadcast.ERROR".equals(action)) {
                /* Download has failed due to error */
                String uri = intent.getStringExtra("com.Minevia.music.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFile || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.Minevia.music.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Minevia.music.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Minevia.music.extra.FILE", uri);
                        errorIntent.putExtra("com.Minevia.music.extra.ERROR_MESSAGE", error);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    final boolean isPendingDownload = isCurrentFile || isPendingDownload(uri);
                    if (isPendingDownload) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        /* update the active download count and save the cache map if needed */
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Class for handling saver requests
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Minevia.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                /* saving has completed for the given key.
                 * update the last successful save, broadcast and start the loading process */
                String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
                // Results for any name other than the save in flight are ignored. mLastSaved
                // advances only here, and that is what clears needsSave.
                if (filename != null && filename.equals(mSavingCache)) {
                    mLastSaved = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Minevia.music.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Minevia.music.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    mSavingCache = "";
                    // A load queued behind the save runs only after the save ends, whether it was
                    // saved, cancelled or failed.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // loadCache may already have cleared pendingFile. Clearing it again also
                        // covers the early return when that name is already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.Minevia.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                /* saving has been cancelled for the given key */
                String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
                if (filename != null && filename.equals(mSavingCache)) {
                    broadcastCancelled(filename);
                    mSavingCache = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.Minevia.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                /* saving has failed for the given key */
                String filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
                if (filename != null && filename.equals(mSavingCache)) {
                    broadcastError();
                    mSavingCache = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Class for handling loading requests
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.Minevia.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                /* loading has completed for the given key.
                 * update the loading status and broadcast */
                filename =  intent.getStringExtra("com.Minevia.music.extra.FILENAME");

                /* Check if this is a request to just merge and delete */
                boolean mergeAndDelete = intent.getBooleanExtra("com.Minevia.music.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean loaded = false;
                    // A merge of the current file into itself is skipped. Nothing is broadcast
                    // unless a map was registered for the name.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        /* handle merge of cache map if given is not the current file and it was loaded */
                        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

                        if (cacheMap != null) {
                            loaded = true;
                            cacheMap.removalListener = removalListener;
                            cacheMap.statusListener = statusChangeListener;
                            // The current map's entries are merged into the loaded one. The loaded
                            // map then replaces the current map and is registered under
                            // currentFile. The source file is deleted, marked not found and
                            // unregistered under its own name, so it is merged only once.
                            if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            registerCache(currentFile, AudioCacheService.this.cacheMap);

                            /* delete the file */
                            File cacheFile = getFileStreamPath(filename);
                            final String filePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                    /* do nothing on completion */
                                });
                                deleteTask.execute(filePath);
                            }

                            /* mark the merged file as not found */
                            markNotFound(AudioCacheService.this, filename);

                            /* de-register the loaded map for this file */
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }
                    }
                    // The stamp below makes needsSave true, so the merged map is written out at
                    // the next save of the current file.
                    if (loaded) {
                        /* broadcast that the load completed for the given filename */
                        mSaveRequested = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    /* ensure the cache put in place is always merged */
                    setCurrentFile(filename, true);

                    /* clear the pending file if it matches */
                    if (filename.equals(pendingFile)) pendingFile = "";

                    /* broadcast that the load completed for the given filename */
                    mSaveRequested = System.currentTimeMillis();
                    // mSaveRequested was stamped just above, so the map put in place counts as
                    // unsaved.
                    broadcastLoaded(filename);

                    /* clear out completed file */
                    mLoadedCache = "";
                }

            } else if ("com.Minevia.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                /* loading has been cancelled for the given key */
                filename = intent.getStringExtra("com.Minevia.music.extra.FILENAME");
                // Only the load in flight is reported; results for other names are dropped.
                if (filename != null && filename.equals(mLoadedCache)) {
                    broadcastCancelled(filename);
                    mLoadedCache = "";

                }
            } else if ("com.Minevia.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                /* loading has failed because the file is not found */
                filename =  intent.getStringExtra("com.Minevia.music.extra.FILENAME");

                /* Check if just merge and delete */
                boolean mergeAndDelete = intent.getBooleanExtra("com.Minevia.music.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete request, a missing file is only recorded so isNotFound
                // reports it later. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    /* file not found */
                    if (filename != null && filename.equals(mLoadedCache)) {
                        broadcastError();
                        mLoadedCache = "";
                    }
                }

            } else if ("com.Minevia.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                /* loading has failed for the given key */
                filename =  intent.getStringExtra("com.Minevia.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Minevia.music.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete requests are not reported.
                if (!mergeAndDelete && filename != null && filename.equals(mLoadedCache)) {
                    broadcastError();
                    mLoadedCache = "";
                }
            }
        }
    }
}
