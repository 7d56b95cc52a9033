/*
 * Holds an ordered list of tracks with their metadata, a shuffle permutation and a current index,
 * and steps through them with next and previous in listed or shuffled order. PlaylistExpander
 * builds instances from the resource track arrays and can fetch .pls and .m3u files, replacing
 * their entries with stream URLs. PlaylistLoader writes a playlist as JSON text and reads it back,
 * and the copy constructor lifts the loaded playlist out of the loader. getCurrentIndex reports
 * only -1 or a valid index, and playerState is set by AudioService and never saved.
 */
package com.Minevia.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of the screen with the playback order and the current track. Built by a
 * PlaylistExpander, saved and read back as JSON by a PlaylistLoader.
 */
public class Playlist {
    /**
     * Only next(AUTOMATIC) reads this; manual moves and previous() ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /**
     * AudioService passes MANUAL for a user skip and AUTOMATIC when a track has ended.
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * AudioService matches loads against id; audioFolder is the asset folder that local tracks are
     * opened from.
     */
    public String id, title, artist, album, imageUrl, genre, path, ownerClass, audioFolder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpanderState source;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes: the play order in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /** Not saved: the screen takes it over from the service. */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * May hold a stale value after the items change or after loading; getCurrentIndex checks it
     * before any use.
     */
    private int currentIndex = -1;

    /**
     * Instances come only from the expander, fromJson or the copy constructor.
     */
    private Playlist() {
    }

    /** The playlist that loader.load() read. The file holds everything, so context is not needed. */
    public Playlist(final PlaylistLoader loader, final Context context) {
        // The item and shuffle lists are copied into new lists while the AudioItem objects are
        // shared. A null shuffleOrder stays null, and playerState starts at Stopped instead of
        // being copied.
        final Playlist p = loader.playlist;
        if (p == null) {
            throw new IllegalStateException("the loader holds no playlist");
        }
        id = p.id; title = p.title; artist = p.artist; album = p.album; imageUrl = p.imageUrl; genre = p.genre;
        path = p.path; ownerClass = p.ownerClass; audioFolder = p.audioFolder;
        shuffleMode = p.shuffleMode; updateMode = p.updateMode; repeatMode = p.repeatMode; source = p.source;
        items = new ArrayList<>(p.items);
        shuffleOrder = p.shuffleOrder != null ? new ArrayList<>(p.shuffleOrder) : null;
        currentIndex = p.currentIndex;
    }

    public int size() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    /** The same playlist, maybe in another version: an expansion keeps its base's id. */
    public boolean isSameAs(final Playlist other) {
        // Only ids are compared, so two playlists with null ids count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /** A fresh random order holding every index once. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // An empty playlist gets an empty order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(final int index) {
        // Example: with 3 items, 2 is kept, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order (shuffleOrder in SHUFFLE mode) and returns its index.
     * MANUAL always moves and wraps at the end. AUTOMATIC (a track ended) follows repeatMode:
     * ONE_TRACK keeps the current track, ALL_TRACKS wraps, OFF returns -1 after the last track and
     * leaves the current index as it was. Without a current track it starts at the first.
     */
    public int next(final Trigger trigger) {
        final int n = size();
        if (n == 0) {
            return -1;
        }
        final int current = getCurrentIndex();
        final boolean automatic = trigger == Trigger.AUTOMATIC;
        // Repeats only for an automatic move with a current track; a manual skip always moves on.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return current;
        }
        // Example: sequential order, 3 items, current 2 gives position 3. MANUAL wraps to 0;
        // AUTOMATIC returns -1 with OFF and 0 with ALL_TRACKS. With no current track, positionOf
        // gives -1, so position 0 is the first in play order.
        int position = positionOf(current) + 1;
        if (position >= n) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // The assignment makes the new index current before it is returned.
        return currentIndex = indexAt(position);
    }

