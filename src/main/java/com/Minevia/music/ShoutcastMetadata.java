/*
 * Turns the comma-separated status line of a Shoutcast v1 /7.html page into six numeric figures
 * and a song title. parse does all the checking and returns either a new instance or the shared
 * EMPTY one, whose figures are all zero and whose title is empty.
 */
package com.Minevia.music;

import java.util.Locale;

/**
 * The figures of a Shoutcast v1 server's /7.html page.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(new int[6], "");

    final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    private final String songTitle;

    private ShoutcastMetadata(final int[] figures, final String songTitle) {
        currentListeners = figures[0];
        status = figures[1];
        peakListeners = figures[2];
        maxListeners = figures[3];
        uniqueListeners = figures[4];
        bitrate = figures[5];
        this.songTitle = songTitle;
    }

    /** The shared instance meaning "no metadata"; callers compare by reference. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * taken from inside &lt;body&gt; when there is one. The title is the rest of the line after the
     * sixth comma. Anything else gives {@link #empty()}.
     */
    static ShoutcastMetadata parse(String page) {
        if (page == null) {
            return EMPTY;
        }
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // If the body tag never closes, indexOf gives -1 and start becomes 0, which is read as
            // an empty body.
            int start = page.indexOf('>', body) + 1;
            // A missing closing body tag takes everything up to the end of the page.
            int end = lower.indexOf("</body", start);
            page = start == 0 ? "" : page.substring(start, end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,Band, Live" gives the
        // title "Band, Live".
        String[] parts = page.trim().split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around each figure are trimmed. A figure that is not a whole int makes
                // the whole page count as empty.
                figures[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new ShoutcastMetadata(figures, parts[6].trim());
    }
}
