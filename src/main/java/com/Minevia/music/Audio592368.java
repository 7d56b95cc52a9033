/*
 * Drives an Android screen that lists a playlist's audio tracks and controls their playback
 * through a bound AudioService, while a bound AudioCacheService tracks downloads and saved
 * positions. onCreate either asks Audio592368_PlaylistManager to load a saved playlist, for
 * expandable playlists, or builds one at once from string-array resources; the manager's results
 * come back as local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers three local receivers, and onStop saves the playlist when needed, cancels
 * CacheTask, unbinds and unregisters them. When Playlist.isSameAs matches, the activity and the
 * service share one Playlist object. Shuffle and repeat modes are kept in SharedPreferences, so
 * they survive every reload and expansion.
 */
package com.Minevia.music;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio592368 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    // Static members
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean enabledByDefault = true;

    // play and pause buttons
    private ImageButton playButton;
    /**
     * Found lazily by onCreate and updatePlayPauseButtons, which keeps exactly one of the two
     * visible when both exist.
     */
    private ImageButton pauseButton;

    // position of this activity in the activity class list

    int listClassIndex = -1;

    // for pending row long-click actions

    private int pendingPermissionType = -1, pendingPermissionTrack = -1;

    // Player Type
    private PlayerType playerType = PlayerType.STREAM;

    // play status text view
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; saved under StatusText and compared with R.string.no_track
     * to decide whether a new now-playing text may overwrite it.
     */
    private String statusText;

    /**
     * One Toast reused by showToast: each message sets its text on this instance and shows it
     * again.
     */
    private Toast toast = null;

    // indicator colors - we'll call setColorFilter to
    // make the images look grey/hidden if shuffle mode is sequential
    // and repeat mode is off, and color/visible otherwise

    private int activeColor = 0xDFFFFFFF, inactiveColor = activeColor;

    /**
     * The receivers registered in onStart hear only intents sent through LocalBroadcastManager
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set by playerConnection. bindRequested marks a bindService call whose
     * connection has not arrived yet, so onStart does not bind a second time and onStop still
     * unbinds it. cacheBound tracks cacheConnection alone.
     */
    private boolean serviceBound = false, bindRequested = false, cacheBound;
    /**
     * Set by onToolbarSwatchReady when a background colour is supplied and painted onto the music
     * controls container.
     */
    private int toolbarColor;

    // whether or not the relevant actions are present

    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    // audio library service, listeners/receivers for it

    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Each use checks for null and falls back to starting
     * AudioCacheService with an intent when there is no connection.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; null means
     * not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The playlist we'll use for the list adapter

    private Playlist playlist;

    // progress bar and time views

    private SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTime and setTotalTime, then kept.
     */
    private TextView timeCurrentView, timeTotalView;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * track-info listeners run on the UI thread.
     */
    private final Handler handler = new Handler();

    // blinker for the current time while paused

    private boolean timeBlinkVisible = false;
    /**
     * startTimeBlink and stopTimeBlink work on Blinker's handler, runnable, interval and running
     * fields. This runnable flips the current-time view between visible and invisible each time it
     * runs.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // With no time view found yet there is nothing to blink, and the visibility flag keeps
            // its value.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Refresh option for playlist and if we're loading it

    private MenuItem refreshMenuItem;
    /**
     * progressPending means refresh progress was wanted before the menu item existed.
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean progressPending, needRefreshAction;
    /**
     * playlistExpandable means the playlist comes from the manager and is saved in onStop.
     * autoPlayPending asks refreshList or the service connection to start track 0 when no specific
     * track was requested.
     */
    private boolean playlistExpandable, autoPlayPending;

    /**
     * volatile, so a value written on another thread is seen by isNewStreamUri. It is also saved in
     * the instance state under "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheInterface pendingCacheRequest;

    // Are we currently showing track info?
    // Information for recreating dialogs

    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for dialog 2, filled by showTrackInfo or by the remote-info listener and persisted
     * across recreation. A null or empty field hides its heading, line and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingTrackItem is the item whose info is being fetched; when saved under GettingTrackInfo,
     * onCreate treats info as showing. trackInfoTask is the running fetch, cancelled from the
     * progress dialog or in onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    // display rotation

    private int displayRotation = -1;

    // Track to auto-play

    private int autoPlayTrack = -1;

    // The view we'll use for track information

    private View trackInfoView;

    // The current recycler view for the list
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved as listIndex by savePlaylistState and scrolled
     * back to by refreshList.
     */
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance; // recreating activity due to configuration change?

    /**
     * Started after every cache connection and cancelled in onStop.
     */
    private CacheTask cacheTask;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each bind of AudioService. It takes the instance from the binder's reference,
        // refreshes the controls, then reconciles playlists: an empty service playlist receives
        // ours, and a matching one replaces ours so both sides share one object. Pending auto-play
        // runs last, once the service holds a playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioService, cast the IBinder
            // and get the AudioService instance

            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            // Must be true before playTrack runs below, or playTrack would call bindService again.
            serviceBound = true;
            refreshPlaybackUi();

            // If we're playing, make the time area blink
            // if the player is paused.

            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // If a playlist has already been loaded, hand it to the service,
            // or take over the service's playlist if it is the same one.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Missing or empty service playlist: ours becomes the service's, with its error
                // count set to 0 and any resume request cleared.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumeRequested(false);

                    // update playlist adapter

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If we're supposed to play a particular track
                // on startup, do that

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // but always apply the mode settings

            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file, queues a merge of this activity's own
        // cache file, then starts CacheTask to bring the rows' cache states up to date.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder
            // and get the AudioCacheService instance

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // make the service use the shared cache file, saving the one it used before

            AudioCacheService cacheService = audioCacheService;
            final String sharedCacheFileName = "audio_cache.dat";

            if (sharedCacheFileName.length() > 0) {
                // The shared file replaces whatever the service had open. With a store open under
                // another name, that store is saved first. With an empty name the file
                // is opened directly. With no store at all it is simply opened.
                if (cacheService.cacheMap != null) {
                    if (!sharedCacheFileName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(sharedCacheFileName, true);
                        } else {
                            // Saved first, so the previous file's entries are written out before
                            // the service switches files.
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.setCurrentFile(sharedCacheFileName, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(sharedCacheFileName, false);
                }
            }

            // Also see if there is a cache file of this activity to be merged

            final String pendingCacheMergeFileName = "Audio592368_cache.dat";
            // A per-activity cache file that exists and is not the open one is handed to
            // AudioCacheLoader with the MERGE_AND_DELETE extra set.
            AudioCacheService mergeService = audioCacheService;

            if (pendingCacheMergeFileName.length() > 0) {
                if (!AudioCacheService.isNotFound(mergeService, pendingCacheMergeFileName)) {
                    if (!pendingCacheMergeFileName.equals(mergeService.currentFile)) {
                        Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                        intent.putExtra("com.Minevia.music.extra.FILENAME", pendingCacheMergeFileName);
                        intent.putExtra("com.Minevia.music.extra.MERGE_AND_DELETE", true);
                        mergeService.startService(intent);
                    }
                }
            }

            // Bring the rows' cache states up to date with the files and the player.
            cacheTask = new CacheTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Polls the service once a second while it plays. It copies the position in milliseconds to
     * the seek bar and the current-time text, and reposts itself only while isPlaying is true, so
     * pausing ends the loop. refreshPlaybackUi, also run for the Playing broadcast, starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Make sure the service is still running...

            if (audioService == null) return;

            if (seekBar != null) {
                int nPos = audioService.getCurrentPosition();
                // -1 means no position. The bar is given -1, which ProgressBar clamps to its
                // minimum of 0, and the text reads 0:00.
                if (nPos != -1) {
                    seekBar.setProgress(nPos);
                    setCurrentTime(TimeFormatter.formatMillis(nPos));
                } else {
                    seekBar.setProgress(nPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gets the share text describing the given item.
     */

    private String getNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote
        // items, then wraps it in R.string.listening_to. Example: title Song, artist Band, no
        // album, year 1999 gives "Song (Band, 1999)". With no title the bare uri is used; with
        // neither, the format receives an empty string.
        String text = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                // append artist, album and year to trackTitle if present

                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += item.artist;

                        if (hasAlbum) {
                            trackTitle += ", " + item.album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += item.album;

                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else if (hasYear) {
                        trackTitle += item.year;
                    }

                    trackTitle += ")";
                }

                // For remote items we also append the URI

                if (item.isRemote()) {
                    // trackTitle is non-empty in this branch because it started with the title, so
                    // a space always separates it from the uri.
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                text = trackTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static String getEventName() {
        return (("Audio").toLowerCase()) + "_event";
    }

    /**
     * Ignores null or empty messages. The first call creates a short Toast, and later calls reuse
     * it with new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending sound request, then asks for confirmation before opening the system
     * screen for this package's write-settings access. Request code 50 is what onActivityResult
     * checks before resuming with setAsSound. The negative button, which shares the OK listener,
     * or a cancel clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Minevia.music"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour, ALL_TRACKS shows
     * the same icon in the active colour, and ONE_TRACK shows the repeat-one icon in the active
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to our playlist when present, recolours the indicator,
     * and stores the enum name under REPEAT_MODE for getRepeatModePref; commit writes
     * synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // always remember the mode

        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // always change the indicators

        updateRepeatIndicator(repeatMode);

        // always save as a preference (otherwise it will get set
        // back from the playlist when we load/expand)

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // if a message was supplied, display it

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets or clears the shuffle mode of the playlist - if mode is
     * SHUFFLE, the playlist is shuffled too (otherwise we do nothing
     * to the playlist).
     *
     * @param shuffleMode the mode to set
     * @param message any message to display on-screen - empty or null means no message
     */

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Our playlist gets the mode and a fresh shuffle first, so its shuffleOrder can be copied
        // to the service's playlist below.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // give the service playlist the same shuffle order as ours if the sizes match,
        // otherwise shuffle it on its own

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Our order is copied when it exists and the service list is missing, empty or the
                // same size. Example: our order has 8 entries and the service has 8 items, so it
                // is copied; with 9 items the service shuffles on its own. With no playlist of
                // ours, the service shuffles itself.
                if (playlist == null || playlist.shuffleOrder == null || (servicePlaylist.items != null && servicePlaylist.items.size() != 0 && playlist.shuffleOrder.size() != servicePlaylist.items.size())) {
                    servicePlaylist.shuffle();
                } else {
                    // copy our shuffle order

                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // always save as a preference (otherwise it will get set
        // back from the playlist when we load/expand)

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // if a message was supplied, display it

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Play a specific track in the current playlist.
     */

    private void playTrack(int nTrack) {
        // The index is set first, so the playlist handed to the service already points at nTrack.
        if (playlist != null) {
            playlist.setCurrentIndex(nTrack);
        }

        // When the adapter has no item for nTrack, or no service is connected, nothing is started.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem listItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(nTrack) : null) : null;

        if (listItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeRequested(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio592368.this, audioService.getClass());
            intent.putExtra("com.Minevia.music.extra.TRACK_INDEX", nTrack);
            startService(intent);

            // Clearing the reference makes refreshPlaybackUi write the service's now-playing text,
            // since it does so only when trackTitleView is null, statusText is null or the status
            // is "no track".
            trackTitleView = null;

            // Not bound yet: bind with the same play intent, and onServiceConnected refreshes the
            // controls when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the list adapter for the current playlist, restores the list position
     * and starts any pending auto-play.
     */

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private store where savePlaylistState wrote listIndex,
        // separate from the getPrefs file that holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a connected service; otherwise the pending values
        // stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist. A playing service, or one paused on this playlist, is
                // left alone, and autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index in the activity-private preferences. Nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        int firstVisibleItemIndex;

        if (layoutManager != null) {
            firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION when no row is fully visible, as in an empty list; it is stored as 0.
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the service is currently using the current playlist
     */
    private boolean isServicePlayingPlaylist() {
        // Sameness comes from Playlist.isSameAs rather than identity, and says nothing about
        // whether audio is sounding.
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * @return preferences for activities of this class
     */

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE under a fixed name; getPreferences, used for the
        // list position, is keyed by the activity class instead.
        return getSharedPreferences("com.Minevia.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return the repeat mode from app preferences
     */

    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getPrefs();

        // A missing key yields OFF; the playlist and service fallbacks below run only when
        // getPrefs returns null. A stored string that names no RepeatMode constant makes valueOf
        // throw IllegalArgumentException.
        Playlist.RepeatMode modePref = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (modePref == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            }

            modePref = Playlist.RepeatMode.OFF;
        }

        return modePref;
    }

    /**
     * @return the shuffle mode from app preferences
     */

    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences prefs = getPrefs();

        // Same scheme as getRepeatModePref, using the key PLAYLIST_MODE and SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode modePref = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (modePref == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }

            modePref = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return modePref;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before onCreateOptionsMenu has
     * found the item, progressPending stays true and onCreateOptionsMenu calls this again; the
     * flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        progressPending = true;

        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the pending flag in every case, so
     * a later menu creation shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Updates the UI to reflect changes in the service playback state.
     */

    private void refreshPlaybackUi() {
        boolean servicePlaying = false;
        // Looked up on every call because onStop drops the reference; without a seek bar there are
        // no controls to update.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) return; // no controls...

        if (audioService != null) {
            servicePlaying = isServicePlayingPlaylist();
        }

        // The service is not on this playlist: the controls go to their idle values, any blink
        // stops and the list is redrawn against the new state.
        if (!servicePlaying) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Without media the bar goes to 0 and its maximum is left as it was.
        if (audioService.hasMedia()) {
            seekBar.setMax(audioService.getDuration());

            // only set the track name if we don't already have something meaningful

            if (trackTitleView == null || statusText == null
                    || statusText.equals( getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            // A duration of -1 is shown as 0:00.
            setTotalTime(duration != -1 ? TimeFormatter.formatMillis(duration) : "0:00");

            // Starts the once-a-second progressUpdater loop, which stops reposting when playback
            // stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // listen for seekbar changes so we can update the track position

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            // A drag seeks the service to the new millisecond position on every change, not only
            // on release, and only while it plays this playlist; the time text follows the thumb
            // in any case.
            @Override
            public void onProgressChanged(SeekBar bar, int position, boolean fromTouch) {
                // if fromTouch is false, it's just the track updater calling this

                if (fromTouch && audioService != null) {
                    if (isServicePlayingPlaylist()) {
                        audioService.seekTo(position);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        });

        // Play and pause visibility follows isPlaying, further limited to this playlist inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Colours the music controls to match the toolbar.
     */

    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int textColour) {
        // -1 means no background swatch; the text colour is still applied below.
        if (backgroundColour != -1) {
            // set background colour of music controls container
            toolbarColor = backgroundColour;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColour);
    }

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up to create views, bind data to lists,
     * and so on. This method is passed a Bundle object containing the
     * previous state of the activity, if there was one.<br>
     * <br>
     * Always followed by onStart().
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592368_activity_title);

        // inflate the music controls in the ViewStub

        ViewStub controls = findViewById(R.id.music_controls);

        // The stub is replaced by R.layout.music_controls. NO_ID leaves the inflated root with
        // whatever id its own layout gives it.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            View controlsView = controls.inflate();

            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Get control button references and set their
        // OnClickListeners

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relaying itself out on updates.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // find the index of this activity in the activity class list

        if (listClassIndex == -1) {
            String myClass = getClass().getName();
            int thisIndex = -1;
            String classPrefix = getPackageName() + ".";
            String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);

            for (int index = 0, count = parentClasses.length; index < count; ++index) {
                if (myClass.equals(classPrefix + parentClasses[index])) {
                    thisIndex = index;
                    break;
                }
            }

            listClassIndex = thisIndex;
        }

        // See if we need to restore the state from a previous time...

        boolean showingInfo;

        // Restores the dialog and refresh state written by onSaveInstanceState. A saved
        // pendingTrackItem means a fetch was interrupted, so showingInfo is forced true, which
        // sets the playlist max age below to 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status line back at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // AutoPlayTrack picks a track to start once the service connects; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // The default is to not auto-play

        autoPlayPending = false;

        // Either load the playlist, or build it from the local resources

        if (Audio592368_PlaylistManager.isLoadingOrExpanding(this)) {
            // A manager load or expansion is already running, so nothing new is started and its
            // result arrives through PlaylistManagerReceiver. Only a fresh start recomputes the
            // flags; after recreation the saved ones stand. Refresh progress is shown while
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio592368_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded by the manager from the saved JSON file. Others are
            // built here from the Audio592368_track_* string arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                // A fresh copy is required only when the saved one is older than one day. While
                // track info is on screen the interval is 0.
                needRefreshAction = true;

                // load from the saved file; only require an update if it's a day old,
                // unless track info is being shown

                long updateInterval = (showingTrackInfo || showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(updateInterval);
            } else {
                // Modes come from preferences, so a rebuilt playlist keeps the user's shuffle and
                // repeat choice. ownerClass is one of the fields applyPlaylist compares.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio592368/playlist_1031947_872899_592368";
                expander.source = Playlist.PlaylistExpander.ExpanderState.LOCAL;

                // define items based on local resources

                Resources r = getResources();
                String[] playlistFiles = r.getStringArray(R.array.Audio592368_track_files);
                String[] playlistTitles = r.getStringArray(R.array.Audio592368_track_titles);
                String[] playlistDescriptions = r.getStringArray(R.array.Audio592368_track_descriptions);
                String[] playlistTypes = r.getStringArray(R.array.Audio592368_track_types);

                expander.setTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.ownerClass = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display rotationDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (rotationDisplay != null) {
            displayRotation = rotationDisplay.getRotation();
        }

        // Apply any toolbar tint by default

        applyThemeColors(-1);
    }

    /**
     * Called when the activity has detected the user's press of the back
     * key.
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationHelper with the "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate used.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the user first requests it to create the options menu.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenu = menu.findItem(R.id.share);

        // When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is set. Its reference is stored so
        // showRefreshProgress can expand it, and a progress request made before the menu existed
        // is honoured now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called whenever we need to create a dialog to be shown
     * to the user: 2 is the track info dialog, 3 the progress
     * dialog shown while getting the track info.
     */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Inflate the dialog UI and put it in play

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its views.
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                infoBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = infoBuilder.setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // treated as showing after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item.
                        // removeDialog drops the managed dialog, so the next showDialog(3) builds
                        // a new one and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts getting the track info
     * when the progress dialog is shown.
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: each field shows its heading, divider line and text when non-empty and hides
        // all three with GONE otherwise. A missing title shows R.string.track_has_no_title
        // instead.
        if (id == 2) {
            // fill in the actual data...

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the description has been laid out

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // ScrollView clamps scrollTo to the content height, so scrolling
                            // earlier could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams use
            // ShoutcastMetadataTask, assets use AssetTrackInfoTask on an asset file descriptor,
            // and other items use RemoteTrackInfoTask on the uri; each path ends by removing
            // dialog 3 and showing dialog 2.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream URI that failed before (lastBadStreamUri) is not queried again; the
                    // basic info is shown at once.
                    if (isNewStreamUri(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        trackInfoTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void trackInfoReceived(String linkUrl, ShoutcastMetadata trackInfo) {
                                // showTrackInfo clears the fetch state and posts its work to the
                                // main thread, so it does not matter which thread calls this
                                // listener.
                                showTrackInfo(trackItem, trackInfo);
                            }
                        });

                        ((ShoutcastMetadataTask) trackInfoTask).execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                } else {
                    // Kept set during the fetch, so onSaveInstanceState can store it if the
                    // activity is recreated meanwhile.
                    pendingTrackItem = trackItem;

                    // Choose trackInfoTask task based on file type
                    RemoteTrackInfoTask.Listener taskCompleteListener = new RemoteTrackInfoTask.Listener() {
                        @Override
                        public void trackInfoReceived(String linkUrl, final AudioTrackInfo trackInfo) {
                            // Cleared before posting, so a state save in between does not record a
                            // fetch that has already finished.
                            pendingTrackItem = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        // Without metadata the playlist's own title is used, and
                                        // artist, album and year are left blank, which hides them
                                        // in dialog 2.
                                        if (trackInfo != null) {
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                        } else {
                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }

                                        // Non-stream items carry no Shoutcast text; the
                                        // description comes from the playlist item in both cases.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened with openFd, which takes a path inside the app's
                    // assets.
                    if (trackItem.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(taskCompleteListener);

                        try {
                            String urlToLoad = trackItem.uri;
                            String audioFolder = playlist.audioFolder;

                            // Example: audioFolder "music" and uri "song.mp3" open
                            // "music/song.mp3"; a null or empty folder uses the uri alone.
                            if (audioFolder != null && (!"".equals(audioFolder))) {
                                urlToLoad = audioFolder + "/" + urlToLoad;
                            }

                            ((AssetTrackInfoTask) trackInfoTask).execute(getAssets().openFd(urlToLoad));
                        } catch (IOException e) {
                            // An IOException from openFd, such as for a missing asset, ends the
                            // fetch and shows the basic info with empty Shoutcast data.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                                    }
                                });
                            }

                            // Leaves onPrepareDialog; the posted runnable closes dialog 3 and
                            // opens dialog 2.
                            return;
                        }
                    } else {
                        trackInfoTask = new RemoteTrackInfoTask(taskCompleteListener);

                        ((RemoteTrackInfoTask) trackInfoTask).execute(trackItem.uri);
                    }
                }
            } else {
                // No item to fetch: dialog 3 is removed by a posted runnable, which runs after
                // this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * If the given stream URI is different to the last one that was
     * considered "bad", returns true; otherwise returns false.
     */

    private boolean isNewStreamUri(String uri) {
        // A null uri counts as not new, so no metadata fetch starts for it.
        return uri != null && (!uri.equals(lastBadStreamUri));
    }

    /**
     * The steps of the inline track info listeners, for the TrackInfo* classes.
     */
    void finishTrackInfoRequest() {
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    void refreshControls() {
        refreshPlaybackUi();
    }

    void onTrackInfoLoaded(AudioItem item, ShoutcastMetadata info) {
        showTrackInfo(item, info);
    }

    /**
     * Clears the fetch state at once, then on the main thread closes dialog 3, fills the trackInfo
     * fields and shows dialog 2. ShoutcastMetadata.empty() is compared by reference to detect a
     * result without data.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String newline = System.getProperty("line.separator");

                    removeDialog(3);

                    if (result != null && (!(result == ShoutcastMetadata.empty()))) {
                        // we actually got some usable metadata here
                        String shoutcastInfo;

                        // Example: item title Radio and song title Tune give "Radio", an empty
                        // line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from status, where any non-zero value
                        // counts as online, then current and unique listeners, peak, maximum, and
                        // finally bitrate with no trailing separator.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        // no shoutcast data
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // and the other fields are empty
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    // A stream that gave no metadata is recorded, so it is not queried again.
                    if (result == null || result == ShoutcastMetadata.empty()) {
                        lastBadStreamUri = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the service reference dropped; onStop has already
        // released the bindings and receivers by the time an activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        // call superclass to complete the process
        super.onDestroy();
    }

    /**
     * Invoked when the current activity gets pushed into the background.
     * Saves the list position and playlist state.
     */

    @Override
    protected void onPause() {
        // Saves the list position and playlist state on every pause, so the next refreshList can
        // scroll back to the saved row.
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is no longer visible: saves the playlist if
     * needed, unbinds from the service and unregisters the receivers.
     */

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, except while the manager is already saving or
        // expanding.
        if (playlistExpandable && (!Audio592368_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The running cache check is abandoned; the next cache connection starts a new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still on its way is dropped too, and bindRequested is reset, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and set to null so the next onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // drop the view references

        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears progressPending.
        hideRefreshProgress();
    }

    /**
     * Called when one of the music control buttons is clicked.
     */

    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
            case R.id.play:
                // Play hands our playlist to the service and asks it to start at our current
                // index, or at 0 with no playlist, with PLAYER_TYPE 0 as in onStart.
                if (audioService != null) {
                    // explicit start button pressed: go!
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Minevia.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Minevia.music.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // While the service plays this playlist, next and previous are sent to it; otherwise
            // our playlist is stepped with next or previous and the list redrawn, with nothing
            // sent to the service.
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:
                // Toggles from the stored preference rather than the playlist, so the button and
                // the options menu agree.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatModePref();

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, stores the
                // result and shows a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Builds the context menu for a long-pressed item in the list.
     */

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids the action, and onContextItemSelected
        // switches on the group. A position outside the playlist gets no menu items at all.
        if (playlist == null || (!playlist.isValidIndex(position))) {
            return;
        }

        AudioItem listItem = playlist.getItem(position);

        if (listItem != null) {
            menu.setHeaderTitle(listItem.title);

            // Group 6, track info, is offered for every real item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            // Groups 11 to 19 are the download and playback actions, each added only where
            // onContextItemSelected can act on it.
            boolean cached = audioCacheService != null && audioCacheService.isCached(listItem.uri);

            // Download actions need a downloadable item that is not a live stream and not already
            // cached.
            if (listItem.isDownloadable() && (!listItem.type.isLiveStream()) && !cached) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }

            CacheItem.Status cacheStatus = audioCacheService != null ? audioCacheService.getItem(listItem.uri).status : null;

            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }

            // Play is offered for every real item; pause, stop and play-from-start only for the
            // row the service is on in this playlist.
            menu.add(14, position, 0, R.string.audio_context_menu_play);

            if (isServicePlayingPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }

            if (cached) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Groups 1 to 4 follow the enabled flags and are added even when the item was null, under
        // the generic header; the ringtone also needs telephony according to hasPhone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Has the device got telephony, so we can set a ringtone?
     */

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
        // ringtones out.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Whether this app may change the system settings. */

    private boolean canWriteSettings() {
        // Before Android M write-settings access needs no special grant, so the answer is true
        // there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Process the result from a previous startActivityForResult handler.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the code used by requestWriteSettingsPermission. The result code is not consulted;
        // canWriteSettings decides whether to resume.
        if (requestCode == 50) {
            // we asked for WRITE_SETTINGS permission; if it's now allowed,
            // go ahead with the original operation...

            if (canWriteSettings()) {
                // setAsSound clears the pending fields itself once it has dispatched the sound.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setAsSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Called when an item of the track context menu is selected.
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu. An id of -1 or an
        // unknown group falls back to super.
        int index = item.getItemId();

        if (index != -1) {
            AudioItem listItem;
            Intent shareIntent;

            switch (item.getGroupId()) {
                case 1:
                    // Groups 1, 2 and 3 set the ringtone, notification sound and alarm sound.
                    // Without write-settings access, the request is parked and the user is asked
                    // first.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    return true;

                case 4:
                    if (shareEnabled) {
                        shareIntent = null;

                        if (playlist != null) {
                            listItem = playlist.getItem(index);

                            if (listItem != null) {
                                String trackTitle = getNowPlayingText(listItem);

                                // An empty share text falls back to listening_to with this
                                // screen's title from ActivityList.
                                if (trackTitle.length() == 0) {
                                    String classTitle = ActivityList.getTitle(this, listClassIndex);
                                    trackTitle = getString(R.string.listening_to, classTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;

                case 6:
                    if (playlist != null) {
                        listItem = playlist.getItem(index);

                        if (listItem != null) {
                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the fetch for this item.
                            pendingTrackItem = listItem;
                            showDialog(3);
                        }
                    }

                    return true;

                case 11:
                    // check it's a downloadable item

                    if (playlist != null) {
                        listItem = playlist.getItem(index);

                        if (listItem != null && listItem.isDownloadable() && (!listItem.type.isLiveStream())) {
                            Intent playIntent;

                            // Group 11 downloads the file and then plays it: autoPlayIntent, a
                            // PendingIntent to AudioService carrying track index, player type,
                            // playlist id, manager prefix, title and a PendingIntent that loads
                            // the saved playlist JSON, is handed over with the download request.
                            int requestCode = RequestCodeGenerator.next();
                            String trackTitle;

                            trackTitle = listItem.title;
                            playIntent = new Intent("com.Minevia.music.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.Minevia.music.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.Minevia.music.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                playIntent.putExtra("com.Minevia.music.extra.PLAYLIST_ID", playlist.id);

                            String managerPrefix = Audio592368_PlaylistManager.getActionPrefix();

                            playIntent.putExtra("com.Minevia.music.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            if (trackTitle != null && (!trackTitle.isEmpty()))
                                playIntent.putExtra("com.Minevia.music.extra.TITLE", trackTitle);

                            Intent loadIntent = Audio592368_PlaylistManager.createLoadIntent(this, "Audio592368_playlist.json");
                            // Each PendingIntent gets its own code from RequestCodeGenerator. With
                            // flags 0, getService returns an existing PendingIntent that matches
                            // on code and intent, keeping its old extras.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.Minevia.music.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // we need to queue up the file and also auto-start the playlist (and load it)

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // if the audio cache service is connected, we need it to handle "autoplay"

                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(listItem.uri, false, true, autoPlayIntent);
                                } else {
                                    // otherwise we start the cache service with a download request
                                    Intent cacheIntent = new Intent("com.Minevia.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.Minevia.music.extra.FROM_URI", listItem.uri);
                                    cacheIntent.putExtra("com.Minevia.music.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.Minevia.music.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                // break rather than return, so control continues after the switch
                                // and ends with true.
                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    return true;

                case 12:
                    // check it's a downloadable item

                    if (playlist != null) {
                        listItem = playlist.getItem(index);

                        if (listItem != null && listItem.isDownloadable() && (!listItem.type.isLiveStream())) {
                            // hand it off to the AudioCacheService

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(listItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.Minevia.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Minevia.music.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.Minevia.music.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    return true;

                case 13:
                    // cancel the download of the item if it is queued or downloading

                    if (playlist != null && audioCacheService != null) {
                        listItem = playlist.getItem(index);

                        if (listItem != null) {
                            AudioCacheService cacheService = audioCacheService;
                            String itemUri = listItem.uri;

                            // The cancel goes to FileDownloader with the uri, the current time and
                            // the cache file name, and is sent only while the entry is still
                            // QUEUED or DOWNLOADING.
                            if (cacheService.cacheMap != null && itemUri != null && itemUri.length() > 0) {
                                CacheItem.Status cacheState = cacheService.cacheMap.getItem(itemUri).status;

                                if (cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.Minevia.music.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.Minevia.music.extra.FROM_URI", itemUri);
                                    cancelIntent.putExtra("com.Minevia.music.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.Minevia.music.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }

                    return true;

                // Groups 14 and 15 both play the row; break leads to the code after the switch,
                // which returns true.
                case 14:
                case 15:
                    playTrack(index);
                    break;

                case 16:
                    // pause if the selected item is the current one
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;

                case 17:
                    // stop if the selected item is the current one
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    return true;

                case 18:
                    // reset the playback position of the item

                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setResumeRequested(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(index), 0);
                            }

                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(index), 0);

                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;

                case 19:
                    // Group 19 deletes the downloaded copy, directly through the bound cache
                    // service or with a DELETE intent when it is not bound.
                    if (playlist != null) {
                        listItem = playlist.getItem(index);

                        if (listItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(listItem.uri);
                            } else {
                                Intent intent = new Intent("com.Minevia.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Minevia.music.extra.FROM_URI", listItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            getEventName();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /** Shows a confirmation dialog with the given message; the same listener
     * handles the OK and Cancel buttons.
     * */

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage( message ).setPositiveButton(android.R.string.ok, onOk);

        // Back or a touch outside bypasses onOk and reaches onCancel, so callers clear their
        // pending state in both listeners.
        builder.setNegativeButton(android.R.string.cancel, onOk);

        builder.setOnCancelListener( onCancel ).create().show();
    }

    /**
     * Called when an options item has been selected by the user.
     * The return value is true if we did something about this
     * particular case, otherwise the parent class handles it.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding, since expansion replaces the playlist
            // and refreshList scrolls back to listIndex.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat items count as handled only with a playlist loaded; otherwise super receives
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String msgText = "";

                // if we're playing, use the service's now playing info, otherwise use the current item

                if (audioService != null && audioService.hasMedia()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The service's text is used unless it is empty or the "no track" string; a
                    // remote current item adds its uri after a space.
                    if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                        msgText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msgText.length() > 0) {
                            msgText += " " + currentItem.uri;
                        } else {
                            msgText = currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msgText = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with this screen's title from
                // ActivityList.
                if (msgText.length() == 0) {
                    String classTitle = ActivityList.getTitle(this, listClassIndex);
                    msgText = getString(R.string.listening_to, classTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items report false after changing the mode, so super also receives
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            // default - the parent is going to deal with it.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the options menu is about to show; checks the
     * current shuffle and repeat modes.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens; a
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
        Playlist.ShuffleMode shuffleMode;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu child = menuItem.getSubMenu();

            if (child != null) {
                shuffleMode = getShuffleModePref();
                menuItem = child.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu child = menuItem.getSubMenu();

            if (child != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = child.findItem(repeatItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the current activity is being restarted after
     * having been stopped.<br>
     * <br>
     * Always followed by onStart().
     */

    @Override
    protected void onRestart() {
        // Only expandable playlists react. A manager status of EXPANDED starts a new expansion,
        // SAVED a load with a one-day max age, and any other status leaves the playlist as it is;
        // AdHelper is told of the restart in the same case.
        super.onRestart();

        // expandable playlist? re-expand or reload it depending on the manager's state

        if (playlistExpandable) {
            AdHelper.notifyRestart();
            PlaylistStatus state = Audio592368_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /** Override so we can record if the activity is being retained on configuration changes.
     */

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh action state and the
     * current status text.
     */

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Dialogs shown with showDialog are restored by the platform, and their onCreateDialog and
        // onPrepareDialog read these fields, so a fetch in progress and the info text survive
        // recreation.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position for track info if needed

        if (showingTrackInfo && trackInfoView != null) {
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (infoScrollView != null) {
                // The scroll position is read only while the info view exists; otherwise the key
                // is left out and onCreate reads 0.
                trackInfoScrollY = infoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible: binds to the audio
     * service and registers the broadcast receivers.
     */

    @Override
    protected void onStart() {
        super.onStart();

        // (re)validate the player type

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending; serviceBound is set
        // later by onServiceConnected.
        if (!serviceBound && (!bindRequested)) {
            bindRequested = true;

            Intent intent = new Intent("com.Minevia.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Minevia.music.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache binding has no pending flag and relies on cacheBound alone.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Minevia.music.broadcast.STATE_CHANGED");
            filter.addAction("com.Minevia.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Minevia.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.Minevia.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.Minevia.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Outcome broadcasts from SetRingtoneService, which setRingtone starts.
            IntentFilter filter = new IntentFilter("com.Minevia.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Minevia.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Broadcasts of this activity's playlist manager: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Minevia.music.Audio592368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with what audioService holds now; onServiceConnected
        // refreshes them again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Minevia.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Minevia.music.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces ours with the
     * stored modes reapplied, a failed load falls back to expansion, and a finished or failed
     * expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded - take it and push it into the list control,
                // keeping the repeat and shuffle modes chosen in the UI

                boolean sendToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Read from preferences before the swap, so the modes stored in the manager's copy
                // cannot override the user's choice.
                Playlist.RepeatMode localRepeat = getRepeatModePref();
                Playlist.ShuffleMode localShuffle = getShuffleModePref();

                Playlist loaded = Audio592368_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // apply local shuffle and repeat mode to the loaded playlist

                    playlist.repeatMode = localRepeat;
                    playlist.shuffleMode = localShuffle;

                    // applyPlaylist may move the current index to the service's track and copy its
                    // player state before refreshList redraws the rows.
                    applyPlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleModePref() );
                    updateRepeatIndicator( getRepeatModePref() );

                    // The loaded playlist is written back with the reapplied modes.
                    savePlaylist();

                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    // If we're playing, make the time area blink
                    // if the player is paused.

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }

                return;
            } else if ("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded - expand it from the resources instead

                expandPlaylist();

                return;
            } else if ("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save and the blink check; expandPlaylist
                // already asked the manager to save after expanding.
                boolean sendToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode localRepeat = getRepeatModePref();
                Playlist.ShuffleMode localShuffle = getShuffleModePref();

                Playlist loaded = Audio592368_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // apply local shuffle and repeat mode to the expanded playlist

                    playlist.repeatMode = localRepeat;
                    playlist.shuffleMode = localShuffle;

                    applyPlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleModePref() );
                    updateRepeatIndicator( getRepeatModePref() );

                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Progress ends whether or not a playlist came back.
                hideRefreshProgress();

                return;
            } else if ("com.Minevia.music.Audio592368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.Minevia.music.Audio592368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has a visible effect, ending the refresh progress.
                String playerStatus = intent.getStringExtra("com.Minevia.music.PlaylistManager.extra.STATUS");

                if (playerStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playerStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;

                        default:
                            return;
                    }
                }

                return;
            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls and ignores every one of them while the service
     * is on another playlist. Each state change also redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) return;

            if ("com.Minevia.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Minevia.music.extra.STATE");
                intent.getIntExtra("com.Minevia.music.extra.PLAYER_TYPE", 0);

                // The state extra is an AudioService.State name; a name outside the enum makes
                // valueOf throw IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and the new title, resets the bar and the
                    // time, and stops any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Paused keeps the position and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    // Playing runs refreshPlaybackUi, which restarts the once-a-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Stopped may arrive after onStop dropped the seek bar, so it is looked up
                    // again.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // clear the status unless it's the "no track" message
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.Minevia.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPos = intent.getIntExtra("com.Minevia.music.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatMillis(currentPos));
                }

                return;
            } else if ("com.Minevia.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Minevia.music.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". When the service is stopped and some other text is
                // showing, the title is blanked instead of updated.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                    // clear the text while stopped

                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);

                return;
            } else if ("com.Minevia.music.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.Minevia.music.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Minevia.music.extra.ERROR_MESSAGE");

                if (message != null) {
                    // An error message replaces the status line.
                    setTrackTitle(message);
                }

                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the given playlist to the service, keeping the current track
     * where the service is already playing the same playlist.
     */

    private void applyPlaylist( Playlist playlist )
    {
        // Acts only with a service and a playlist. Both callers pass the playlist field, so the
        // identity test below compares the service's playlist with that same object.
        if ( audioService != null && playlist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                Playlist currentPlaylist = this.playlist;
                boolean samePlaylist = true;

                // Different objects still count as the same when every listed field is equal by
                // ObjectUtils.equal, items and shuffleOrder included.
                if ( currentPlaylist != servicePlaylist )
                {
                    samePlaylist = currentPlaylist instanceof Playlist
                            && ObjectUtils.equal( servicePlaylist.path, currentPlaylist.path )
                            && ObjectUtils.equal( servicePlaylist.id, currentPlaylist.id )
                            && ObjectUtils.equal( servicePlaylist.ownerClass, currentPlaylist.ownerClass )
                            && ObjectUtils.equal( servicePlaylist.audioFolder, currentPlaylist.audioFolder )
                            && ObjectUtils.equal( servicePlaylist.shuffleMode, currentPlaylist.shuffleMode )
                            && ObjectUtils.equal( servicePlaylist.updateMode, currentPlaylist.updateMode )
                            && ObjectUtils.equal( servicePlaylist.repeatMode, currentPlaylist.repeatMode )
                            && ObjectUtils.equal( servicePlaylist.source, currentPlaylist.source )
                            && ObjectUtils.equal( servicePlaylist.items, currentPlaylist.items )
                            && ObjectUtils.equal( servicePlaylist.shuffleOrder, currentPlaylist.shuffleOrder );
                }

                // A different playlist that isSameAs rejects returns at once, leaving the
                // service's playlist in place.
                if ( ! samePlaylist )
                {
                    if ( ! servicePlaylist.isSameAs( playlist ) )
                    {
                        return;
                    }

                    // try and come up with the current track index in the new playlist

                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item still matches the service's
                    // current item. Otherwise the new playlist is searched by equals, then by uri
                    // ignoring case. Example: the service plays "Song.MP3" and row 4 has uri
                    // "song.mp3", so row 4 becomes current.
                    if ( currentTrackIndex == -1 || ! AudioItem.matches( servicePlaylist.getItem( currentTrackIndex ), audioService.getCurrentItem( ) ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem( );
                        currentTrackIndex = -1;

                        if ( currentItem != null )
                        {
                            // look for the same item first

                            if ( playlist.items != null )
                            {
                                for ( int index = 0, count = playlist.items.size( ); index < count; ++index )
                                {
                                    if ( currentItem.equals( playlist.items.get( index ) ) )
                                    {
                                        currentTrackIndex = index;
                                        break;
                                    }
                                }
                            }

                            // then try to match the item by its file name

                            if ( currentTrackIndex == -1 )
                            {
                                String currentTrackFile = currentItem.uri;

                                if ( playlist.items != null && currentTrackFile != null )
                                {
                                    for ( int index = 0, count = playlist.items.size( ); index < count; ++index )
                                    {
                                        if ( currentTrackFile.equalsIgnoreCase( playlist.items.get( index ).uri ) )
                                        {
                                            currentTrackIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // No match leaves the current index as it was.
                    if ( playlist.isValidIndex( currentTrackIndex ) )
                    {
                        playlist.setCurrentIndex( currentTrackIndex );
                    }
                }

                // take over the player state of the service

                playlist.playerState = audioService.getState( );
            }

            // Reached for identical, field-equal or isSameAs-matching playlists, and whenever the
            // service had no playlist.
            audioService.setPlaylist( playlist );
            audioService.errorCount = 0;
        }
    }

    /**
     * Whether the cached file with the given name exists.
     */

    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or for a null or empty name; otherwise checks for
        // the file at the path the cache service builds.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Task that updates the cache state of the playlist items.
     */

    final class CacheTask extends AsyncTask {
        /**
         * Inspects the playlist to see which items are cached, which are
         * not and which are being played.
         */

        @Override
        protected Boolean doInBackground(Object[] args) {
            // Runs on a background thread and reads the activity's fields directly; the Boolean
            // result tells onPostExecute whether to redraw. With a player service, play states are
            // reconciled as well as downloads; without one, only the downloaded flags are
            // corrected.
            boolean listChanged = false;

            if (playlist != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();

                // Cached files count as reachable when external storage is mounted, read-only
                // included.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean haveConnection = NetworkChecker.isConnected();

                if (audioService != null) {
                    // isPlaying here means the service is on this playlist, not that audio is
                    // sounding.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int itemCount = playlist.size();

                    for (int nItem = 0; nItem < itemCount && !isCancelled(); ++nItem) {
                        AudioItem item = playlist.getItem(nItem);

                        if (item == null) {
                            continue;
                        }

                        boolean currentTrack = false;
                        String itemUri = item.uri;

                        // A row is the current track when its uri and the current item's uri give
                        // the same AudioItem.baseUri, ignoring case.
                        if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
                            String itemBaseUrl = AudioItem.baseUri(item.uri);
                            String currentBaseUrl = AudioItem.baseUri(currentItem.uri);

                            currentTrack = itemBaseUrl.equalsIgnoreCase(currentBaseUrl);
                        }

                        // correct the cached state if the file no longer exists

                        if (audioCacheService.isTracked(itemUri)) {
                            // Example: an entry flagged downloaded whose file is gone, or whose
                            // storage is unmounted, loses the flag and the list is marked changed.
                            CacheItem cacheItem = audioCacheService.getItem(itemUri);

                            if (cacheItem.downloaded) {
                                if (!(externalStorage && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setFlag(itemUri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // An entry in DOWNLOADED state without the downloaded flag gets
                                // the flag if its file exists, and is reset to READY otherwise.
                                // Either way the list has changed.
                                if (externalStorage && cachedFileExists(cacheItem.fileName)) {
                                    // File exists, update the cached state

                                    audioCacheService.setFlag(itemUri, true);
                                } else {
                                    // No file to be seen...

                                    audioCacheService.setStatus(itemUri, CacheItem.Status.READY);
                                }

                                listChanged = true;
                            }

                            CacheItem.Status cacheState = cacheItem.status;

                            // If we are connected and the item is queued, kick off the download.

                            if (haveConnection && (cacheState == CacheItem.Status.QUEUED)) {
                                if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                    audioCacheService.startDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING || (cacheState == CacheItem.Status.STREAMING)) {
                                // the item is no longer being played

                                if ((!isPlaying) || (!currentTrack)) {
                                    audioCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // If the item is the current item, apply the playing state of the service

                        if (isPlaying && currentTrack) {
                            // The current row becomes STREAMING or PLAYING while audio plays and
                            // PAUSED while paused; listChanged is set each time, so the list
                            // redraws.
                            if (audioService.isPlaying()) {
                                audioCacheService.setStatus(itemUri, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                listChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // No service available to provide details of the current state, so we rely entirely
                    // on our cache.

                    final int itemCount = playlist.size();

                    // Without a player only the downloaded flag and the DOWNLOADED status are
                    // reconciled. continue skips rows needing no change, so listChanged is set
                    // only after a correction.
                    for (int nItem = 0; nItem < itemCount && !isCancelled(); ++nItem) {
                        AudioItem item = playlist.getItem(nItem);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;

                        // correct the cached state if the file no longer exists

                        if (audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemUri);

                            if (cacheItem.downloaded) {
                                if (externalStorage && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                audioCacheService.setFlag(itemUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (externalStorage && cachedFileExists(cacheItem.fileName)) {
                                    // File exists, update the cached state

                                    audioCacheService.setFlag(itemUri, true);
                                } else {
                                    // No file to be seen...

                                    audioCacheService.setStatus(itemUri, CacheItem.Status.READY);
                                }
                            }

                            listChanged = true;
                        }
                    }
                }
            }

            return listChanged;
        }

        /**
         * Refreshes the list so the items reflect the cache state.
         */

        @Override
        protected void onPostExecute(Object listChanged) {
            // Runs on the main thread; a cancelled task or an unchanged list skips the redraw.
            if (!isCancelled() && ((Boolean) listChanged).booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onTrackClick(int track) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (track < 0) return;

        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to load Audio592368_playlist.json with maxAge in milliseconds;
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts it registers for, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Minevia.music.Audio592368.PlaylistManager.action.LOAD", null, this, Audio592368_PlaylistManager.class);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", "Audio592368_playlist.json");
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Puts a playlist built without tracks, carrying path, modes and owner, into the manager's
     * static slot, then starts EXPAND with the resource ids of the four track arrays and
     * SAVE_AFTER_EXPANDING set. The EXPANDED broadcast hands the result back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Minevia.music.Audio592368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592368_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio592368/playlist_1031947_872899_592368";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.ownerClass = getClass().getName();

        Audio592368_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592368_track_files);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592368_track_titles);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592368_track_descriptions);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592368_track_types);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", "Audio592368_playlist.json");
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // show progress on the refresh action while expanding

        showRefreshProgress();
    }

    /**
     * The manager's static slot is filled with our playlist before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Minevia.music.Audio592368.PlaylistManager.action.SAVE", null, this, Audio592368_PlaylistManager.class);
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", "Audio592368_playlist.json");

        Audio592368_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Updates the play and pause buttons to the given state.
     */

    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        // Pause shows only when the flag is true and the service is on this playlist; play shows
        // in every other case.
        serviceIsPlaying = serviceIsPlaying && isServicePlayingPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);

        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the shuffle indicator/button to reflect the given mode's appearance.
     */

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is set and only applies the active colour; other modes
        // reset to the shuffle icon in the inactive colour.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the view up once and keeps it; with no such view the call does nothing.
     */
    private void setTotalTime( String timeString ) {
        if ( timeTotalView == null )
        	timeTotalView = findViewById( R.id.time_total );

        if ( timeTotalView != null )
        	timeTotalView.setText( timeString );
    }

    /**
     * Applies the theme colours to the music controls.
     *
     * @param toolbarTextColor the toolbar text colour, or -1 to take it from the theme
     */

    private void applyThemeColors(int toolbarTextColor) {
        // inactiveColor starts equal to activeColor and takes the swatch's inactive shade when the
        // toolbar theme attribute resolves. Buttons, title and times get the active colour; both
        // indicators get the inactive one until updateShuffleIndicator and updateRepeatIndicator
        // recolour them by mode.
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getSwatchTextColor(ThemeUtils.getThemeSwatch(this, toolbarThemeId));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSwatchInactiveColor(ThemeUtils.getThemeSwatch(this, toolbarThemeId), activeColor);
        }

        ImageView buttonPlay = findViewById(R.id.play);

        if (buttonPlay != null) {
            buttonPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = findViewById(R.id.pause);

        if (buttonPause != null) {
            buttonPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // set up title/timer colour

        TextView title = findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView timer = findViewById(R.id.time_current);

        if (timer != null) {
            timer.setTextColor(activeColor);
        }

        ImageView buttonPrev = findViewById(R.id.prev);

        if (buttonPrev != null) {
            buttonPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonNext = findViewById(R.id.next);

        if (buttonNext != null) {
            buttonNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void setCurrentTime( String timeString ) {
        if ( timeCurrentView == null )
        	timeCurrentView = findViewById( R.id.time_current );

        if ( timeCurrentView != null )
        	timeCurrentView.setText( timeString );
    }

    /**
     * The running flag stops a second post while one is pending; the first toggle comes after
     * Blinker's interval.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Removes pending toggles and forces the time visible; it does nothing until setCurrentTime
     * has found the time view.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
            timeBlinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even without a view, so it is still saved and compared with "no track"
     * later.
     */
    private void setTrackTitle( String titleString )
    {
    	statusText = titleString;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    private String getSoundTypeLabel(int type) {
        int stringResource;

        // Only RingtoneManager's three types have labels, and any other value throws
        // IllegalArgumentException. Callers must pass the mapped sound type, not the menu type.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResource);
    }
    
    /**
     * type is the menu type 1 to 3 and doubles as the permission request code. Without storage
     * permission the request stays in the pending fields and onRequestPermissionsResult finishes
     * it; with permission the sound is set and the fields cleared.
     */
    private void setAsSound( int type, int trackIndex )
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform advises a rationale, a confirmation dialog comes first; its OK
            // requests the permission with pendingPermissionType as the code, which equals type
            // here.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener( )
                    {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions( Audio592368.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener( )
                    {
                        @Override
                        public void onCancel( DialogInterface dialogInterface )
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            }
            else
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
                
            return;
        }

        // Maps the menu type to RingtoneManager's sound type: 1 ringtone, 2 notification, 3 alarm.
        // setRingtone and getSoundTypeLabel take the sound type. Any other type sets
        // nothing here.
        switch ( type )
        {
            case 1:
                setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
        }
        
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;        
    }
    
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request codes come from setAsSound and equal the menu type 1, 2 or 3. They map to sound
        // types as in setAsSound, so code 3 sets the alarm sound. Every other code goes to super.
        switch ( requestCode )
        {
            case 1:
                // Only a first grant counts; an empty grantResults array, as after an interrupted
                // request, sets nothing.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );

                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );

                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
                
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // Cleared after every result, granted or not, including codes passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * Sets the given selected item as a ringtone, notification or alarm sound.
     */

    private void setRingtone(int trackIndex, int type) {
        // Needs writable external storage, MEDIA_MOUNTED and not read-only; otherwise a toast
        // names the sound type through getSoundTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // check we've got a playlist before continuing

            if (playlist != null) {
                // An invalid index gives a null item and the "could not get selected item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // live streams can't be used as sounds

                    if (item.type.isLiveStream()) {
                        // Uses the sound type's label, so type must be a RingtoneManager type here.
                        Toast.makeText(Audio592368.this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // a ringtone can't be set on a device without telephony

                    if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need telephony; notification and alarm sounds
                        // can be set on any device.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's audio folder and the RingtoneManager type go to
                        // SetRingtoneService, whose RINGTONE_SET or ERROR broadcast reaches
                        // SetRingtoneReceiver.
                        intent.putExtra("com.Minevia.music.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Minevia.music.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.Minevia.music.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(Audio592368.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio592368.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio592368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio592368.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
}
