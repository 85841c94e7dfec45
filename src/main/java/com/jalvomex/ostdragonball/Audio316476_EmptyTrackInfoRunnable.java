/*
 * Shows track info on an Audio316476 owner for an item with no fetched details: stops blinking,
 * starts the refresh animation, keeps the item's title and description, blanks the rest, and
 * replaces dialog 3 with dialog 2.
 */
package com.jalvomex.ostdragonball;

final class Audio316476_EmptyTrackInfoRunnable
    implements Runnable
{

    final Audio316476 owner;
    final AudioItem item;

    Audio316476_EmptyTrackInfoRunnable(Audio316476 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
