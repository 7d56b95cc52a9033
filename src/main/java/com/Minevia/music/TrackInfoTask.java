package com.Minevia.music;

import android.os.AsyncTask;

/**
 * Base of the track info fetches, so the screen can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
