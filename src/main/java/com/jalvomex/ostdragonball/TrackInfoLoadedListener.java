/*
 * Fills the owner's track-info fields from a fetched TrackInfo, closes dialog 3, refreshes the
 * playlist view and opens dialog 2. The title and description always come from the item, not the
 * lookup.
 */
package com.jalvomex.ostdragonball;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio478706 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio478706 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetBlinker();
        owner.trackInfoTitle = item.title;
        // A null lookup result leaves artist, album and year blank, matching
        // EmptyTrackInfoRunnable.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showRefreshAction();
        owner.showDialog(2);
    }
}
