/*
 * Tests the track-info dialog of Audio592368 under Robolectric. Each test opens the activity
 * through Host, sets the metadata that a row's source yields with ShadowMediaMetadataRetriever,
 * selects that row's "Track info" item, and reads back the dialog's five text fields. The stream
 * test instead uses the local radio on port 8765 and the listener figures it reports. The last
 * test calls ShoutcastMetadata.parse directly. Tags must be registered before info() runs, because
 * the dialog reads them when it is built.
 */
package com.Minevia.music;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The source of row 2. It is the key for its fake tags and the data source that is later made
     * to throw.
     */
    private static final String REMOTE = "http://localhost:8765/track.mp3";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * The track menu's "Track info" for a row, then the dialog it ends with. Robolectric prepares a
     * managed dialog only when it creates it, so each showing checked here is on a fresh screen.
     */
    private static Dialog info(Audio592368 activity, int position) {
        // RoboMenuItem's id is the row position, so the handler knows which track the item is for.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Idling first makes the dialog read here the one the selection ends with, rather than an
        // earlier progress dialog.
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year and Shoutcast figures as shown; null for a hidden field. */
    private static List<String> fields(Dialog dialog) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            TextView view = dialog.findViewById(id);
            // A field that is GONE or INVISIBLE becomes null, so one list compares both text and
            // visibility.
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return shown;
    }

    /**
     * Keys are filled in the order title, artist, album, year, so tags needs at least four values
     * or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void tag(String source, String... tags) {
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
    }

    @Test
    public void assetTrackShowsItsTagsOrElseItsPlaylistTitle() throws Exception {
        Audio592368 activity = Host.open().get();
        // Asset descriptors turn into the key "asset@" plus the offset, so tags registered under
        // track1.mp3's start offset match what the activity's retriever sees.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = activity.getAssets().openFd("Audio592368/track1.mp3")) {
            tag("asset@" + asset.getStartOffset(), "Sunrise", "The Larks", "Dawn", "1999");
        }

        assertEquals(Arrays.asList("Sunrise", "The Larks", "Dawn", "1999", null), fields(info(activity, 0)));
        // Row 1 needs a fresh activity because a managed dialog is prepared only once. No tags are
        // registered for it, so only its playlist title shows.
        assertEquals(Arrays.asList("Evening Theme", null, null, null, null), fields(info(Host.open().get(), 1)));
    }

    @Test
    public void streamShowsTheFiguresOfItsStation() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        try {
            listener.getInputStream();
            // Opening /stream makes the radio count a listener on its own thread. This waits up to
            // about one second (200 × 5 ms) for that count before the statistics are read.
            for (int i = 0; i < 200 && Host.radio.listeners() == 0; i++) {
                Thread.sleep(5);
            }
            Audio592368 activity = Host.open().get();

            List<String> shown = fields(info(activity, 3));

            String n = System.lineSeparator();
            // The title field joins the station name, a blank line and the current song, while
            // artist, album and year stay hidden.
            assertEquals(Arrays.asList("Localhost Radio" + n + n + Host.radio.songTitle, null, null, null), shown.subList(0, 4));
            for (String figure : new String[] {activity.getString(R.string.metadata_status_online),
                    activity.getString(R.string.metadata_current_listeners, Host.radio.listeners(), 1),
                    activity.getString(R.string.metadata_bitrate, 128)}) {
                // The whole Shoutcast field is the failure message, so a missing figure shows what
                // was displayed instead.
                assertTrue(shown.get(4), shown.get(4).contains(figure));
            }
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void remoteFileShowsItsTagsOrElseTheBasicInfo() {
        Audio592368 activity = Host.open().get();
        tag(REMOTE, "Remote Song", "Remote Artist", "Remote Album", "2024");

        assertEquals(Arrays.asList("Remote Song", "Remote Artist", "Remote Album", "2024", null), fields(info(activity, 2)));

        // Once the retriever throws for this source, a new activity's dialog falls back to the
        // basic title "Remote Track".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("unreachable"));
        assertEquals(Arrays.asList("Remote Track", null, null, null, null), fields(info(Host.open().get(), 2)));
    }

    @Test
    public void cancellingTheProgressStopsTheTask() {
        Audio592368 activity = Host.open().get();
        List<Runnable> background = new ArrayList<>();
        // Background task bodies are held rather than run, so the progress dialog stays up until
        // the test cancels it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        Dialog progress = info(activity, 3);
        progress.cancel();
        Host.idle();
        // The held task runs only after the cancel. The latest dialog must still be the cancelled
        // progress one, so a cancelled task opens no info dialog.
        background.forEach(Runnable::run);
        Host.idle();

        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationShowsTheInfoAgain() {
        ActivityController<Audio592368> controller = Host.open();
        tag(REMOTE, "Remote Song", "Remote Artist", "Remote Album", "2024");
        Dialog before = info(controller.get(), 2);
        List<String> shown = fields(before);

        controller.recreate();
        // Android restores a shown managed dialog by creating, preparing and showing it again;
        // Robolectric's showDialog keeps dialogs out of the activity's managed ones, so the test
        // takes that step.
        controller.get().showDialog(2);

        Dialog again = ShadowDialog.getLatestDialog();
        // The recreated activity builds a new dialog, which must show the same fields.
        assertNotSame(before, again);
        assertEquals(shown, fields(again));
    }

    @Test
    public void parsesTheSevenHtmlPage() {
        // The first six comma-separated numbers are integers. Everything after them, commas
        // included, is the song title.
        ShoutcastMetadata page = ShoutcastMetadata.parse("<html><body>3,1,5,32,2,128,Song, with, commas</body></html>");
        assertEquals(Arrays.asList(3, 1, 5, 32, 2, 128), Arrays.asList(page.currentListeners, page.status,
                page.peakListeners, page.maxListeners, page.uniqueListeners, page.bitrate));
        assertEquals("Song, with, commas", page.getSongTitle());

        // Missing figures, too few fields, a non-number or empty input all give the shared empty
        // instance, which is why assertSame is used.
        for (String bad : new String[] {"<html><body>Not found</body></html>", "3,1,5,32,2", "x,1,5,32,2,128,Song", ""}) {
            assertSame(bad, ShoutcastMetadata.empty(), ShoutcastMetadata.parse(bad));
        }
    }
}
