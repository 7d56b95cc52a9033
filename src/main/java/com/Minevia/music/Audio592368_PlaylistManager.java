/*
 * Handles playlist requests one at a time on an IntentService worker thread and keeps the latest
 * playlist in a static field shared by the process. LOAD reads a file through PlaylistLoader and
 * rejects it when too old, EXPAND builds a fuller playlist from string-array resources on top of
 * the current one and can then save it, and SAVE writes the current playlist to a private file.
 * Progress is stored as a PlaylistStatus in SharedPreferences, which the static helpers read, and
 * outcomes go out as local broadcasts. CANCEL is caught in onStartCommand on the main thread so it
 * can flag work already running.
 */
package com.Minevia.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592368_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance, which the IntentService stops once
     * its queue is empty; successful loads and expansions and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio592368_PlaylistManager() {
        super("Audio592368_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
     * loads; a LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String file) {
        final Intent intent = new Intent("com.Minevia.music.Audio592368.PlaylistManager.action.LOAD", null, context, Audio592368_PlaylistManager.class);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, the file is
     * stale or missing, or reading throws; the cancelled and failed cases leave the status as it
     * was.
     */
    private Playlist loadPlaylist(final String file, final long maxage) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist result = null;
        try {
            final long now = System.currentTimeMillis();
            this.loader.load(this, file);
            if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                final long age = now - this.loader.timestamp;
                // A timestamp in the future (negative age) also counts as stale. Example: with a
                // maxage of one day, a 25-hour-old file is STALE.
                if (maxage > 0L && (age < 0L || age > maxage)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService gets the playlist before onHandleIntent stores it and sends
                // PLAYLIST_LOADED.
                result = new Playlist(this.loader, this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it is caught first to be reported apart
            // as NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status rather than a service field, so any component can check progress;
     * UNKNOWN when nothing is stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.Minevia.music.Audio592368.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.Minevia.music.Audio592368.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio592368_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file and broadcasts PLAYLIST_SAVED; a null playlist, a
     * null or empty name, or a write error all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                final Playlist.PlaylistLoader loader = this.loader;
                // RUNNING while writing; onDestroy leaves the loader alone because the status is
                // SAVING.
                loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(file, Context.MODE_PRIVATE)));
                    loader.write(dos);
                    loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
                } catch (IOException exc) {
                    // Marked FAILED and rethrown so the outer catch falls through to the
                    // ERROR_SAVING tail.
                    loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                    throw exc;
                } finally {
                    // Flushing sits inside try so close runs even if flushing throws; that
                    // exception then reaches the outer catch.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", file);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(file, null);
    }

    /**
     * Updates both the field and SharedPreferences; commit writes synchronously, so the status is
     * stored before any broadcast that follows. Callers set the status before broadcastError,
     * which reads it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("com.Minevia.music.Audio592368.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.STATUS", this.status.name());
        // Extras are added only when given: load errors carry the filename, expand errors the
        // playlist id.
        if (filename != null) {
            intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Minevia.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio592368_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before the first intent is
        // handled, which onCreate running first ensures.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy a pending or running load or expansion is cancelled, but the loader is left
        // alone while a save is under way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Minevia.music.Audio592368.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra("com.Minevia.music.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent passes 0 to disable it.
                final long maxage = intent.getLongExtra("com.Minevia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // The labelled block breaks out only for a non-empty filename; a null or empty one
                // reports ERROR_LOADING and ends the request.
                validFile:
                {
                    if (file != null) {
                        if (!"".equals(file)) {
                            break validFile;
                        }
                    }
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file, null);
                    return;
                }
                final Playlist result = this.loadPlaylist(file, maxage);
                // Cancellation is checked after loading and overrides any result, which is then
                // neither stored nor announced as loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(file, null);
                    return;
                }
                if (result != null) {
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        Audio592368_PlaylistManager.currentPlaylist = result;
                        broadcast.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", file);
                        broadcast.putExtra("com.Minevia.music.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here is the one loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why loading did not succeed.
                    broadcast.putExtra("com.Minevia.music.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", file);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.Minevia.music.Audio592368.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; without one the request ends as
                // ERROR_EXPANDING with no playlist id.
                final Playlist base = Audio592368_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;

                if (base != null) {
                    playlistId = base.id;
                    final int filesResId = intent.getIntExtra("com.Minevia.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.Minevia.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.Minevia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.Minevia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.Minevia.music.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null name passes this test and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.Minevia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, base.id);
                    } else if (base != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes the base id and title, and the lines below copy
                            // artist, album, image and genre, so the expanded playlist keeps the
                            // base's identity and metadata.
                            this.expander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(typesResId);
                                this.expander.artist = base.artist;
                                this.expander.album = base.album;
                                this.expander.imageUrl = base.imageUrl;
                                this.expander.genre = base.genre;
                                // The four string arrays are passed as files, titles, descriptions
                                // and track types, in that order.
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrived during expansion wins over any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        // Order on success: status, service notice, stored playlist and broadcast,
                        // then the optional save, which moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The service is given the expanded playlist, as currentPlaylist is.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            Audio592368_PlaylistManager.currentPlaylist = expanded;
                            broadcast.putExtra("com.Minevia.music.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            this.savePlaylist(expanded, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            } else {
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                if ("com.Minevia.music.Audio592368.PlaylistManager.action.SAVE".equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra("com.Minevia.music.PlaylistManager.extra.FILENAME");
                    this.savePlaylist(Audio592368_PlaylistManager.currentPlaylist, filename);
                } else if ("com.Minevia.music.Audio592368.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here so it takes effect while a request is still being processed
        if (intent != null && "com.Minevia.music.Audio592368.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread as the intent arrives, so a request already on the worker
            // sees the flag and the cancelled loader or expander; the CANCEL intent itself is
            // still queued by super and does nothing when handled.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
