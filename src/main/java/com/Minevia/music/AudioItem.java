/*
 * Value type for one playlist entry, carrying title, description, tag fields, uri and type, and
 * passed between components as a Parcelable. Helpers sort the uri into remote (http or https) or
 * asset, and compare tracks by their uri without query or fragment. equals and hashCode compare
 * every field.
 */
package com.Minevia.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset file (uri relative to the playlist's audioFolder) or a URL.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        AUDIO, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track-type word of the resources ("audio", "remote", "stream", "playlist"), in
         * any case; anything else is AUDIO.
         */
        public static Type fromString(final String name) {
            for (final Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A null name matches no type, since equalsIgnoreCase is false for null, so it also
            // gives AUDIO.
            return AUDIO;
        }
    }

    /**
     * Built from empty strings rather than nulls, so its fields can be read without null checks.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO, so type is never null right after construction.
        this.type = type != null ? type : Type.AUDIO;
    }

    /** The one shared item standing for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri without its ?query or #fragment; null for null. */
    public static String baseUri(final String uri) {
        if (uri == null) {
            return null;
        }
        int end = uri.length();
        final int query = uri.indexOf('?');
        final int fragment = uri.indexOf('#');
        if (query >= 0) end = query;
        // The earlier of ? and # ends the base, e.g. both "a.mp3#t?x" and "a.mp3?x#t" give
        // "a.mp3".
        if (fragment >= 0 && fragment < end) end = fragment;
        return uri.substring(0, end);
    }

    /**
     * Whether both items are the same track: their base uris are equal ignoring case. A null item
     * or a null uri matches nothing.
     */
    public static boolean matches(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        final String base = baseUri(a.uri);
        // For a null b.uri, baseUri gives null and equalsIgnoreCase(null) is false, so a null on
        // either side never matches.
        return base != null && base.equalsIgnoreCase(baseUri(b.uri));
    }

    public boolean isRemote() {
        final String lower = uri != null ? uri.toLowerCase(Locale.ROOT) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return !isRemote();
    }

    public boolean isDownloadable() {
        // Live streams are excluded even though they are remote.
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        final AudioItem other = (AudioItem) o;
        // Two items that match as the same track can still be unequal here, since every field
        // counts, including the uri's case and query.
        return Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year) && Objects.equals(uri, other.uri) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, artist, album, year, uri, type);
    }

    @Override
    public String toString() {
        return type + " " + uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The write order must match the reads in createFromParcel: uri, title, description, type,
        // then the three tag fields.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in write order; Type.valueOf throws on an unknown type name.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
