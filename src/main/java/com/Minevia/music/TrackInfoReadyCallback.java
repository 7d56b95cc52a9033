/*
 * Shows received track details: closes dialog 3 and ends the request, takes title and description
 * from the item and artist, album and year from the details, falling back to empty strings when
 * the details are null. The shoutcast text is always cleared, and the fields are set before
 * updateTrackInfo, refreshControls and showDialog(2) run.
 */
package com.Minevia.music;

final class TrackInfoReadyCallback implements TrackDetailsListener {
    final Audio592368 owner;
    final AudioItem item;

    TrackInfoReadyCallback(final Audio592368 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final AudioTrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.finishTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.refreshControls();
        this.owner.showDialog(2);
    }
}
