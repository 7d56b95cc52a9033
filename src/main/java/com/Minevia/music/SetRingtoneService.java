package com.Minevia.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            if (item == null) {
                throw new IllegalArgumentException("no audio item");
            }
            File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), directory(type));
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type).putExtra(RINGTONE_URI, uri);
        } catch (IOException | RuntimeException e) {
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
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String path = AudioItem.baseUri(item.uri);
        File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
        try (InputStream in = open(item, audioFolder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    private InputStream open(final AudioItem item, final String audioFolder) throws IOException {
        if (item.isAsset()) {
            // As the screen does: folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            boolean noFolder = audioFolder == null || audioFolder.isEmpty();
            return getAssets().open(noFolder ? item.uri : audioFolder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Adds the file to MediaStore as a sound of the type, replacing a row for the same path. */
    private Uri register(final File file, final String title, final int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && !title.isEmpty() ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A resolver without the MediaStore provider (as under Robolectric) answers null.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
