/*
 * Declares the single callback that delivers a track's tags.
 */
package com.Minevia.music;

/**
 * Receives a track's tags (null when they could not be read).
 */
interface TrackDetailsListener {
    void onTrackDetails(AudioTrackInfo info);
}