    /** Moves one track back in play order, wrapping from the first to the last; returns the index. */
    public int previous() {
        final int n = size();
        if (n == 0) {
            return -1;
        }
        // Example: 4 items in sequential order with current 0 gives position 0, which wraps to
        // index 3; with no current track (-1) it also lands on the last.
        final int position = positionOf(getCurrentIndex());
        return currentIndex = indexAt(position <= 0 ? n - 1 : position - 1);
    }

    /** The place of index in play order, -1 for none. */
    private int positionOf(final int index) {
        // For -1, isShuffled is not called; otherwise it runs first and may rebuild the order, so
        // indexOf searches a valid permutation.
        return index == -1 || !isShuffled() ? index : shuffleOrder.indexOf(index);
    }

    private int indexAt(final int position) {
        // Example: in SHUFFLE mode with order [2, 0, 1], position 0 is index 2; in sequential mode
        // the position is the index.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** In SHUFFLE mode, makes sure shuffleOrder is a permutation of the indexes. */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        final int n = size();
        final boolean[] seen = new boolean[n];
        // The order must have one entry per item, each a distinct index in range; for 3 items, [0,
        // 0, 2] or [0, 1] trigger a fresh shuffle.
        boolean valid = shuffleOrder != null && shuffleOrder.size() == n;
        for (int i = 0; valid && i < n; i++) {
            final Integer index = shuffleOrder.get(i);
            valid = index != null && index >= 0 && index < n && !seen[index];
            if (valid) seen[index] = true;
        }
        if (!valid) {
            shuffle();
        }
        // Always true in SHUFFLE mode, and the order it leaves is then a valid permutation.
        return true;
    }

