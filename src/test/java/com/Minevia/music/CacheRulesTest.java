/*
 * Tests AudioCacheMap's bookkeeping directly: which status and flag changes get recorded and
 * announced, how a new path removes the old file, and how one map merges another. The last test
 * goes through AudioCacheService with Host and checks that an HTML page and a missing file both
 * end in ERROR with no file left. Host.setUp runs first each time, so the local server on port
 * 8765 and fresh services are in place.
 */
package com.Minevia.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.Minevia.music.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    static final String U = "http://localhost:8765/track.mp3";
    /**
     * Listener calls are collected as strings so that a whole sequence can be checked with one
     * assertEquals.
     */
    final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void statusAndFlagTrackOnlyRealChanges() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, status) -> told.add(key + " " + status);

        // READY with the flag false leaves the key untracked and produces no listener call.
        map.setStatus(U, Status.READY);
        map.setFlag(U, false);
        assertFalse(map.isTracked(U));

        // The status and the flag are each set twice in a row to check that repeats are handled.
        map.setStatus(U, Status.QUEUED);
        map.setStatus(U, Status.QUEUED);
        map.setFlag(U, true);
        map.setFlag(U, true);
        assertTrue(map.isCached(U));
        assertEquals(Status.QUEUED, map.getItem(U).status);
        assertFalse(map.isCached("http://localhost:8765/other.mp3"));
        // The expected list holds exactly two QUEUED entries and none for READY, which fixes how
        // many listener calls this sequence makes.
        assertEquals(Arrays.asList(U + " QUEUED", U + " QUEUED"), told);
    }

    @Test
    public void replacedPathDeletesTheOldFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap((key, path, result) -> told.add(key + " " + path + " " + result));
        // newPath only names a file, so the test creates the directory and the empty file itself.
        File old = new File(map.newPath(U));
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        map.setPath(U, old.getPath());
        map.setFlag(U, true);

        String next = map.newPath(U);
        // A key that already has a path gets a different path from newPath.
        assertNotEquals(old.getPath(), next);
        map.setPath(U, next);
        // The same path is set twice, yet the remover is called only once, with the old path and
        // true, matching the file that was deleted.
        map.setPath(U, next);

        assertFalse(old.exists());
        // Setting a new path clears the downloaded flag, so the key is no longer cached.
        assertFalse(map.isCached(U));
        assertEquals(next, map.getPath(U));
        assertEquals(Arrays.asList(U + " " + old.getPath() + " true"), told);
    }

    @Test
    public void mergeAddsMissingAndDownloadedItems() {
        AudioCacheMap ours = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
        // Each key covers one merge case: both maps have a status, a flag set only in theirs, a
        // flag set only in ours, and a key only theirs has.
        ours.setStatus("kept", Status.PAUSED);
        theirs.setStatus("kept", Status.STOPPED);
        ours.setStatus("got", Status.QUEUED);
        theirs.setFlag("got", true);
        ours.setFlag("mine", true);
        theirs.setStatus("mine", Status.ERROR);
        theirs.setStatus("new", Status.CANCELLED);

        ours.mergeFrom(theirs);

        // Our status wins where both maps have one, a downloaded flag from either side survives,
        // and a key from theirs is added with its status.
        assertEquals(Status.PAUSED, ours.getItem("kept").status);
        assertTrue(ours.isCached("got"));
        assertTrue(ours.isCached("mine"));
        assertEquals(Status.CANCELLED, ours.getItem("new").status);
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() {
        for (String uri : new String[] {"http://localhost:8765/7.html", "http://localhost:8765/missing.mp3"}) {
            // Both intents are delivered before Host.run, so the service queues the two downloads
            // and the run drains them together.
            Host.deliver(new Intent("com.Minevia.music.AudioCache.action.DOWNLOAD", null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                    .putExtra("com.Minevia.music.extra.FROM_URI", uri));
        }
        Host.run();

        for (String uri : new String[] {"http://localhost:8765/7.html", "http://localhost:8765/missing.mp3"}) {
            assertEquals(Status.ERROR, Host.cache.getItem(uri).status);
            // No file is left at the path the map holds for either URI.
            assertFalse(new File(Host.cache.getPath(uri)).exists());
        }
    }
}
