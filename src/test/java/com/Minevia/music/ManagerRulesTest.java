/*
 * Tests the playlist side. Playlist.PlaylistLoader writes and reads back a playlist, and
 * Audio592368_PlaylistManager classifies a saved playlist by its age. Playlist.PlaylistExpander
 * parses PLS and M3U text and expands entries against the local radio server. Each test starts
 * from Host.setUp, so the server on port 8765 is running and the current playlist is cleared.
 */
package com.Minevia.music;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ManagerRulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void writtenPlaylistLoadsBackWithEveryField() throws Exception {
        // Every field gets a value that is not null, and the tracks cover the audio, remote and
        // stream kinds, so the field-by-field comparison below exercises all of them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Folder/list", "List");
        expander.ownerClass = "Owner";
        expander.artist = "Artist";
        expander.album = "Album";
        expander.imageUrl = "http://x/i.png";
        expander.genre = "Genre";
        expander.source = Playlist.PlaylistExpander.ExpanderState.LOCAL;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.setTracks(new String[] {"a.mp3", "http://x/b.mp3", "http://x/s"}, new String[] {"A", "B", "S"},
                new String[] {"a", "b", "s"}, new String[] {"audio", "remote", "stream"});
        Playlist playlist = expander.build();
        // Index 2 points at the stream entry and must survive the round trip.
        playlist.setCurrentIndex(2);
        // Tags set on an item after the build must also be written and read back.
        AudioItem tagged = playlist.getItem(1);
        tagged.artist = "Tag artist";
        tagged.album = "Tag album";
        tagged.year = "1999";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            writer.write(out);
        }

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(app, "p.json");
        Playlist back = new Playlist(reader, app);

        // The timestamp written out must be the one read back.
        assertEquals(writer.timestamp, reader.timestamp);
        // Every instance field of Playlist except playerState must be set in the original and
        // equal in the copy, so a field that write or load skips fails here.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("playerState")) {
                field.setAccessible(true);
                assertNotNull(field.getName(), field.get(playlist));
                assertEquals(field.getName(), field.get(playlist), field.get(back));
            }
        }
    }

    @Test
    public void loadReportsFreshOrStaleByAgeAndMissingOrBrokenFiles() throws Exception {
        Audio592368_PlaylistManager manager = Robolectric.buildIntentService(Audio592368_PlaylistManager.class).create().get();
        long day = 86400000L, now = System.currentTimeMillis();
        // Each case is {max age, timestamp}: 2 s inside a day gives FRESH, 2 s over a day gives
        // STALE, 2 s in the future gives STALE, and a max age of 0 with a file nine days old gives
        // FRESH.
        long[][] cases = {{day, now - day + 2000}, {day, now - day - 2000}, {day, now + 2000}, {0, now - 9 * day}};
        List<PlaylistStatus> expected = Arrays.asList(PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE, PlaylistStatus.FRESH);
        for (int i = 0; i < cases.length; i++) {
            // An empty item list with currentIndex -1 is the smallest file written here.
            write("{\"items\":[],\"currentIndex\":-1,\"timestamp\":" + cases[i][1] + "}");
            manager.onHandleIntent(load(cases[i][0]));
            // The result is read back through the static getStatus(app) after the manager has
            // handled the intent.
            assertEquals("case " + i, expected.get(i), Audio592368_PlaylistManager.getStatus(app));
        }
        // Truncated JSON must give ERROR_LOADING, and a deleted file must give NOT_FOUND.
        write("{\"items\":[");
        manager.onHandleIntent(load(day));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio592368_PlaylistManager.getStatus(app));
        app.deleteFile("p.json");
        manager.onHandleIntent(load(day));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio592368_PlaylistManager.getStatus(app));
    }

    private void write(String text) throws IOException {
        try (OutputStream out = app.openFileOutput("p.json", 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static Intent load(long maxAge) {
        Intent intent = new Intent("com.Minevia.music.Audio592368.PlaylistManager.action.LOAD");
        intent.putExtra("com.Minevia.music.PlaylistManager.extra.FILENAME", "p.json");
        return intent.putExtra("com.Minevia.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void plsAndM3uListTheirStreamsInOrder() throws Exception {
        // Relative entries in both lists resolve against this URL.
        URL base = new URL("http://radio.example/lists/a.pls");
        // Entries are ordered by number and not by line, so file2 comes after File1. Key case and
        // spaces around '=' do not matter. "one" resolves to the lists directory, Length and
        // NumberOfEntries add no items, and an entry without a title gets null.
        List<AudioItem> pls = Playlist.PlaylistExpander.parsePls(base, "[playlist]\r\nfile2=http://b.example/two\r\n"
                + "Title2=Two\r\nFile1 = one\r\nLength1=-1\r\nNumberOfEntries=2\r\n");
        // An #EXTINF title goes to the next URL, blank lines and '#' comments are skipped, and
        // "/two.mp3" resolves from the root of the host.
        List<AudioItem> m3u = Playlist.PlaylistExpander.parseM3u(base, "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://a.example/1\n\n"
                + "# comment\n/two.mp3\n");

        assertEquals(Arrays.asList(new AudioItem("http://radio.example/lists/one", null, null, AudioItem.Type.STREAM),
                new AudioItem("http://b.example/two", "Two", null, AudioItem.Type.STREAM)), pls);
        assertEquals(Arrays.asList(new AudioItem("http://a.example/1", "Radio One", null, AudioItem.Type.STREAM),
                new AudioItem("http://radio.example/two.mp3", null, null, AudioItem.Type.STREAM)), m3u);
    }

    @Test
    public void anEntryThatCannotBeFetchedIsLeftOut() {
        // The local track is kept as AUDIO. The missing PLS and the list on port 1, where nothing
        // listens, are left out. radio.m3u expands to its stream with the title from that list and
        // the entry's description "radio".
        Playlist playlist = new Playlist.PlaylistExpander(app).expand(
                new String[] {"track1.mp3", "http://localhost:8765/gone.pls", "http://localhost:1/a.m3u", "http://localhost:8765/radio.m3u"},
                new String[] {"T", "Gone", "Closed", "Radio"}, new String[] {"d", "d", "d", "radio"},
                new String[] {"audio", "playlist", "playlist", "playlist"}).toPlaylist();

        assertEquals(Arrays.asList(new AudioItem("track1.mp3", "T", "d", AudioItem.Type.AUDIO),
                new AudioItem("http://localhost:8765/stream", "Localhost Radio", "radio", AudioItem.Type.STREAM)), playlist.items);
    }

    @Test
    public void anExpanderCancelledBeforeItStartsExpandsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio592368/list", "List");
        expander.cancel();

        // A cancel before expand makes toPlaylist return null, even with the title, description
        // and type arrays passed as null.
        assertNull(expander.expand(new String[] {"track1.mp3"}, null, null, null).toPlaylist());
    }
}
