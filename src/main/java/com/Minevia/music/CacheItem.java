/*
 * A mutable record for one track. Each field is volatile on its own, so a single write is seen by
 * other threads, but a change to several fields is not made as one step.
 */
package com.Minevia.music;

/**
 * One entry of an AudioCacheMap: the state of a remote track and its downloaded file.
 * The fields are volatile because the map is read and written from several threads.
 */
public class CacheItem {

    /** Download and playback states of a cached track. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public volatile Status status = Status.READY;
    /* set once the file is completely downloaded */
    public volatile boolean downloaded;
    /* the file name only; the map joins it with its directory */
    public volatile String fileName = "";
    /* download progress in percent */
    public volatile int progress;
    /* playback position in milliseconds */
    public volatile int position;

    /**
     * A fresh item in the READY state, for keys that are not tracked.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller can change it without touching any other
        // entry.
        return new CacheItem();
    }
}
