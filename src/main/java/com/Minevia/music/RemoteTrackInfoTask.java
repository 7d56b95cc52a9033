package com.Minevia.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file with MediaMetadataRetriever. The listener gets null
 * when the file cannot be read; it is not called when the task is cancelled.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, AudioTrackInfo> {
    interface Listener {
        void trackInfoReceived(String linkUrl, AudioTrackInfo trackInfo);
    }

    private final Listener listener;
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
     * Reads the tags from the asset descriptor when given, otherwise from the URL. Null on failure.
     */
    static AudioTrackInfo retrieve(final String url, final AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return new AudioTrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
