/*
 * An AsyncTask that deletes a single path in the background and passes the boolean result to the
 * callback on the main thread.
 */
package com.Minevia.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * execute(path) deletes the file off the main thread, then tells the callback on the main thread
 * whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; no argument or a null path gives false without touching the
        // file system.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) callback.onDeleted(result);
    }
}
