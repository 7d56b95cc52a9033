/*
 * Queues download requests and handles them one at a time on the IntentService worker thread,
 * streaming each HTTP body into its file and broadcasting progress locally. Cancels travel another
 * way: onStartCommand, on the main thread, records a cancel time per uri in a concurrent map, and
 * the worker reads it between buffer reads and before each outcome. Every broadcast copies the
 * request's extras, so receivers can match a result to its request.
 */
package com.Minevia.music;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER and refusing HTTP
 * errors and the UNACCEPTABLE_MIME_TYPES. Broadcasts FileDownloader.broadcast.DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES: 0 when unknown), DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying the request's extras. Action CANCEL (FROM_URI, TIMESTAMP) drops
 * the requests for that uri made up to TIMESTAMP: the running one stops and its partial file is
 * deleted, a queued one reports CANCELLED when its turn comes.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.Minevia.music.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.Minevia.music.extra.";

    /* the latest cancel time of each uri */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel acts here, while a download runs; it is still queued, where it does nothing.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Without TIMESTAMP the cancel takes the current time, dropping every request for that
            // uri stamped up to now; a later cancel overwrites the earlier time.
            if (uri != null) cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued as well; onHandleIntent returns at once when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || CANCEL.equals(request.getAction())) return;
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri applies to
        // it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || path == null) {
            broadcast(request, "ERROR", getString(R.string.download_error, uri, "no uri or path"));
            return;
        }
        // Checked before any network work, so a request cancelled while queued reports CANCELLED
        // without connecting.
        if (isCancelled(uri, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Example: 404 gives 4 and is refused as an error, while 200 or 206 go on.
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters after ';' are dropped and case is ignored: "Text/HTML; charset=utf-8"
                // matches a refused "text/html".
                String mime = type.split(";")[0].trim();
                for (String refusedType : refused) {
                    if (refusedType.equalsIgnoreCase(mime)) throw new IOException("refused type " + mime);
                }
            }
            // An unknown length (-1) becomes 0, which receivers read as unknown. reported starts
            // at 0, so the first chunk is reported at once.
            long total = Math.max(0, connection.getContentLength()), written = 0, reported = 0;
            File folder = file.getParentFile();
            // Creates missing parent folders; FileOutputStream then truncates any existing file at
            // the path.
            if (folder != null) folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The cancel check comes after each read, so the chunk read after a cancel is not
                // written.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(uri, timestamp); ) {
                    out.write(buffer, 0, n);
                    written += n;
                    // progress goes out at most four times a second
                    if (SystemClock.elapsedRealtime() - reported >= 250) {
                        reported = SystemClock.elapsedRealtime();
                        broadcastProgress(request, written, total);
                    }
                }
            }
            if (isCancelled(uri, timestamp)) {
                // A cancel that came during the loop leaves a partial file, which is removed.
                file.delete();
                broadcast(request, "CANCELLED", null);
            } else {
                // Example: an unknown total of 0 with 50000 bytes written reports 50000 of 50000
                // as the final progress.
                broadcastProgress(request, written, Math.max(total, written));
                broadcast(request, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            file.delete();
            // The partial file is deleted on any failure; if a cancel was recorded meanwhile, the
            // outcome is CANCELLED rather than ERROR.
            if (isCancelled(uri, timestamp)) {
                broadcast(request, "CANCELLED", null);
            } else {
                // Falls back to the exception's toString when it has no message.
                broadcast(request, "ERROR", getString(R.string.download_error, uri, e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /* whether a cancel for the uri came after the request made at timestamp */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        // The comparison is inclusive. Example: a request stamped 1000 and a cancel at 1000 is
        // cancelled, while a request stamped 1001 runs.
        return cancelled != null && cancelled >= timestamp;
    }

    private void broadcastProgress(Intent request, long written, long total) {
        Intent intent = new Intent("com.Minevia.music.FileDownloader.broadcast.PROGRESS")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request)
                .putExtra(EXTRA + "PROGRESS_BYTES", written)
                .putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = new Intent("com.Minevia.music.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
        if (errorMessage != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
