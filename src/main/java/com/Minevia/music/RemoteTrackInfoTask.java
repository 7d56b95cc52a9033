/*
 * Reads the title, artist, album and year tags of one remote track off the main thread and hands
 * them to a listener together with the URL it was asked about. doInBackground keeps the URL and
 * calls retrieve, and onPostExecute passes that result on. retrieve is static and also accepts an
 * asset descriptor, a path that doInBackground never takes.
 */
package com.Minevia.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever. The listener gets null
 * when the file cannot be read or has no tags; it is not called when the task is cancelled.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, AudioTrackInfo> {
    interface Listener {
        void trackInfoReceived(String linkUrl, AudioTrackInfo trackInfo);
    }

    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute, so the listener gets the URL that
     * produced this very result.
     */
    private String url;

    RemoteTrackInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioTrackInfo doInBackground(final String... urls) {
        url = urls[0];
        return retrieve(url, null);
    }

    @Override
    protected void onPostExecute(final AudioTrackInfo info) {
        listener.trackInfoReceived(url, info);
    }

    /**
     * Reads the tags from the asset descriptor when given, otherwise from the URL. Null on failure
     * or when the file has no tags at all.
     */
    static AudioTrackInfo retrieve(final String url, final AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file without tags gives null, so the screen shows the playlist title.
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            return new AudioTrackInfo(title, artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on every path, and its own failure is swallowed so it cannot replace
            // the result being returned.
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
