/*
 * Handles one sound-setting request per intent on the IntentService worker thread. onHandleIntent
 * picks the public folder, then either has MediaStore create the file and fills it (store) or
 * writes the file itself and registers it (copy, then register), and finally sets the default
 * sound. Both paths get their bytes from transfer, which copies the stream that open gives for an
 * asset or an HTTP URL. Every IOException or RuntimeException is turned into an ERROR broadcast,
 * so each non-null intent ends in exactly one local broadcast.
 */
package com.Minevia.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset or a remote file) to the public Ringtones, Notifications or Alarms
 * folder, adds it to MediaStore and makes it the default sound of that type. The outcome is
 * broadcast locally as {@link #RINGTONE_SET} (with the type and the sound's uri) or {@link #ERROR}
 * (with a message).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Minevia.music.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no item or type, so it is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type defaults to the ringtone. An unsupported number makes directory throw,
        // which becomes an ERROR broadcast before anything is written.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Thrown rather than returned, so a missing item is reported through the same ERROR
            // path as every other failure.
            if (item == null) {
                throw new IllegalArgumentException("no audio item");
            }
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            // From Android 10 MediaStore owns the public folders: it makes the file and names it.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? store(item, folder, directory(type), type)
                    : register(copy(item, folder, directory(type)), item.title, type);
            // Reached only after the file is fully written and registered; any earlier failure
            // skips it and leaves the previous default in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type).putExtra(RINGTONE_URI, uri);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message; toString then still gives at least the exception's
            // class.
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            result = new Intent(ERROR).putExtra(RINGTONE_TYPE, type)
                    .putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_sound, reason));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String directory(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("unknown sound type " + type);
        }
    }

    /** Copies the track into the public directory, under the file name of its uri. */
    private File copy(final AudioItem item, final String audioFolder, final String directory) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing directory is used as it is; if a missing one cannot be created, the method
        // stops before any file is opened.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A file of the same name is overwritten, so setting the same track again reuses its file.
        File file = new File(dir, fileName(item));
        try (OutputStream out = new FileOutputStream(file)) {
            transfer(item, audioFolder, out);
        } catch (IOException e) {
            // A partial copy is removed, so a broken sound is not left behind in the public
            // folder.
            file.delete();
            throw e;
        }
        return file;
    }

    /** Adds a sound of the type to MediaStore in the public directory and writes the track into its file. */
    private Uri store(final AudioItem item, final String audioFolder, final String directory, final int type) throws IOException {
        String name = fileName(item);
        ContentValues values = values(item.title, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // RELATIVE_PATH puts the new row in the sound's public folder, for example Ringtones/ for
        // TYPE_RINGTONE.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        ContentResolver resolver = getContentResolver();
        // insert can answer null; the query is then skipped, and the null cursor leads to the
        // IOException below.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The DATA column gives the path on disk of the file MediaStore created for this row.
        try (Cursor row = uri == null ? null : resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (row == null || !row.moveToFirst()) {
                throw new IOException("MediaStore refused " + name);
            }
            // The file MediaStore named is this app's own, so it is written through its path.
            File file = new File(row.getString(0));
            // The folder may not exist yet. The result of mkdirs is not checked, because the open
            // below fails anyway if the folder is still missing.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                transfer(item, audioFolder, out);
            }
        } catch (IOException e) {
            // The inserted row is deleted on failure, so no empty entry is left in MediaStore.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        }
        return uri;
    }

    private static String fileName(final AudioItem item) {
        String path = AudioItem.baseUri(item.uri);
        // Takes the text after the last '/': "sounds/bell.mp3" gives "bell.mp3". With no '/',
        // lastIndexOf gives -1 and the whole path is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void transfer(final AudioItem item, final String audioFolder, final OutputStream out) throws IOException {
        try (InputStream in = open(item, audioFolder)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream and never 0 for a non-empty buffer, so the
            // loop copies every byte.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private InputStream open(final AudioItem item, final String audioFolder) throws IOException {
        if (item.isAsset()) {
            // As the screen does: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            boolean noFolder = audioFolder == null || audioFolder.isEmpty();
            return getAssets().open(noFolder ? item.uri : audioFolder + "/" + item.uri);
        }
        // Any uri that is not an asset is opened as a URL. A scheme whose connection is not HTTP
        // fails the cast with a ClassCastException, which is reported as ERROR like any other
        // failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // getResponseCode makes the request. Only 200 is accepted, so a 206 or a 404 ends the
        // transfer with an IOException.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is released here because no stream is returned for the caller to
            // close.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Adds the file to MediaStore as a sound of the type, replacing a row for the same path. */
    private Uri register(final File file, final String title, final int type) {
        String path = file.getAbsolutePath();
        ContentValues values = values(title, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        // Removing any row for this path first keeps repeated settings of the same file from
        // piling up duplicate entries.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A resolver without the MediaStore provider answers null.
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static ContentValues values(final String title, final String fileName, final int type) {
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name, for example "bell.mp3".
        values.put(MediaStore.MediaColumns.TITLE, title != null && !title.isEmpty() ? title : fileName);
        // The MIME type is fixed, whatever format the track actually has.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For each of the three supported types exactly one flag is true, and the other two are
        // written as false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }
}
