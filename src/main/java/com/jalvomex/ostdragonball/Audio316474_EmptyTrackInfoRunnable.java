/*
 * Shows track info for an item that has only its own title and description, blanking the owner's
 * other track-info fields and replacing dialog 3 with dialog 2.
 */
package com.jalvomex.ostdragonball;

final class Audio316474_EmptyTrackInfoRunnable
    implements Runnable
{

    final Audio316474 owner;
    final AudioItem item;

    Audio316474_EmptyTrackInfoRunnable(Audio316474 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideBlink();
        owner.startRefreshProgress();
        owner.trackInfoTitle = item.title;
        // These are blanked rather than left alone, so details from an earlier item never carry
        // over into this dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
