package com.Minevia.music;

/**
 * Passes loaded track info to the owner. A failure only records its stream uri for the codes -1
 * and -3.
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
    public final void onFailure(final String uri, final int errorCode) {
        // Any other code returns without touching lastBadStreamUri.
        if (errorCode != -3) {
            if (errorCode != -1) {
                return;
            }
        }
        this.owner.lastBadStreamUri = uri;
    }
}
