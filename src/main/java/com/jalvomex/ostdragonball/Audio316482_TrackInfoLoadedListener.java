/*
 * Copies a finished lookup for one item into the outer screen's track info fields, refreshes the
 * list, starts the refresh animation and opens dialog 2. Title and description always come from
 * the item, and shoutcast is always blanked.
 */
package com.jalvomex.ostdragonball;

/**
 * Fills and shows the track info dialog for one item once a lookup finishes.
 */
final class Audio316482_TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio316482 outer;
	final AudioItem item;

	Audio316482_TrackInfoLoadedListener(final Audio316482 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		// The pending dialog 3 is closed before dialog 2 is shown.
		this.outer.removeDialog(3);
		// Blinking stops whether or not the lookup produced a result.
		this.outer.stopBlinking();
		this.outer.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (result != null) {
			this.outer.trackInfoArtist = result.artist;
			this.outer.trackInfoAlbum = result.album;
			this.outer.trackInfoYear = result.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Shoutcast is blanked even when result is non-null, since TrackInfo supplies only artist,
		// album and year here.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		// Set before startRefreshAnimation so the refresh sees the info as showing.
		this.outer.showingTrackInfo = true;
		this.outer.startRefreshAnimation();
		this.outer.showDialog(2);
	}
}
