/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and Shoutcast left blank. It closes dialog 3 and refreshes the playlist view before opening
 * dialog 2.
 */
package com.jalvomex.ostdragonball;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio478706 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio478706 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetBlinker();
        owner.showRefreshAction();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
