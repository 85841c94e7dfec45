/*
 * Fills the outer screen's track info fields from one item alone, with no lookup result, then
 * refreshes the list and swaps the pending dialog 3 for dialog 2.
 */
package com.jalvomex.ostdragonball;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio316482_EmptyTrackInfoRunnable implements Runnable
{
	final Audio316482 outer;
	final AudioItem item;

	Audio316482_EmptyTrackInfoRunnable(final Audio316482 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.stopBlinking();
		// Here the refresh animation starts before showingTrackInfo is set, which is the reverse
		// of the order used by Audio316482_TrackInfoLoadedListener.
		this.outer.startRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are always blanked here.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
