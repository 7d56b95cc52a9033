/*
 * Runs track playback as a service. onStartCommand turns intents into play, pause, stop, next and
 * previous. play() builds a fresh MediaPlayer for each track, either opening an asset from the
 * playlist's audio folder or setting a remote URL, and then prepares it asynchronously; the player
 * callbacks start the track, advance through Playlist.next on completion, or report a failure. A
 * PLAY for a playlist the service does not hold records the wanted id and track, fires the load
 * intent and waits until onPlaylistLoaded hands the playlist in on the main thread. Every state
 * change is mirrored into the playlist's playerState and broadcast locally, and the foreground
 * notification is shown only while a track plays.
 */
package com.Minevia.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's audio folder and
 * remote URLs. Commands arrive as intents (the action constants below); the bound screen reads
 * the state through the public getters and follows the local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is both the starting state and the state left by stop(), including the stop inside
     * fail().
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Each action is this prefix plus a command word; the get...Action methods below return the
     * finished strings.
     */
    private static final String ACTION_PREFIX = "com.Minevia.music.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.Minevia.music.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.Minevia.music.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Minevia.music.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.Minevia.music.broadcast.";
    private static final String CHANNEL_ID = "com.Minevia.music.playback";
    /**
     * Every startForeground call uses this same id, so each call replaces the one playback
     * notification.
     */
    private static final int NOTIFICATION_ID = 592368;

    /** The running instance, for the static playlist hand-over; only touched on the main thread. */
    private static AudioService instance;
    /**
     * Bound to the main looper; runOnMainThread posts hand-overs from other threads through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * fail() increments this on every playback failure; nothing in this class resets it.
     */
    public int errorCount;

    private Playlist playlist;
    /**
     * The service owns this player alone; play() replaces it and releasePlayer() releases it, and
     * the callbacks ignore any other instance.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * prepared is true only from onPrepared of the current player until its release.
     * resumeRequested is set by pause() or by the bound screen, and the next play() clears it
     * whether or not it resumes.
     */
    private boolean prepared, resumeRequested;

    // a PLAY that waits for its playlist to be loaded
    private String waitingPlaylistId;
    /**
     * -1 means no track was named; play() then starts at index 0.
     */
    private int waitingTrack = -1;
    private PendingIntent waitingLoadIntent;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hand-over in onPlaylistLoaded reaches the service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Another instance may already have taken the field, so it is cleared only while it still
        // points here.
        if (instance == this) instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: a PLAY naming playlist B while A or nothing is held takes the waiting path;
            // a PLAY with no id, or with A's id, plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // not our playlist: have it loaded and play the track when it arrives
                waitingPlaylistId = id;
                waitingTrack = track;
                // With no load intent supplied this is null and sendLoadIntent does nothing, so
                // the wait lasts until another load delivers this id.
                waitingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                sendLoadIntent();
            } else {
                // A direct play drops any earlier wait, so a late load of that playlist no longer
                // takes over.
                waitingPlaylistId = null;
                play(track);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next(MANUAL) wraps at the end, so it returns -1 only for an empty playlist, which
            // then stops playback.
            if (playlist != null) playOrStop(playlist.next(Playlist.Trigger.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) playOrStop(playlist.previous());
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    // ---- playlist hand-over from the playlist manager (may be called on any thread)

    /** Gives a loaded playlist to the running service if it waits for it, and plays the wanted track. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) return;
        // Runs on the main thread, where all waiting fields and the player are touched. The track
        // is read before the wait is cleared, and setPlaylist comes before play() because play
        // reads the playlist.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(loaded)) {
                    int track = service.waitingTrack;
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(track);
                }
            }
        });
    }

    /** Gives an expanded playlist to the running service if it waits for it, as a loaded one. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // An expansion keeps its base's id, so an expanded playlist satisfies the same wait.
        onPlaylistLoaded(expanded);
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private boolean isWaitingFor(Playlist p) {
        return waitingPlaylistId != null && waitingPlaylistId.equals(p.id);
    }

    private void sendLoadIntent() {
        if (waitingLoadIntent == null) return;
        try {
            waitingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Only the intent is dropped; the waiting id stays recorded, so only a later
            // onPlaylistLoaded for that id ends the wait.
            waitingLoadIntent = null;
        }
    }

    // ---- actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // ---- playback

    private void playOrStop(int index) {
        // A negative index means the playlist ran out (next with repeat OFF) or is absent; stop()
        // then ends the service.
        if (index >= 0) {
            play(index);
        } else {
            stop();
        }
    }

    /**
     * Plays the playlist's track at index (the first one for -1). The paused current track resumes
     * at its position when a resume was requested; otherwise the track starts from the beginning.
     */
    private void play(int index) {
        // Without a playlist or tracks the call is ignored and the state stays as it was.
        if (playlist == null || playlist.size() == 0) return;
        if (index < 0) index = 0;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        // Every condition must hold. Example: pausing at 1:20 and then PLAY for the same index
        // continues at 1:20; PLAY for another index, or one that came without a pause, rebuilds
        // the player from the start.
        boolean resume = resumeRequested && state == State.Paused && player != null
                && playlist.isCurrentIndex(index) && AudioItem.matches(item, currentItem);
        // Any play call uses up the request, so a later play without a new pause starts over.
        resumeRequested = false;
        if (resume) {
            if (prepared) {
                player.start();
                setState(State.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            } else {
                // onPrepared holds the player back only while the state is Paused, so setting
                // Preparing lets it start the track once ready.
                setState(State.Preparing); // paused while preparing: onPrepared starts it
            }
            return;
        }

        // Release comes first and also clears prepared; callbacks that still arrive from the old
        // instance fail the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        // The track change and its text go out before the source is opened, so the screen knows
        // the track even when opening it fails and STOPPED and ERROR follow.
        sendBroadcast("TRACK_CHANGED", null);
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", new Intent().putExtra("com.Minevia.music.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isRemote()) {
                player.setDataSource(item.uri);
            } else {
                String folder = playlist.audioFolder;
                // Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; a null or empty
                // folder opens the uri alone.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Inside finally, so the descriptor is closed even when setDataSource throws.
                    afd.close();
                }
            }
            // The flow continues in onPrepared, or in onError when preparation fails.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any synchronous error while opening counts as a playback failure and stops the
            // service.
            fail();
        }
    }

    /** Pauses playback; a track still preparing stays paused once prepared. */
    private void pause() {
        // Only a playing or preparing player can pause; any other state ignores the call.
        if (player == null || (state != State.Playing && state != State.Preparing)) return;
        // A preparing player is not paused directly; the Paused state makes onPrepared leave it
        // unstarted.
        if (prepared) player.pause();
        // Marks the track for resume, so the next play of the same index continues instead of
        // restarting.
        resumeRequested = true;
        setState(State.Paused);
        stopForeground(true);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        resumeRequested = false;
        setState(State.Stopped);
        stopForeground(true);
        // The service then ends; releasePlayer in onDestroy does nothing more because player is
        // already null.
        stopSelf();
    }

    private void fail() {
        errorCount++;
        AudioItem item = currentItem;
        // The name is read before stop() clears currentItem: the title when it is non-empty, else
        // the uri, else empty when no track was current.
        String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        // stopped first: the screen clears its title on STOPPED, so the error must come after it
        stop();
        sendBroadcast("ERROR", new Intent().putExtra("com.Minevia.music.extra.ERROR_MESSAGE", getString(R.string.playback_error, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Drops callbacks from a player that has already been replaced or released.
        if (mp != player) return;
        prepared = true;
        // Paused while preparing: the player stays prepared but unstarted until a resuming play()
        // starts it.
        if (state == State.Paused) return;
        mp.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // next(AUTOMATIC) follows the repeat mode. With ONE_TRACK it returns the same index, and
        // because resumeRequested is false, play() rebuilds the player and replays the track from
        // zero.
        playOrStop(playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true reports the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // ---- state for the bound screen

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The playlist takes the current state at once instead of keeping its own value.
        if (playlist != null) playlist.playerState = state;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current item is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /** Whether a prepared track is loaded. */
    public boolean hasMedia() {
        // getCurrentPosition, getDuration and seekTo query the player only when this holds.
        return player != null && prepared;
    }

    /** The position in milliseconds, -1 without media. */
    public int getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 without media or when unknown (live streams). */
    public int getDuration() {
        int duration = hasMedia() ? player.getDuration() : -1;
        // Example: a reported 0 or a negative value becomes -1, and 185000 passes through.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        if (!hasMedia()) return;
        player.seekTo(millis);
        // The broadcast carries the requested time, not the position the player reports
        // afterwards.
        sendBroadcast("POSITION_CHANGED", new Intent().putExtra("com.Minevia.music.extra.SEEK_POSITION", millis));
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** "Title (Artist)" of the current item, its title alone without an artist, or the "no track" text. */
    public String getNowPlayingText() {
        if (currentItem == null) return getString(R.string.no_track);
        // Example: title "Song" with artist "Band" gives "Song (Band)"; an empty title falls back
        // to the uri.
        String text = currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
        if (currentItem.artist != null && !currentItem.artist.isEmpty()) text += " (" + currentItem.artist + ")";
        return text;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored, and getRepeatMode keeps reporting OFF.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- broadcasts and notification

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        // Receivers get the state as its enum name, so they compare it against State names.
        sendBroadcast("STATE_CHANGED", new Intent()
                .putExtra("com.Minevia.music.extra.STATE", newState.name())
                .putExtra("com.Minevia.music.extra.PLAYER_TYPE", 0));
    }

    private void sendBroadcast(String name, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + name);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Runs on every build; creating a channel again with the same id leaves the existing
            // channel in place.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Audio592368.class)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added only from API 23; older versions get FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // An ongoing notification titled with the now-playing text; tapping it opens Audio592368
        // with fromNotification set, and SINGLE_TOP reuses an instance that is already on top.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
    }
}
