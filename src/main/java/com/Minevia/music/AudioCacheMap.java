/*
 * Tracks per-track download and playback state for one cache file, and owns the files its items
 * name in a fixed external-storage folder. The setters create an item only when they store a
 * non-default value, so resetting an untracked key adds nothing. Each real change calls changed,
 * which passes the item's status to statusListener. Replacing a file through setPath also deletes
 * the old file and reports it to removalListener. toJson and fromJson give the saved form, and
 * mergeFrom folds a loaded map into a live one.
 */
package com.Minevia.music;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file by key (the track's uri). Thread-safe: the items sit in a
 * ConcurrentHashMap and their fields are volatile. Every change made through a setter is reported
 * to statusListener, which is how the owner learns that the map needs saving.
 */
public class AudioCacheMap {

    /** Told when setPath replaced a file and deleted the old one, with the result of the delete. */
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean result);
    }

    /** Stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile RemovalListener removalListener;
    public volatile AudioCacheInterface.StatusListener statusListener;

    /**
     * Keys are track uris; null and empty keys are never stored, since item rejects them.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /** The folder on external storage that holds the downloaded files. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Music/AudioCache").getPath();
    }

    /** The full path of the item's file, "" when it has none. */
    public String getPath(String key) {
        CacheItem item = item(key, false);
        // Items store bare file names; the directory is joined on every read.
        return item == null || item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /** A path in the directory, named after the uri's last segment, that no file or item uses yet. */
    public String newPath(String uri) {
        String name = uri == null ? null : Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. the segment "my song.mp3" becomes "my_song.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty or dot-leading name gets an "audio" prefix, e.g. ".mp3" becomes "audio.mp3" and
        // an empty name becomes "audio".
        if (name.isEmpty() || name.startsWith(".")) name = "audio" + name;
        int dot = name.lastIndexOf('.');
        // dot > 0 stops a leading dot from counting as an extension; for "song.mp3", base is
        // "song" and extension is ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Tries the name, then base-1, base-2 and so on, until neither a file on disk nor any
        // item's fileName uses it, e.g. song.mp3, then song-1.mp3.
        for (int n = 1; file.exists() || isFileNameUsed(file.getName()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Stores the file name of the path for the key. A different file held before is deleted (its
     * download flag is cleared) and removalListener gets the result.
     */
    public void setPath(String key, String path) {
        String name = path == null ? "" : new File(path).getName();
        // A null or empty path only acts on an existing item; a non-empty one creates the item if
        // needed.
        CacheItem item = item(key, !name.isEmpty());
        if (item == null) return;
        String old;
        // Locking the item makes read-and-replace atomic against another setPath, so each old name
        // reaches exactly one caller and is deleted once.
        synchronized (item) {
            old = item.fileName;
            if (old.equals(name)) return;
            item.fileName = name;
            // The new file starts as not downloaded; a caller marks completion with setFlag
            // afterwards, as AudioCacheUpdater does.
            item.downloaded = false;
        }
        changed(key, item);
        File oldFile = new File(getDirectory(), old);
        // old differs from the new name here, so the file now referenced is never the one removed.
        if (!old.isEmpty() && oldFile.exists()) {
            boolean result = oldFile.delete();
            RemovalListener listener = removalListener;
            if (listener != null) listener.onRemoved(key, oldFile.getPath(), result);
        }
    }

    /** The item of the key, CacheItem.empty() when the key is not tracked. */
    public CacheItem getItem(String key) {
        CacheItem item = item(key, false);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String key) {
        return item(key, false) != null;
    }

    /** Whether the item's file is completely downloaded. */
    public boolean isCached(String key) {
        CacheItem item = item(key, false);
        return item != null && item.downloaded;
    }

    public void setFlag(String key, boolean flag) {
        // Setting the flag to true creates the item; clearing it on an untracked key does nothing.
        CacheItem item = item(key, flag);
        // An unchanged value returns before changed, so listeners hear only real changes; the same
        // holds for the setters below.
        if (item == null || item.downloaded == flag) return;
        item.downloaded = flag;
        changed(key, item);
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Only a status other than READY creates an item.
        CacheItem item = item(key, status != CacheItem.Status.READY);
        if (item == null || item.status == status) return;
        item.status = status;
        changed(key, item);
    }

    /** Sets the download progress in percent. */
    public void setProgress(String key, int progress) {
        // Only a non-zero progress creates an item; 0 on an untracked key adds nothing.
        CacheItem item = item(key, progress != 0);
        if (item == null || item.progress == progress) return;
        item.progress = progress;
        changed(key, item);
    }

    /** Sets the playback position in milliseconds. */
    public void setPosition(String key, int position) {
        CacheItem item = item(key, position != 0);
        if (item == null || item.position == position) return;
        item.position = position;
        changed(key, item);
    }

    /** Adds the other map's items that this one lacks, and those downloaded where this one's is not. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue(), ours = items.get(entry.getKey());
            // A downloaded item from the other map wins over a local one that is not downloaded;
            // every other conflict keeps the local item. No listener is told of merged items.
            if (ours == null || (theirs.downloaded && !ours.downloaded)) {
                // Copied, so later changes in the other map do not reach this one.
                items.put(entry.getKey(), copy(theirs));
            }
        }
    }

    /** The map as {"uri": {"status", "downloaded", "fileName", "progress", "position"}, ...}. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName)
                    .put("progress", item.progress).put("position", item.position));
        }
        return json;
    }

    /**
     * Reads a map written by toJson, without listeners. A download that was running when the map
     * was saved comes back QUEUED, so it is started again.
     */
    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            try {
                // A missing or unknown status word makes valueOf throw, and the item falls back to
                // READY.
                item.status = CacheItem.Status.valueOf(object.optString("status"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.READY;
            }
            // A download saved mid-way is put back in the queue; its stored progress is kept.
            if (item.status == CacheItem.Status.DOWNLOADING) item.status = CacheItem.Status.QUEUED;
            item.downloaded = object.optBoolean("downloaded");
            item.fileName = object.optString("fileName");
            item.progress = object.optInt("progress");
            item.position = object.optInt("position");
            map.items.put(key, item);
        }
        return map;
    }

    /* the item of the key, added when create is set; null for an empty key */
    private CacheItem item(String key, boolean create) {
        if (key == null || key.isEmpty()) return null;
        CacheItem item = items.get(key);
        if (item == null && create) {
            // putIfAbsent settles a race between two creators: the item that got in first is
            // returned to both.
            CacheItem added = items.putIfAbsent(key, item = new CacheItem());
            if (added != null) item = added;
        }
        return item;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * Only the status is reported; a listener reads the item through getItem to see the other
     * fields.
     */
    private void changed(String key, CacheItem item) {
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, item.status);
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.status = from.status;
        item.downloaded = from.downloaded;
        item.fileName = from.fileName;
        item.progress = from.progress;
        item.position = from.position;
        return item;
    }
}
