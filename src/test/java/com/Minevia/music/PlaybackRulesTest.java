/*
 * Checks, on the plain JVM, the playlist navigation that playback depends on, together with the
 * AudioItem URI helpers and the time formatter. Playlists are built through PlaylistExpander from
 * generated file names, and nextFrom places the cursor and repeat mode before each next call. The
 * cases cover both ends of a sequential list, one fixed shuffle order, a broken shuffle order, an
 * empty list, and the text boundaries of formatMillis.
 */
package com.Minevia.music;

import static com.Minevia.music.Playlist.RepeatMode.*;
import static com.Minevia.music.Playlist.Trigger.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The rules the playback jobs rest on (no Android needed). */
public class PlaybackRulesTest {
    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) files[i] = "t" + i + ".mp3";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "T");
        // The generated names are passed for three of the track arrays; the fourth array is empty.
        expander.setTracks(files, files, files, new String[0]);
        return expander.build();
    }

    /**
     * Sets the cursor and repeat mode first, so each call shows a single step from a known
     * position.
     */
    private static int nextFrom(Playlist p, int current, Playlist.RepeatMode mode, Playlist.Trigger trigger) {
        p.setCurrentIndex(current);
        p.repeatMode = mode;
        return p.next(trigger);
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleAtBothEnds() {
        Playlist p = playlist("a/b", 4);
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            assertEquals(2, nextFrom(p, 1, mode, MANUAL));
            // A manual step from the last track always returns to the first, whatever the repeat
            // mode.
            assertEquals(0, nextFrom(p, 3, mode, MANUAL)); // a tap wraps in every mode
            // A cursor of -1 means nothing has played yet, so even an automatic step picks index
            // 0.
            assertEquals(0, nextFrom(p, -1, mode, AUTOMATIC)); // nothing played yet: the first
        }
        assertEquals(2, nextFrom(p, 1, OFF, AUTOMATIC));
        // With repeat off, an automatic step past the last track returns -1 and leaves the cursor
        // at 3.
        assertEquals(-1, nextFrom(p, 3, OFF, AUTOMATIC));
        assertEquals(3, p.getCurrentIndex());
        // Repeating one track keeps an automatic step on the same index; manual steps still
        // advance, as the loop above shows.
        assertEquals(1, nextFrom(p, 1, ONE_TRACK, AUTOMATIC));
        assertEquals(3, nextFrom(p, 3, ONE_TRACK, AUTOMATIC));
        assertEquals(2, nextFrom(p, 1, ALL_TRACKS, AUTOMATIC));
        assertEquals(0, nextFrom(p, 3, ALL_TRACKS, AUTOMATIC));
        p.setCurrentIndex(0);
        // previous wraps from 0 to the last index and moves the cursor, so a second call gives 2.
        assertEquals(3, p.previous());
        assertEquals(2, p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle the order list is followed instead of the indices: after 2 comes 0, after 0
        // comes 3, and 1 is last in the order.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        assertEquals(0, nextFrom(p, 2, OFF, AUTOMATIC));
        assertEquals(3, nextFrom(p, 0, OFF, MANUAL));
        // At the end of the order, repeat off stops with -1, while repeat all or a manual step
        // wraps to the order's first entry, 2.
        assertEquals(-1, nextFrom(p, 1, OFF, AUTOMATIC));
        assertEquals(2, nextFrom(p, 1, ALL_TRACKS, AUTOMATIC));
        assertEquals(2, nextFrom(p, 1, OFF, MANUAL));
        assertEquals(1, nextFrom(p, 1, ONE_TRACK, AUTOMATIC));
        p.setCurrentIndex(2);
        assertEquals(1, p.previous()); // from the first in order to the last
        assertEquals(3, p.previous());

        Playlist empty = playlist("e", 0);
        assertEquals(-1, empty.next(MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void shuffleKeepsEveryIndexOnce() {
        Playlist p = playlist("a/b", 30);
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        for (int i = 0; i < 30; i++) assertEquals(i, (int) order.get(i));

        // a broken order is replaced by a whole one before it is followed
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A three-entry order with a duplicate for 30 tracks must be rebuilt. Thirty manual steps
        // from -1 then visit every index exactly once.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(0, 0, 1));
        p.setCurrentIndex(-1);
        boolean[] seen = new boolean[30];
        for (int i = 0; i < 30; i++) {
            int index = p.next(MANUAL);
            assertFalse(seen[index]);
            seen[index] = true;
        }
    }

    @Test
    public void isSameAsComparesTheIds() {
        Playlist base = playlist("Audio592368/list", 1);
        assertTrue(base.isSameAs(playlist("Audio592368/list", 3)));
        assertFalse(base.isSameAs(playlist("Audio592368/other", 1)));
        assertFalse(base.isSameAs(null));
    }

    @Test
    public void baseUriAndMatches() {
        // The base URI ends at the first '?' or '#', whichever comes first, and a plain name
        // without either is returned as it is.
        assertEquals("http://h/a.mp3", AudioItem.baseUri("http://h/a.mp3?x=1#f"));
        assertEquals("http://h/a.mp3", AudioItem.baseUri("http://h/a.mp3#f?x=1"));
        assertEquals("a.mp3", AudioItem.baseUri("a.mp3"));
        assertNull(AudioItem.baseUri(null));

        // matches compares base URIs case-insensitively and ignores title and type. A null item or
        // null URIs never match.
        AudioItem a = new AudioItem("http://H/A.mp3?t=1", "A", "", AudioItem.Type.REMOTE);
        assertTrue(AudioItem.matches(a, new AudioItem("http://h/a.mp3#2", "B", "", AudioItem.Type.STREAM)));
        assertFalse(AudioItem.matches(a, new AudioItem("http://h/b.mp3", "A", "", AudioItem.Type.REMOTE)));
        assertFalse(AudioItem.matches(a, null));
        assertFalse(AudioItem.matches(new AudioItem(null, "", "", AudioItem.Type.AUDIO), new AudioItem(null, "", "", AudioItem.Type.AUDIO)));
    }

    @Test
    public void timeFormatterBoundaries() {
        // Negative times clamp to zero and partial seconds are dropped, so 999 ms still reads
        // 0:00.
        assertEquals("0:00", TimeFormatter.formatMillis(-5));
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("0:59", TimeFormatter.formatMillis(59999));
        assertEquals("1:00", TimeFormatter.formatMillis(60000));
        assertEquals("59:59", TimeFormatter.formatMillis(3599999));
        // Hours appear only from 3,600,000 ms, e.g. 36,065,000 ms is 10 h 1 min 5 s.
        assertEquals("1:00:00", TimeFormatter.formatMillis(3600000));
        assertEquals("10:01:05", TimeFormatter.formatMillis(36065000));
    }
}
