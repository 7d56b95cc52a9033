/*
 * Drives the Audio592368 screen as a user would, by tapping rows, buttons and menu items, and
 * compares its views with the audio service held in Host.audio. Every helper that acts on the
 * screen calls Host.run afterwards, so the work the action queued is done before the assertions
 * read the screen or the service. wait advances the main looper's clock, which moves the shadow
 * media player's playback and the screen's timers forward together. A and c are replaced whenever
 * the activity is rebuilt, and tearDown tears down both the screen and the service.
 */
package com.Minevia.music;

import static com.Minevia.music.Playlist.RepeatMode.*;
import static com.Minevia.music.Playlist.ShuffleMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the audio screen, each through the screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Null when a test never built a screen; tearDown skips the lifecycle in that case.
     */
    private ActivityController<Audio592368> c;
    /**
     * Has to be read again from c after recreate, because the old instance is destroyed.
     */
    private Audio592368 a;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Closes the screen and the service: LocalBroadcastManager outlives the test and would keep them listening. */
    @After
    public void tearDown() {
        if (c != null) c.pause().stop().destroy();
        Host.audio.onDestroy();
    }

    private void open() {
        c = Host.open();
        a = c.get();
    }

    private RecyclerView list() {
        // Host.rows is called before the RecyclerView's children are read, and its returned titles
        // are discarded here.
        Host.rows(a);
        return a.findViewById(R.id.recycler);
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        Host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String playing() {
        return Host.audio.getCurrentItem().title;
    }

    private static void wait(int ms) {
        // idleFor moves the looper clock forward and runs every task that falls due, including
        // completion and error callbacks scheduled by the shadow player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the indicator has the active colour (the play button's). */
    private boolean lit(int id) {
        return filter(R.id.play).equals(filter(id));
    }

    private ColorFilter filter(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    private boolean checked(int id) {
        // Uses a fresh menu, inflated and then prepared by the screen, so the check marks reflect
        // the current modes rather than a menu cached earlier.
        MenuBuilder m = new MenuBuilder(a);
        a.getMenuInflater().inflate(R.menu.audio_list_options_menu, m);
        a.onPrepareOptionsMenu(m);
        return m.findItem(id).isChecked();
    }

    private String pref(String key) {
        // Mode 0 is MODE_PRIVATE; the screen stores each mode as its enum name under these keys.
        return a.getSharedPreferences("com.Minevia.music.AudioActivity", 0).getString(key, null);
    }

    private int markedRow() {
        RecyclerView l = list();
        for (int i = 0; i < l.getChildCount(); i++) {
            // Returns the first child whose current-track marker is visible, or -1 when no row is
            // marked.
            if (l.getChildAt(i).findViewById(R.id.row_current).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    @Test
    public void opensStoppedWithTheTrackList() {
        open();
        assertEquals(Arrays.asList("Morning Theme", "Evening Theme", "Remote Track", "Localhost Radio"), Host.rows(a));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
    }

    @Test
    public void tappingARowPlaysIt() {
        open();
        tap(1);
        assertTrue(Host.audio.isPlaying());
        assertEquals("Evening Theme", playing());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("Evening Theme", text(R.id.track_title));
        // The player reports a 60,000 ms duration, shown as 1:00 and used as the seek bar's
        // maximum in milliseconds.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals(1, markedRow());
    }

    @Test
    public void pauseBlinksPlayResumesAndARowRestarts() {
        open();
        tap(0);
        wait(5000);
        click(R.id.pause);
        assertTrue(Host.audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the elapsed time blinks: hidden 500 ms after the pause and shown again
        // after another 500 ms.
        wait(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        wait(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        wait(3000);
        click(R.id.play);
        assertTrue(Host.audio.isPlaying());
        // Five seconds were played before the pause, and the three seconds spent paused are not
        // counted.
        assertEquals(5, Host.audio.getCurrentPosition() / 1000); // where it paused
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        click(R.id.pause);
        // Tapping the paused track's row starts it again from zero instead of resuming.
        tap(0);
        assertTrue(Host.audio.isPlaying());
        assertEquals(0, Host.audio.getCurrentPosition() / 1000);
    }

    @Test
    public void nextAndPreviousMoveTheServiceThroughThePlaylist() {
        open();
        tap(0);
        click(R.id.next);
        assertEquals("Evening Theme", playing());
        assertEquals(1, markedRow());
        click(R.id.prev);
        assertEquals("Morning Theme", playing());
    }

    @Test
    public void nextAndPreviousMoveOnlyTheCursorWithoutTheService() {
        // Binding for the START action fails, so the screen has no service. Next and previous can
        // then only move the marker.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.Minevia.music.audio.action.START");
        open();
        click(R.id.next);
        click(R.id.next);
        // The cursor starts before the first track, so the first next marks row 0 and the second
        // marks row 1.
        assertEquals(1, markedRow());
        click(R.id.prev);
        assertEquals(0, markedRow());
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSayThereIsNone() {
        // the playlist is still loading: the manager has not run yet
        c = Robolectric.buildActivity(Audio592368.class).setup();
        a = c.get();
        a.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        a.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatModes() {
        open();
        assertFalse(lit(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(lit(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertEquals(SHUFFLE, Host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertFalse(lit(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertTrue(checked(R.id.shuffle_mode_off));
        assertEquals(SEQUENTIAL, Host.audio.getShuffleMode());

        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {ONE_TRACK, ALL_TRACKS, OFF};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each indicator tap moves repeat one step through single, all and off. The toast, the
        // service, the stored preference, the menu check and the indicator colour must all agree.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], Host.audio.getRepeatMode());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
            assertTrue(checked(items[i]));
            assertEquals(modes[i] != OFF, lit(R.id.indicator_repeat));
        }
        menu(R.id.repeat_mode_all);
        assertEquals(ALL_TRACKS, Host.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertTrue(checked(R.id.repeat_mode_all));
        assertTrue(lit(R.id.indicator_repeat));
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheUpdaterFollows() {
        open();
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // fromUser is true, as for a real drag, so the change is handled as a seek to 30 s rather
        // than as an update from the progress updater.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.idle();
        assertEquals(30, Host.audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        wait(3000);
        int at = bar.getProgress();
        // Three seconds later the updater has moved the bar past 31 s without getting ahead of the
        // player's position, and the time text matches the bar.
        assertTrue(at > 31000 && at <= Host.audio.getCurrentPosition());
        assertEquals(TimeFormatter.formatMillis(at), text(R.id.time_current));
    }

    @Test
    public void atATracksEndTheServiceFollowsRepeatAndShuffle() {
        open();
        click(R.id.indicator_repeat); // one track
        tap(0);
        // 61 s runs past the end of a 60 s track. With repeat one, the same track then starts
        // again.
        wait(61000);
        assertEquals("Morning Theme", playing());
        assertTrue(Host.audio.isPlaying());
        click(R.id.indicator_repeat); // all tracks
        // Track 3 is the last, so with repeat all its end wraps to Morning Theme; with repeat off
        // the same end stops playback.
        tap(3);
        wait(61000);
        assertEquals("Morning Theme", playing());
        click(R.id.indicator_repeat); // off
        tap(3);
        wait(61000);
        assertTrue(Host.audio.isStopped());

        click(R.id.indicator_shuffle);
        List<Integer> order = Host.audio.getPlaylist().shuffleOrder;
        // Playback follows the shuffle order: the end of order[1] starts order[2]. order[3] is
        // last in the order of four, so with repeat off its end stops.
        tap(order.get(1));
        wait(61000);
        assertEquals(Host.audio.getPlaylist().getItem(order.get(2)), Host.audio.getCurrentItem());
        tap(order.get(3));
        wait(61000);
        assertTrue(Host.audio.isStopped());
    }

    @Test
    public void stopGotoAndShareFromTheOptionsMenu() {
        open();
        tap(2);
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text adds the URI for the remote track, while for Morning Theme it carries
        // only the title.
        assertEquals("Listening to Remote Track http://localhost:8765/track.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Morning Theme", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertTrue(Host.audio.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaybackErrorReachesTheTitle() {
        // Every source is given a 60 s length with an error at 1 s. After 2 s the service has
        // stopped and the title shows the failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            info.scheduleErrorAtOffset(1000, 1, 0);
            return info;
        });
        open();
        tap(1);
        wait(2000);
        assertTrue(Host.audio.isStopped());
        assertEquals("Cannot play Evening Theme", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTheStatusAndTheModes() {
        open();
        tap(1);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // recreate destroys and rebuilds the activity. The new instance must show the playing
        // track and the modes, which it gets back from the service and the stored preferences.
        c.recreate();
        a = c.get();
        Host.run();
        assertEquals("Evening Theme", text(R.id.track_title));
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
        assertTrue(lit(R.id.indicator_shuffle));
        assertTrue(lit(R.id.indicator_repeat));
        assertEquals(SHUFFLE, Host.audio.getShuffleMode());
        assertEquals(ONE_TRACK, Host.audio.getRepeatMode());
        assertEquals("Evening Theme", playing());
    }
}
