/*
 * Fills the owner's track info from the item alone: closes dialog 3, ends the request, refreshes
 * controls, takes title and description from the item with the other fields blank, then updates
 * the info and shows dialog 2, so the fields are set before display.
 */
package com.Minevia.music;

final class TrackInfoFallback implements Runnable {
    final Audio592368 owner;
    final AudioItem item;

    TrackInfoFallback(final Audio592368 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoRequest();
        this.owner.refreshControls();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
