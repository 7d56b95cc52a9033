/*
 * Fetches the status page at /7.html on the same scheme, host and port as a stream URI, off the
 * main thread, and hands the parsed result to a listener on the main thread. doInBackground stores
 * the stream URI in a field and onPostExecute reads it back, so the listener learns which stream
 * the metadata belongs to. This depends on AsyncTask running those two steps in that order for one
 * execute call. A bad URI, a reply other than 200, an I/O error or a runtime error while parsing
 * all become ShoutcastMetadata.empty() instead of an exception.
 */
package com.Minevia.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Fetches the /7.html page of a stream's Shoutcast server. The listener gets
 * {@link ShoutcastMetadata#empty()} when the page is missing or malformed; it is not called when
 * the task is cancelled.
 */
final class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    interface Listener {
        void trackInfoReceived(String linkUrl, ShoutcastMetadata trackInfo);
    }

    // Shoutcast v1 answers a client without a browser User-Agent with the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for both the connect and the read timeouts, so a silent server ends the task after
     * about five seconds in each phase.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private String streamUri;

    ShoutcastMetadataTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(final String... uris) {
        // Only the first argument is used, and this line runs before the try, so an empty argument
        // array throws instead of giving empty metadata.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URI stream = new URI(streamUri);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            return ShoutcastMetadata.parse(read(connection.getInputStream()));
        } catch (IOException | URISyntaxException | RuntimeException e) {
            // RuntimeException is caught as well, so a failure while parsing the page also ends as
            // empty metadata.
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastMetadata metadata) {
        listener.trackInfoReceived(streamUri, metadata);
    }

    /** Reads at most MAX_PAGE_BYTES, so a server sending audio instead cannot hold the task. */
    private static String read(final InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so the text can exceed the cap by less than
            // one buffer: at 16383 bytes, one more full read makes 20479. A read returns -1 at the
            // end of the stream, which stops the loop.
            while (out.size() < MAX_PAGE_BYTES && (n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are always decoded as UTF-8, whatever charset the server declares, and a
            // multi-byte character cut off at the cap decodes as a replacement character.
            return out.toString("UTF-8");
        }
    }
}
