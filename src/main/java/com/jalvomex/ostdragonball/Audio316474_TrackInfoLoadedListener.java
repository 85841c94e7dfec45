/*
 * Turns a TrackInfo fetched for one item into the owner's track-info fields, then refreshes the
 * adapter, starts refresh progress and replaces dialog 3 with dialog 2.
 */
package com.jalvomex.ostdragonball;

final class Audio316474_TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Audio316474 owner;
    final AudioItem item;

    Audio316474_TrackInfoLoadedListener(Audio316474 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideBlink();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty instead of
        // failing.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before refreshAdapter and showDialog, so both see the new values.
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.startRefreshProgress();
        owner.showDialog(2);
    }
}
