/*
 * Runnable that closes dialog 3, stops the blinking and starts the refresh progress. It then
 * rebuilds Audio316479's track-info fields from the item alone and shows dialog 2.
 */
package com.jalvomex.ostdragonball;

final class Audio316479_EmptyTrackInfoRunnable implements
    Runnable {

    Audio316479_EmptyTrackInfoRunnable(Audio316479 audio,
                         AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    /**
     * This fills the same fields as the track-info callback without a lookup. Only the item's
     * title and description are kept; artist, album, year and shoutcast are emptied.
     */
    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.stopBlinking();

        // The refresh progress starts before the fields change, whereas the loaded listener starts
        // it after the flag is set.
        audio.startRefreshProgress();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The fields are filled before the playlist view refresh and dialog 2, so both see this
        // item's values.
        audio.refreshPlaylistView();

		audio.showingTrackInfo = true;

        audio.showDialog(2);
    }

    final Audio316479 audio;
    final AudioItem item;
};