    /** Whether the screen's tracks hold a remote playlist, which expanding turns into streams. */
    public static boolean isExpandable(final Context context) {
        // Reads the screen's track-type words; a single PLAYLIST entry is enough.
        for (final String type : context.getResources().getStringArray(R.array.Audio592368_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the table that the track resources and saved files rely on: each track-type word
     * ("audio", "remote", "stream", "playlist") reads back as its type, and only STREAM is live.
     * Throws IllegalStateException when they are out of step; it changes nothing.
     */
    public static void checkConsistency() {
        for (final AudioItem.Type type : AudioItem.Type.values()) {
            // Lower-casing with Locale.ROOT keeps the round trip independent of the device
            // language.
            if (AudioItem.Type.fromString(type.name().toLowerCase(Locale.ROOT)) != type
                    || type.isLiveStream() != (type == AudioItem.Type.STREAM)) {
                throw new IllegalStateException("track type table out of step at " + type);
            }
        }
    }

    /**
     * Saves every field except playerState. The timestamp comes from the writer rather than a
     * field, and load() reads it back.
     */
    private JSONObject toJson(final long timestamp) throws JSONException {
        final JSONArray list = new JSONArray();
        for (final AudioItem item : items) {
            list.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        // A null value leaves its key out, and reads back as null.
        return new JSONObject().put("id", id).put("title", title).put("artist", artist).put("album", album)
                .put("imageUrl", imageUrl).put("genre", genre).put("path", path).put("ownerClass", ownerClass)
                .put("audioFolder", audioFolder).put("shuffleMode", name(shuffleMode)).put("updateMode", name(updateMode))
                .put("repeatMode", name(repeatMode)).put("source", name(source)).put("items", list)
                .put("currentIndex", currentIndex).put("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null)
                .put("timestamp", timestamp);
    }

    /**
     * Missing or null keys become null fields, the modes included. items and currentIndex are
     * required and throw JSONException when absent, and an unknown enum name throws
     * IllegalArgumentException, which load() turns into an IOException.
     */
    private static Playlist fromJson(final JSONObject o) throws JSONException {
        final Playlist p = new Playlist();
        p.id = text(o, "id"); p.title = text(o, "title"); p.artist = text(o, "artist"); p.album = text(o, "album");
        p.imageUrl = text(o, "imageUrl"); p.genre = text(o, "genre"); p.path = text(o, "path");
        p.ownerClass = text(o, "ownerClass"); p.audioFolder = text(o, "audioFolder");
        p.shuffleMode = constant(o, "shuffleMode", ShuffleMode.class);
        p.updateMode = constant(o, "updateMode", UpdateMode.class);
        p.repeatMode = constant(o, "repeatMode", RepeatMode.class);
        p.source = constant(o, "source", PlaylistExpander.ExpanderState.class);
        final JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            final JSONObject j = list.getJSONObject(i);
            // The type goes through valueOf on the stored enum name, matching how toJson writes
            // it, not through Type.fromString.
            final AudioItem item = new AudioItem(text(j, "uri"), text(j, "title"), text(j, "description"),
                    AudioItem.Type.valueOf(j.getString("type")));
            item.artist = text(j, "artist"); item.album = text(j, "album"); item.year = text(j, "year");
            p.items.add(item);
        }
        p.currentIndex = o.getInt("currentIndex");
        // An absent or null shuffleOrder stays null; in SHUFFLE mode isShuffled replaces it on
        // first use.
        p.shuffleOrder = null;
        if (!o.isNull("shuffleOrder")) {
            final JSONArray order = o.getJSONArray("shuffleOrder");
            p.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
        }
        return p;
    }

    private static String name(final Enum<?> value) {
        return value != null ? value.name() : null;
    }

    private static String text(final JSONObject o, final String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, so both read as null.
        return o.isNull(key) ? null : o.getString(key);
    }

    private static <E extends Enum<E>> E constant(final JSONObject o, final String key, final Class<E> type) throws JSONException {
        return o.isNull(key) ? null : Enum.valueOf(type, o.getString(key));
    }

    /** Reads the stream as UTF-8 text (without a byte order mark); more than limit bytes is an error. */
    private static String readText(final InputStream in, final int limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            // The size is checked after each chunk: with a limit of 65536, reading fails as soon
            // as 65537 bytes have arrived.
            if (out.size() > limit) {
                throw new IOException("more than " + limit + " bytes");
            }
        }
        final String text = new String(out.toByteArray(), UTF8);
        // Dropping a leading U+FEFF lets the JSON parser and the line patterns see the first real
        // character.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /** Reads a playlist file from the app's files, or writes a playlist there (as JSON text). */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop a load in progress. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** For load(). */
        public PlaylistLoader() {
        }

        /** For write(). */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads context.getFileStreamPath(file): FileNotFoundException when it is absent, an
         * IOException when it is not a playlist. Ends FINISHED, FAILED, or CANCELLED if cancelled
         * meanwhile (then it keeps nothing).
         */
        public void load(final Context context, final String file) throws IOException {
            // RUNNING is set before the file is opened, so a cancel made during the read is seen
            // at the end.
            state = LoaderState.RUNNING;
            boolean done = false;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(file))) {
                // Files larger than 16 << 20 bytes (16 MiB) fail with an IOException.
                final JSONObject o = new JSONObject(readText(in, 16 << 20));
                final Playlist loaded = fromJson(o);
                final long written = o.getLong("timestamp");
                // When cancelled meanwhile, playlist and timestamp keep their earlier values.
                if (!isCancelled()) {
                    playlist = loaded;
                    timestamp = written;
                    done = true;
                }
            } catch (JSONException | RuntimeException e) {
                // JSON and runtime failures, such as an unknown enum name, come out as IOException
                // with the cause kept; a plain IOException, such as a missing file, passes through
                // unchanged.
                throw new IOException("malformed playlist file " + file, e);
            } finally {
                // A cancel is never overwritten; otherwise any exception, a missing file included,
                // ends the load FAILED.
                if (!isCancelled()) {
                    state = done ? LoaderState.FINISHED : LoaderState.FAILED;
                }
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(final DataOutputStream out) throws IOException {
            // Set before serialising and kept on the loader, so the caller can read the time that
            // was written.
            timestamp = System.currentTimeMillis();
            try {
                // Writes the JSON as UTF-8 bytes with no length prefix; readText reads it back up
                // to the end of the stream.
                out.write(playlist.toJson(timestamp).toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from the four track arrays of the resources (files, titles, descriptions,
     * types). build() takes the entries as they are; expand() first replaces each "playlist" entry
     * (a .pls or .m3u URL) by the streams it lists.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, LOCAL, REMOTE, FINISHED, FAILED, CANCELLED }

        /**
         * Applies to both connecting and reading each remote playlist.
         */
        private static final int TIMEOUT_MS = 5000;
        /**
         * Matches lines such as "File1=..." or "title3 = ..." in any case; the number has at most
         * nine digits, so Integer.valueOf cannot overflow.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d{1,9})\\s*=(.*)");
        /**
         * Finds a FileN= line anywhere in the text; if one exists the text is read as .pls,
         * otherwise as .m3u.
         */
        private static final Pattern PLS_FILE_LINE = Pattern.compile("(?im)^\\s*File\\d{1,9}\\s*=");

        /** Also the id of the playlist; its first segment is the assets folder of the tracks. */
        public String path;
        public String ownerClass, artist, album, imageUrl, genre;
        /** Where the playlist comes from: LOCAL (the resources as they are) or REMOTE (expanded). */
        public ExpanderState source;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        private final String title;
        private List<AudioItem> items = new ArrayList<>();
        private Playlist result;

        /** The screen's expander: the playlist is titled after the screen. */
        public PlaylistExpander(final Context context) {
            // path stays null here, so the built playlist has no id and no audioFolder until a
            // caller sets path.
            this(null, context.getString(R.string.Audio592368_activity_title));
        }

        /** Re-expands a playlist, keeping its id (path) and title. */
        public PlaylistExpander(final String id, final String title) {
            this.path = id;
            this.title = title;
        }

        public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // Without fetching, PLAYLIST entries stay as ordinary items holding their URL.
            items = tracks(files, titles, descriptions, types, false);
        }

        public Playlist build() {
            final Playlist p = new Playlist();
            p.id = path; p.path = path; p.title = title; p.artist = artist; p.album = album; p.imageUrl = imageUrl;
            p.genre = genre; p.ownerClass = ownerClass;
            // The folder is the text before the first '/': path "tracks/main" gives "tracks", and
            // a path without '/' is used whole.
            p.audioFolder = path != null ? path.split("/", 2)[0] : null;
            p.updateMode = updateMode; p.shuffleMode = shuffleMode; p.repeatMode = repeatMode; p.source = source;
            p.items = new ArrayList<>(items);
            // A new shuffle order is made on every build, whatever the shuffleMode.
            p.shuffle();
            // A cancel is not overwritten; the result is still stored, but toPlaylist hides it.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return result = p;
        }

        /** Fetches the remote playlists (on the caller's thread); FAILED when no track is left at all. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // A cancel that came before the start (the manager's CANCEL or onDestroy) stands.
            synchronized (this) {
                // The check and the switch to RUNNING share the lock with cancel(), so a cancel
                // either comes first and ends the run here or comes later and is seen by the
                // checks below.
                if (isCancelled()) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            // A source set by the caller is kept; only an unset one becomes REMOTE.
            if (source == null) {
                source = ExpanderState.REMOTE;
            }
            final List<AudioItem> expanded = tracks(files, titles, descriptions, types, true);
            if (!isCancelled()) {
                // No tracks at all, for example a single playlist entry whose fetch failed, ends
                // FAILED and keeps the old items and result.
                if (expanded.isEmpty()) {
                    state = ExpanderState.FAILED;
                } else {
                    items = expanded;
                    build();
                }
            }
            return this;
        }

        /** The playlist made by build() or expand(); null when cancelled or failed. */
        public Playlist toPlaylist() {
            return isCancelled() || state == ExpanderState.FAILED ? null : result;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private List<AudioItem> tracks(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types, final boolean fetch) {
            final List<AudioItem> list = new ArrayList<>();
            // Stops early on a cancel and returns the tracks gathered so far; expand then discards
            // them.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final String title = at(titles, i), description = at(descriptions, i);
                final AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
                // Non-playlist entries, and every entry when not fetching, keep the file, title,
                // description and type as given.
                if (!fetch || type != AudioItem.Type.PLAYLIST) {
                    list.add(new AudioItem(files[i], title, description, type));
                    continue;
                }
                try {
                    for (final AudioItem stream : fetchStreams(files[i])) {
                        // A stream keeps its own title from the playlist file and takes the
                        // entry's title only when it has none; the description always comes from
                        // the entry.
                        if (stream.title == null) stream.title = title;
                        stream.description = description;
                        list.add(stream);
                    }
                } catch (IOException e) {
                    // An entry that can't be fetched is left out.
                }
            }
            return list;
        }

        private static String at(final String[] values, final int index) {
            // The files array sets the count; a missing or shorter array gives an empty string for
            // the missing places.
            return values != null && index < values.length ? values[index] : "";
        }

        /** Fetches a .pls or .m3u playlist over HTTP and lists its entries. */
        private static List<AudioItem> fetchStreams(final String address) throws IOException {
            final URL url = new URL(address);
            // startsWith("http") admits both http and https; any other protocol is refused before
            // connecting.
            if (!url.getProtocol().startsWith("http")) {
                throw new IOException("not an HTTP URL: " + address);
            }
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // Only 200 is accepted, so other 2xx codes are refused as well.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                final String text;
                try (InputStream in = connection.getInputStream()) {
                    // Bodies larger than 64 KiB are refused.
                    text = readText(in, 64 << 10);
                }
                return PLS_FILE_LINE.matcher(text).find() ? parsePls(url, text) : parseM3u(url, text);
            } finally {
                connection.disconnect();
            }
        }

        /** The FileN entries of a .pls in N order, titled by the matching TitleN (else null). */
        static List<AudioItem> parsePls(final URL base, final String text) {
            // The TreeMap orders entries by number, so File10 follows File2 whatever the line
            // order; a repeated number keeps its last value.
            final Map<Integer, String> files = new TreeMap<>();
            final Map<Integer, String> titles = new HashMap<>();
            for (final String line : text.split("\r?\n|\r")) {
                final Matcher m = PLS_LINE.matcher(line.trim());
                if (m.matches()) {
                    (m.group(1).equalsIgnoreCase("File") ? files : titles).put(Integer.valueOf(m.group(2)), m.group(3).trim());
                }
            }
            final List<AudioItem> streams = new ArrayList<>();
            for (final Map.Entry<Integer, String> file : files.entrySet()) {
                // A FileN without a TitleN gets a null title; a TitleN without a FileN is ignored.
                addStream(streams, base, file.getValue(), titles.get(file.getKey()));
            }
            return streams;
        }

        /** The URL lines of an .m3u, each titled by the #EXTINF line before it (else null). */
        static List<AudioItem> parseM3u(final URL base, final String text) {
            final List<AudioItem> streams = new ArrayList<>();
            String title = null;
            for (final String raw : text.split("\r?\n|\r")) {
                final String line = raw.trim();
                // Example: "#EXTINF:-1,Radio One" gives the title "Radio One"; a line without a
                // comma gives null.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    final int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    addStream(streams, base, line, title);
                    // A title applies to the next URL line only; other '#' lines in between do not
                    // clear it.
                    title = null;
                }
            }
            return streams;
        }

        /** Adds a STREAM entry, resolving a relative URL against the playlist's; a bad URL is skipped. */
        private static void addStream(final List<AudioItem> streams, final URL base, final String uri, final String title) {
            if (uri.isEmpty()) {
                return;
            }
            try {
                // An absolute uri is kept and a relative one is resolved: "b.mp3" against a
                // playlist URL ending in "/list/a.m3u" becomes the same host's "/list/b.mp3". An
                // empty title becomes null.
                streams.add(new AudioItem(new URL(base, uri).toString(), title == null || title.isEmpty() ? null : title,
                        null, AudioItem.Type.STREAM));
            } catch (MalformedURLException e) {
                // skipped
            }
        }
    }
}
