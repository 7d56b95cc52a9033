/*
 * Closes dialog 3 of the owner and shows a long toast saying the track info could not be fetched.
 */
package com.Minevia.music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio592368 owner;

    TrackInfoErrorRunnable(final Audio592368 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
