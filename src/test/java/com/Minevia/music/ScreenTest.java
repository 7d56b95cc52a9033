package com.Minevia.music;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void opensWithTheExpandedTrackList() {
        Audio592368 activity = Host.open().get();

        assertEquals(Arrays.asList("Morning Theme", "Evening Theme", "Remote Track", "Localhost Radio"), Host.rows(activity));
    }
}
