/*
 * An immutable holder whose four final fields are never null, because the constructor replaces
 * each null argument with an empty string.
 */
package com.Minevia.music;

/**
 * The tags of an audio file; a missing tag is an empty string.
 */
final class AudioTrackInfo {
    final String title, artist, album, year;

    AudioTrackInfo(final String title, final String artist, final String album, final String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
