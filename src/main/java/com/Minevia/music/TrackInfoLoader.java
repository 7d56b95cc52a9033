/*
 * Only nests LoadListener, whose two callbacks report either loaded stream metadata or a URI with
 * an error code.
 */
package com.Minevia.music;

/**
 * Holds the listener type of a stream metadata load.
 */
final class TrackInfoLoader {
    interface LoadListener {
        void onLoaded(ShoutcastMetadata info);

        void onFailure(String uri, int errorCode);
    }
}
