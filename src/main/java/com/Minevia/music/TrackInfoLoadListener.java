package com.Minevia.music;

/**
 * Passes loaded track info to the owner. A failure only records its HTML for the codes -1 and -3.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {
    final Audio592368 owner;
    final AudioItem item;

    TrackInfoLoadListener(final Audio592368 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastMetadata info) {
        this.owner.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onFailure(final String html, final int numAttempts) {
        // Any other code returns without touching lastBadHtml.
        if (numAttempts != -3) {
            if (numAttempts != -1) {
                return;
            }
        }
        this.owner.lastBadHtml = html;
    }
}
