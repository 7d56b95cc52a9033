/*
 * Background task that reads an asset track's tags through RemoteTrackInfoTask.retrieve and hands
 * them to a listener on the main thread.
 */
package com.Minevia.music;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset, then closes its descriptor. The listener gets a null link URL,
 * and null info when the asset cannot be read; it is not called when the task is cancelled.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioTrackInfo> {
    private final RemoteTrackInfoTask.Listener listener;

    AssetTrackInfoTask(final RemoteTrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioTrackInfo doInBackground(final AssetFileDescriptor... assets) {
        try {
            return RemoteTrackInfoTask.retrieve(null, assets[0]);
        } finally {
            // The finally block closes the descriptor whether retrieve returns or throws, so the
            // task always releases the descriptor it was given.
            try {
                assets[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioTrackInfo info) {
        listener.trackInfoReceived(null, info);
    }
}
