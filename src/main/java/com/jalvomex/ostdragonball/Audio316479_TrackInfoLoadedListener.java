/*
 * Listener bound to one item that turns a tag lookup result into Audio316479's track-info fields.
 * It then refreshes the playlist view, starts the refresh progress and shows dialog 2 in place of
 * progress dialog 3.
 */
package com.jalvomex.ostdragonball;

final class Audio316479_TrackInfoLoadedListener implements
    TrackInfoListener {

    Audio316479_TrackInfoLoadedListener(Audio316479 audio,
                         AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    /**
     * Missing track info becomes empty strings, not nulls. Title and description always come from
     * the item, and shoutcast is always cleared. showingTrackInfo is set before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        audio.removeDialog(3);

        audio.stopBlinking();

        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {

            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;

		} else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }


        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // The view is refreshed only after every field is set, so it never shows a mix of old and
        // new values.
        audio.refreshPlaylistView();

		audio.showingTrackInfo = true;

        // Unlike the empty-info runnable, this starts the refresh progress after the flag, just
        // before the dialog is shown.
        audio.startRefreshProgress();

        audio.showDialog(2);
    }

    final Audio316479 audio;
    final AudioItem item;
};
